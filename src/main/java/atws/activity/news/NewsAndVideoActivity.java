package atws.activity.news;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import app.core.AppLog;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseActivity;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.Describable;
import atws.activity.base.NavigationRoot;
import atws.activity.menu.ActivityNavMenuHandler;
import atws.activity.video.VideoContainer;
import atws.activityhelper.RootActivity;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ContentHost;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.localization.AppResources;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * "News & Media" screen hosting "News" and "Video" tabs.
 */
public class NewsAndVideoActivity
  extends BaseSingleFragmentActivity
  implements NavigationRoot, Describable, VideoContainer, ContentHost, PageConfigHost {

  /**
   * Key for a subscription created locally when no existing one is located; it is the same as
   * the key returned by createSubscriptionKey.
   */
  private final BaseSubscription.SubscriptionKey SUBSCRIPTION_KEY = SubscriptionManager.newsAndVideoKey;

  private NewsAndVideoFragment m_fragment;
  private NewsSubscription m_subscription;

  /** @return currently used NewsAndVideoFragment instance. */
  public NewsAndVideoFragment newsAndVideoFragment() {return m_fragment;}

  @Override
  protected int customTitleLayoutId() {
    // Opened from the navigation menu, the title bar has no Back/search variant; otherwise it
    // shows Back and search.
    return fromNavMenu() ? R.layout.window_title_default_3dot : R.layout.window_title_default_back_search_3dot;
  }

  @Override
  protected boolean enableTradeLaunchpad() {return true;}

  @Override
  protected void addOrRemoveFab() {
    // The floating button is managed only while the News tab is selected; on the Video tab the
    // current state is left unchanged.
    if (m_fragment.isNewsTabSelected()) {
      super.addOrRemoveFab();
    }
  }

  @Override
  public boolean showHeaderFyiButton() {
    // The FYI button is hidden only when both the Video tab is selected and the subscription
    // reports full screen.
    return !m_fragment.isVideoTabSelected() || !m_subscription.isReady();
  }

  @Override
  protected ActivityHost createFragment() {
    m_fragment = new NewsAndVideoFragment();
    // The intent extras become the fragment arguments, which the child fragments copy in turn.
    m_fragment.setArguments(getIntent().getExtras());
    return m_fragment;
  }

  /** Propagates parent subscription to the contained fragment. */
  @Override
  public void onAttachFragment(Fragment fragment) {
    super.onAttachFragment(fragment);
    // Calling getSubscription here ensures the subscription exists before the fragment is wired to
    // it.
    NewsSubscription parent = getSubscription();
    if (fragment instanceof NewsAndVideoFragment) {
      m_fragment = (NewsAndVideoFragment) fragment;
      // A null delegate means the parent holds no fragment subscription yet, so the fragment's
      // subscription is adopted. Otherwise the kept one is reused so its state survives
      // re-creation.
      NewsActivityBase delegate = parent.getDelegate();
      if (delegate == null) {
        // The fragment already has a child subscription and this child subscription should propagate to parent.
        parent.addChild(m_fragment.getSubscription());
      }
      else {
        // The fragment is re-created, so it takes the subscription kept by the parent.
        m_fragment.setSubscription(delegate);
      }
    }
  }

  @Override
  protected void onResumeGuarded() {
    super.onResumeGuarded();
    applyConfigIconVisibility();
    // Restores title, navigation type and tab visibility from the subscription state each time the
    // screen resumes.
    toggleWebAppSize(m_subscription.isReady(), m_subscription.getDelegateTitle());
  }

  @Override
  public BaseSubscription.SubscriptionKey createSubscriptionKey() {
    return SubscriptionManager.newsAndVideoKey;
  }

  @Override
  protected NewsSubscription getSubscription() {
    // The located subscription is preferred. A new one is created only when none is found, so this
    // never returns null.
    if (m_subscription == null) {
      m_subscription = (NewsSubscription) locateSubscription();
    }
    if (m_subscription == null) {
      m_subscription = new NewsSubscription(SUBSCRIPTION_KEY);
    }
    return m_subscription;
  }

  /** Handles Back key press, letting the fragment handle it first. */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    AppLog.info("NewsAndVideoActivity.onKeyDown() keyCode=" + keyCode);
    // Back is consumed only if the fragment handled it; otherwise default key handling applies.
    if (keyCode == KeyEvent.KEYCODE_BACK && backPressed()) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /** Navigation button acts as Back when back navigation is in effect, otherwise as the menu button. */
  @Override
  public void onNavMenuClick(View v) {
    // isReady is used as "web app is full screen" here and in onResumeGuarded and
    // showHeaderFyiButton.
    boolean webAppFullScreen = m_subscription.isReady();
    AppLog.info("NewsAndVideoActivity.onNavMenuClick() webAppFullScreen=" + webAppFullScreen);
    if (isBackNavigation(webAppFullScreen)) {
      if (m_fragment.isNewsTabSelected()) {
        finish();
      }
      else {
        // On Video tab the fragment handles Back.
        backPressed();
      }
    }
    else {
      super.onNavMenuClick(v);
    }
  }

  /** Let fragment handle back press, i.e. switch Video player to non-fullscreen. */
  private boolean backPressed() {
    // Before the fragment is created or attached, Back is not handled here.
    if (m_fragment != null) {
      boolean isVideoFullScreen = m_fragment.isVideoFullScreen();
      AppLog.info("NewsAndVideoActivity.backPressed() isVideoFullScreen=" + isVideoFullScreen);
      if (m_fragment.onBackPressed()) {
        AppLog.info(" handled by fragment, was Video FullScreen=" + isVideoFullScreen);
        // When the fragment handled Back without a full-screen video, the web app left full
        // screen, so the toolbar and tabs are reset to the normal state.
        if (!isVideoFullScreen) {
          AppLog.info("  toggleWebAppSize");
          toggleWebAppSize(false, null); // Update Back/Menu button.
        }
        return true;
      }
    }
    return false;
  }

  /** Updates title, Back/Menu button and search view visibility. */
  @Override
  public void toggleWebAppSize(boolean webAppFullScreen, String title) {
    // The fragment may not exist yet; the toolbar and subscription are still updated.
    if (m_fragment != null) {
      m_fragment.toggleWebAppSize(webAppFullScreen, title);
    }
    AppLog.info("NewsAndVideoActivity.toggleWebAppSize() webAppFullScreen=" + webAppFullScreen + "; title=" + title);
    // A null or empty title falls back to the screen's default title.
    setTitle(AppLog.isNullOrEmpty(title) ? AppResources.getString(R.string.NEWS_AND_VIDEO) : title);
    TwsToolbar toolbar = getTwsToolbar();
    toolbar.updateNavigationType(isBackNavigation(webAppFullScreen) ? TwsToolbar.NavigationType.BACK : TwsToolbar.NavigationType.HAMBURGER);
    // Search is available only while the web app is not full screen.
    UiUtils.setVisibleOrGone(toolbar.getSearchView(), !webAppFullScreen);
    // The state is stored on the subscription so onResumeGuarded can re-apply it after
    // re-creation.
    m_subscription.notifyDelegate(webAppFullScreen, title);
    BaseActivity.updateIconsVisibility(this);
  }

  /**
   * Back navigation is used when the web app is full screen or the screen was not opened from the navigation menu.
   */
  private boolean isBackNavigation(boolean webAppFullScreen) {
    // Example: if the screen was opened from the menu and is not full screen, this returns false
    // and the menu button is shown.
    return webAppFullScreen || !fromNavMenu();
  }

  /** PIP is not supported on this screen. */
  @Override
  public void requestPip() {
    AppLog.logAlert("PIP is not supported on NewsAndVideo screen!");
  }

  @Override
  public RootActivity<NewsAndVideoActivity> description() {
    return new RootActivity<>(NewsAndVideoActivity.class);
  }

  /** Trade launchpad config item is shown only on News tab. */
  @Override
  public List<PageConfigItem<? extends Object>> configItemsList() {
    List<PageConfigItem<? extends Object>> items = new ArrayList<>();
    // Evaluated on each call, so the list follows the current tab.
    if (m_fragment.isNewsTabSelected()) {
      setupShowTradeLaunchpadConfigItem(items);
    }
    return items;
  }

  @Override
  public void onWebAppBack() {
    // As a navigation root, Back is routed through the navigation menu handler instead of closing
    // the screen.
    if (isNavigationRoot()) {
      ActivityNavMenuHandler.handleBackPress(KeyEvent.KEYCODE_BACK, this, navigationDrawer());
    }
    else {
      finish();
    }
  }

  @Override
  public boolean isNavigationRoot() {return fromNavMenu();}

  @Override
  protected boolean supportsMaxWidth() {
    return false;
  }

  @Override
  protected boolean supportsTheming() {
    return true;
  }
}
