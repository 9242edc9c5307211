package atws.activity.news;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.control.Control;
import app.core.AppLog;

import atws.activity.base.BaseFragment;
import atws.activity.video.VideoFragment;
import atws.activity.video.VideoSubscription;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.util.UiUtils;

import java.util.List;

/**
 * "News & Media" screen content hosting "News" and "Video" tabs.
 */
public class NewsAndVideoFragment
    extends BaseFragment {

  private final BaseSubscription.SubscriptionKey m_subscriptionKey = new BaseSubscription.SubscriptionKey(NewsAndVideoFragment.class.getName());
  private TabPagerAdapter m_adapter;
  private ViewPager m_pager;

  private NewsActivityBase m_subscription;
  private TabLayout m_tabs;

  private NewsListFragment m_newsListFragment;
  private VideoFragment m_videoFragment;

  /** @return NewsListFragment instance which is displayed as part of this screen. */
  public NewsListFragment newsListFragment() {
    if (m_newsListFragment == null) {
      m_newsListFragment = new NewsListFragment();
      m_newsListFragment.setArguments(getArguments());
    }
    return m_newsListFragment;
  }

  /** @return VideoFragment instance which is displayed as part of this screen. */
  public VideoFragment videoFragment() {
    if (m_videoFragment == null) {
      m_videoFragment = new VideoFragment();
      m_videoFragment.setArguments(getArguments());
    }
    return m_videoFragment;
  }

  @Override
  protected void onCreateGuarded(Bundle savedInstanceState) {
  }

  @Override
  protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.news_and_video, container, false);
    m_pager = (ViewPager) rootView.findViewById(R.id.viewpager);

    m_tabs = (TabLayout) rootView.findViewById(R.id.tabs);

    m_adapter = new TabPagerAdapter(getChildFragmentManager());
    m_pager.setAdapter(m_adapter);
    int pageIndex = ApplicationSettings.instance.getNewsAndVideoTabIndex();
    // Opening with both a link tool and a query forces the News page and persists that choice. The
    // activetab extra instead selects Video for this opening only, without saving it.
    if (pageIndex != Tab.NEWS.ordinal() && getArguments().containsKey("atws.tws.link.tool") && getArguments().containsKey("atws.uri.query")) {
      ApplicationSettings.instance.setNewsAndVideoTabIndex(Tab.NEWS.ordinal());
      pageIndex = Tab.NEWS.ordinal();
    }
    else if (pageIndex != Tab.VIDEO.ordinal() && getArguments().containsKey("atws.activity.news.activetab.news")) {
      pageIndex = Tab.VIDEO.ordinal();
    }

    // The current item is set before the tabs are bound so the TabLayout starts on the same page.
    m_pager.setCurrentItem(pageIndex);
    m_tabs.setupWithViewPager(m_pager);
    // Keeps the tab indicator in sync while swiping.
    m_pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(m_tabs));
    m_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        onPagerPageSelected(position);
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });

    // After Activity is re-created the nested fragments might be already created, so they are picked up here.
    if (savedInstanceState != null) {
      // Child fragments restored by the FragmentManager replace any lazily created instances, so
      // the getters return the displayed ones.
      final List<Fragment> fragments = getChildFragmentManager().getFragments();
      if (Control.isAuthenticating()) AppLog.warn(" fragments: " + fragments);
      // getFragments may return null when there are no child fragments.
      if (fragments != null) {
        for (Fragment f : fragments) {
          if (f instanceof NewsListFragment) {
            m_newsListFragment = (NewsListFragment) f;
          }
          else if (f instanceof VideoFragment) {
            m_videoFragment = (VideoFragment) f;
          }
          else {
            AppLog.logAlert("NewsAndVideoFragment: unknown fragment type" + f);
          }
        }
      }
    }

    return rootView;
  }

  private void onPagerPageSelected(int position) {
    boolean videoTabSelected = isVideoTabSelected(position);
    AppLog.logWithFlag("NewsAndVideoFragment.onPageSelected position=" + position + "; isVideoTabSelected=" + videoTabSelected, true);
    // Assumes the Video fragment exists; the pager creates both pages before a selection can
    // happen.
    m_videoFragment.setActive(videoTabSelected);
    if (videoTabSelected) {
      // Subscribes lazily, only once the Video tab is actually shown.
      m_videoFragment.subscribeIfNeeded();
    }
    // Persists the selection so the next opening starts on the same page.
    ApplicationSettings.instance.setNewsAndVideoTabIndex(position);
    hideTradeLaunchpad(videoTabSelected);
    ((NewsAndVideoActivity) getActivity()).applyConfigIconVisibility();
  }

  /**
   * Propagates parent subscription to contained fragments.
   *
   * @param fragment Child fragments.
   */
  @Override
  public void onAttachFragment(Fragment fragment) {
    super.onAttachFragment(fragment);
    // getSubscription creates the parent subscription if needed, so it is never null here.
    NewsActivityBase parent = getSubscription();
    if (fragment instanceof NewsListFragment) {
      m_newsListFragment = (NewsListFragment) fragment;

      // News list state is held directly on the parent subscription, not as a child.
      NewsListLogic parentLogic = parent.getNewsList();
      if (parentLogic == null) {
        // The fragment already has a child subscription and this child subscription should propagate to parent.
        NewsListLogic fragmentLogic = m_newsListFragment.getSubscription();
        // A fragment without its own logic leaves the parent's news list unset.
        if (fragmentLogic != null) {
          parent.setNewsList(fragmentLogic);
        }
      }
      else {
        // The fragment is re-created, so it takes the subscription kept by the parent.
        m_newsListFragment.setSubscription(parentLogic);
      }
    }
    else if (fragment instanceof VideoFragment) {
      m_videoFragment = (VideoFragment) fragment;

      // Video state is held directly on the parent subscription, as the news list's is.
      VideoSubscription parentLogic = parent.getVideoLogic();
      if (parentLogic == null) {
        // The fragment already has a child subscription and this child subscription should propagate to parent.
        VideoSubscription fragmentLogic = (VideoSubscription) m_videoFragment.getSubscription();
        if (fragmentLogic != null) {
          parent.setVideoLogic(fragmentLogic);
        }
      }
      else {
        // The fragment is re-created, so it takes the subscription kept by the parent.
        m_videoFragment.setSubscription(parentLogic);
      }
      // Re-applies the active state, because an attached fragment may not be on the selected tab.
      m_videoFragment.setActive(isVideoTabSelected());
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Propagate state TradeLaunchpad should be displayed or hidden.
    hideTradeLaunchpad(isVideoTabSelected());
  }

  private void hideTradeLaunchpad(boolean hide) {
    ((NewsAndVideoActivity) getActivity()).hideTradeLaunchpad(hide);
  }

  /**
   * Returns the subscription of this fragment, creating it if none is located.
   * @return subscription associated with this fragment, never null.
   */
  @Override
  public NewsActivityBase getSubscription() {
    // The same locate-then-create order as the activity's getSubscription: a located subscription
    // wins over a new one.
    if (m_subscription == null) {
      m_subscription = (NewsActivityBase) locateSubscription();
    }
    if (m_subscription == null) {
      m_subscription = new NewsActivityBase(m_subscriptionKey);
    }
    return m_subscription;
  }

  public void setSubscription(NewsActivityBase s) {m_subscription = s;}

  /** Lets the Video fragment handle Back when the Video tab is selected. */
  public boolean onBackPressed() {
    // Reads the pager directly, so this requires the view to have been created.
    int pageIndex = m_pager.getCurrentItem();

    AppLog.info("NewsAndVideoFragment.onBackPressed() currentItem="+pageIndex + "; m_videoFragment="+ m_videoFragment);
    if (isVideoTabSelected(pageIndex)) {
      if (m_videoFragment != null) {
        return m_videoFragment.onBackPressed();
      }
    }
    return false;
  }
  private int getCurrentPageIndex() {
    // Before the view exists, the persisted index stands in for the current page.
    return m_pager != null ? m_pager.getCurrentItem() : ApplicationSettings.instance.getNewsAndVideoTabIndex();
  }

  public boolean isNewsTabSelected() {
    return isNewsTabSelected(getCurrentPageIndex());
  }

  /** @return true of Video tab is currently selected. */
  public boolean isVideoTabSelected() { return isVideoTabSelected(getCurrentPageIndex()); }

  /**
   * Overridden to return news list related dialogs.
   * The news list is displayed only on News tab.
   */
  @Override
  public Dialog onCreateDialog(int id, Bundle args) {
    Dialog dlg = null;
    boolean isNewsTabSelected = isNewsTabSelected();
    AppLog.logWithFlag("NewsAndVideoFragment.onCreateDialog(dialogId=" + id + ") isNewsTabSelected=" + isNewsTabSelected, true);
    if (isNewsTabSelected) {
      // Returning null falls through to the base implementation.
      dlg = newsListFragment().onCreateDialog(id, args);
    }
    if (dlg == null) {
      dlg = super.onCreateDialog(id, args);
    }
    return dlg;
  }

  /**
   * Overridden to prepare news list related dialogs.
   * The news list is displayed only on News tab.
   */
  @Override
  public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
    boolean isNewsTabSelected = isNewsTabSelected();
    AppLog.logWithFlag("NewsAndVideoFragment.onPrepareDialog(dialogId=" + id + ") isNewsTabSelected=" + isNewsTabSelected, true);
    return isNewsTabSelected ? newsListFragment().onPrepareDialog(id, dialog, args) : super.onPrepareDialog(id, dialog, args);
  }

  public void toggleWebAppSize(boolean webAppFullScreen, String title) {
    AppLog.info("NewsAndVideoFragment.toggleWebAppSize() webAppFullScreen=" + webAppFullScreen + "; title=" + title);

    // Hide tabs while the web app is full screen.
    UiUtils.setVisibleOrGone(m_tabs, !webAppFullScreen);
    // Collapses the pager to the Video page alone, or restores all pages.
    m_adapter.setVideoOnly(webAppFullScreen);
  }

  /** @return true if Video is currently shown full screen. */
  public boolean isVideoFullScreen() { return m_videoFragment != null && m_videoFragment.isVideoFullScreen();  }

  /** @return true if given tab index corresponds to News tab. */
  private static boolean isNewsTabSelected(int pageIndex) {
    // Page 1 is News and page 0 is Video; getItem and getPageTitle rely on this mapping.
    return pageIndex == 1;
  }

  /** @return true if given tab index corresponds to Video tab. */
  private boolean isVideoTabSelected(int pageIndex) {
    return pageIndex == 0;
  }

  /** Tabs of this screen; the number of values is the number of pages. */
  protected enum Tab {
    NEWS,
    VIDEO
  }

  /**
   * Pager adapter for the News and Video tabs.
   */
  private class TabPagerAdapter
      extends FragmentPagerAdapter {

    boolean videoOnly;

    TabPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int index) {
      if (isNewsTabSelected(index)) {
        // Returns the lazily created child, which may be a restored instance.
        return newsListFragment().getFragment();
      }
      if(isVideoTabSelected(index)) {
        return videoFragment().getFragment();
      }
      // Only reachable for an index outside the two pages.
      return null;
    }

    @Override
    public CharSequence getPageTitle(int index) {
      if (isNewsTabSelected(index)) {
        return AppResources.getString(R.string.PORTFOLIO_NEWS);
      }
      if(isVideoTabSelected(index)) {
        return AppResources.getString(R.string.MEDIA);
      }
      return null;
    }

    /* Switches between showing only the Video page and all pages. */
    void setVideoOnly(boolean videoOnly) {
      this.videoOnly = videoOnly;
      // Makes the ViewPager re-query getCount and getItemPosition.
      notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
      // Pages other than Video are dropped in video-only mode; in normal mode, existing fragments
      // are kept at their positions.
      return videoOnly && !(object instanceof VideoFragment) ?
          POSITION_NONE  : // No need to keep other (e.g. News) fragments in video only mode.
          POSITION_UNCHANGED;  // Let ViewPager reuse existent fragments.
    }

    @Override
    public int getCount() {
      // One page in video-only mode, which is index 0, the Video page; otherwise one page per Tab
      // value.
      return videoOnly ? 1 : Tab.values().length;
    }
  }
}
