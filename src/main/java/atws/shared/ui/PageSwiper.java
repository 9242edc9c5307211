/*
 * Keeps one RecyclerView page per quote page in a ViewFlipper and switches between them with slide
 * animations. In the default mode every tracker page gets a view up front, and a switch just
 * changes the displayed child. In single page mode only one page is kept; each switch builds the
 * target page, slides to it, and removes the old view shortly after. Subclasses decide whether
 * sliding is allowed and react around each switch through the abstract hooks. The animating flag
 * refuses a new switch until the previous one finishes, and a switch that runs too long turns
 * animation off for all instances.
 */
package atws.shared.ui;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.core.AppLog;
import app.core.NetworkIdentity;

import atws.shared.localization.AppResources.AnimationIds;
import atws.shared.localization.AppResources.DimenIds;

import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.activity.quotes.QuoteTableAdapter;

import atws.shared.localization.AppResources;

import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;

import atws.shared.util.Resettable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class PageSwiper<T extends QuoteTableAdapter> implements Resettable  {

	/**
	 * Bundles a page's adapter, root view, and recycler; the swiper adds the view to the flipper
	 * and configures the recycler.
	 */
	public static class PageHolder<T> {
		private final T adapter;
		private final View view;
		private final OneWayScrollPaceableRecyclerView recycler;

        public T getAdapter() {
            return adapter;
        }

        public OneWayScrollPaceableRecyclerView getRecycler() {
            return recycler;
        }

        View getView() {
            return view;
        }

		public PageHolder( T adapter, View view, OneWayScrollPaceableRecyclerView recycler ) {
			this.adapter = adapter;
			this.view = view;
			this.recycler = recycler;
		}

		public void release( ) {
		}
	}

	private final boolean singlePageMode;
	private final ViewFlipper flipper;
	private final PageHost<T> host;
	private final Animation slideLeftIn;
	private final Animation slideLeftOut;
	private final Animation slideRightIn;
	private final Animation slideRightOut;
	/**
	 * Milliseconds a switch may take, from its start to finishSwitch, before animation is turned
	 * off.
	 */
	private static final long ANIMATION_MAX_TIME = 2000;

	private long animStartTime;
	/**
	 * True from the start of an animated switch until finishSwitch resets it; while set,
	 * switchPage drops new requests.
	 */
	private boolean animating;
	/**
	 * Static, so turning animation off, through setAnimationEnabled or a slow switch, affects
	 * every swiper in the process.
	 */
	private static boolean animationEnabled = true;
	/**
	 * Kept in the same order as the flipper's children, since addPage appends to both together;
	 * currentPage indexes this list with the tracker's index.
	 */
	private final List<PageHolder<T>> pages = new ArrayList<>();
	/**
	 * Listener of the running in-animation; clearing it makes a late onAnimationEnd skip
	 * finishSwitch.
	 */
	private AnimationAdapter activeListener;
	private static boolean swipeEnabled = true;

	public static void setAnimationEnabled(boolean animationEnabled1) {
		animationEnabled = animationEnabled1;
	}

	public static boolean isAnimationEnabled() {
		return animationEnabled;
	}

	public static void setSwipeEnabled(boolean on) {
		swipeEnabled = on;
	}

	public static boolean isSwipeEnabled() {
		return swipeEnabled;
	}

	public PageSwiper( PageHost<T> host, int flipperId, boolean singlePageMode ) {
		this.host = host;
		Activity activity = host.activity();
		flipper = activity.findViewById( flipperId );

		slideLeftIn = AnimationUtils.loadAnimation( activity, AnimationIds.slide_left_in );
		slideLeftOut = AnimationUtils.loadAnimation( activity, AnimationIds.slide_left_out );
		slideRightIn = AnimationUtils.loadAnimation( activity, AnimationIds.slide_right_in );
		slideRightOut = AnimationUtils.loadAnimation( activity, AnimationIds.slide_right_out );
		this.singlePageMode = singlePageMode;
		initPages();
	}

	public boolean isAnimating() {
		return animating;
	}

	protected List<PageHolder<T>> getPages() {
		return pages;
	}

	/**
	 * Single page mode wraps just the tracker's current page; otherwise all tracker pages are
	 * added, and the flipper then shows the tracker's current index.
	 */
	private void initPages() {
		final QuotesPageTracker pageTracker = host.pageTracker();
		QuotePage currentPage = pageTracker.getCurrentPage();
		addPages( singlePageMode ?
						Arrays.asList( currentPage ) :
						pageTracker.getPages(),
				currentPage );
	}

	private void addPages ( List< QuotePage> pages, QuotePage currentPage ) {
		for ( QuotePage page : pages ) {
			addPage( page, currentPage );
		}
		int currentIndex = host.pageTracker().getCurrentIndex();
		flipper.setDisplayedChild( currentIndex );
	}

	private void addPage(QuotePage page, QuotePage currentPage) {
		boolean isInitial = page == currentPage;
		// Only the page that is the tracker's current page is created with isInitial true.
		T selectionAdapter = host.createQuotesAdapter( page, isInitial );
		PageHolder<T> pageHolder = host.createPageViewHolder( selectionAdapter );

		View view = pageHolder.getView();

		flipper.addView( view );

		OneWayScrollPaceableRecyclerView recycler = pageHolder.getRecycler();

		// Each page gets its own layout manager, limited by the max_scroll dimension and reporting
		// horizontal scrolls to the recycler's listener.
		FixedColumnTableLayoutManager layoutManager = new FixedColumnTableLayoutManager(
				host.activity(),
				AppResources.getDimensionPixels(DimenIds.max_scroll)
		);
		layoutManager.setScrollListener( recycler.getHScrollListener() );
		recycler.setLayoutManager( layoutManager );

		recycler.setHasFixedSize( true );
		recycler.setDrawingCacheEnabled( true );
		recycler.setDrawingCacheQuality( View.DRAWING_CACHE_QUALITY_HIGH );
		recycler.setAdapter( selectionAdapter );
		pages.add( pageHolder );
	}

	public void focusPage() {
		flipper.requestFocus();
	}

	/**
	 * A left swipe shows the next page, and a right swipe the previous one.
	 */
	public void navigate( boolean swipeLeft ) {
		if ( swipeLeft ) {
			showNext();
		} else {
			showPrevious();
		}
	}

	public void showNext() {
		slideNext( null );
	}

	/**
	 * Does nothing when the subclass says sliding left is not possible, and the completion then
	 * never runs.
	 */
	public void slideNext( Runnable completion ) {
		if( canSlideLeft() ) {
			showPageLeft( PageIndex.NEXT, completion );
		}
	}

	public void slidePrevious( Runnable completion ) {
		if( canSlideRight() ) {
			showPageRight( PageIndex.PREVIOUS, completion );
		}
	}

	public void showPrevious( ) {
		slidePrevious( null );
	}

    /**
     * Single page mode holds at most one page; otherwise this is the page at the tracker's index,
     * or null when fewer pages are loaded than that index needs.
     */
    public PageHolder< T > currentPage( ) {
        if( singlePageMode ) {
            return pages.size() > 0 ? pages.get( 0 ) : null;
        }
        int currentIndex = host.pageTracker().getCurrentIndex();
        return pages.size() > currentIndex
                ? pages.get( currentIndex )
                : null;
    }

	/**
	 * Target handed to the hooks and to host.resolveIndex, which turns it into a flipper position;
	 * PREVIOUS and NEXT are the two shared targets the slide methods use.
	 */
	public static class PageIndex {

		public int getIndex() {
			return index;
		}

		private final int index;

		public PageIndex( int index ) {
			this.index = index;
		}

		@Override
		public String toString() {
			return "PageIndex{" +
					"" + index +
					'}';
		}

		public static PageIndex PREVIOUS = new PageIndex( -1 );
		public static PageIndex NEXT = new PageIndex( -2 );
	}

	protected abstract void onPageSwitching(PageIndex index);

	protected abstract boolean canSlideLeft();

	protected abstract boolean canSlideRight();

	protected void onSwitchStart() {
	}

	protected abstract void onPageSwitched(PageIndex index);

	protected void onPageRemoved( View view ) { }

	protected void showPageLeft( PageIndex pageIndex, Runnable completion ) {
		switchPage( pageIndex, slideLeftIn, slideLeftOut, completion );
	}

	protected void showPageRight( PageIndex pageIndex, Runnable completion ) {
		switchPage( pageIndex, slideRightIn, slideRightOut, completion );
	}

	protected void showPageInstant( PageIndex pageIndex, Runnable completion ) {
		switchPage( pageIndex, null, null, completion );
	}

	private void switchPage( PageIndex pageIndex, Animation inAnimation, Animation outAnimation, Runnable completion ) {
		// A switch already in progress wins: the new request is logged and dropped, and its
		// completion is not run.
		if (animating) {
			AppLog.info( "PageSwiper.showOtherPage() pageIndex=" + pageIndex.getIndex() + "; do not change page if one change is still running" );
			return;
		}
		// With animation off, the start time is not updated, and the slow-switch check in
		// finishSwitch is skipped too.
		if (!animationEnabled) {
			inAnimation = null;
			outAnimation = null;
		} else {
			animStartTime = System.currentTimeMillis();
		}

		// Only a switch with an in-animation sets the flag here; without one, finishSwitch runs
		// before this method returns.
		animating = inAnimation != null;
		// The hook runs before host.resolveIndex, so the index is resolved against the host's
		// state after onPageSwitching.
		onPageSwitching( pageIndex );
		int newIndex = host.resolveIndex( pageIndex );
		if ( singlePageMode ) {
			// Only the list is cleared. The old view stays in the flipper and is captured as the
			// current view before showNext moves to the newly added child, and finishSwitch
			// removes it later.
			pages.clear();
			QuotesPageTracker pageTracker = host.pageTracker();
			List<QuotePage> quotePages = pageTracker.getPages();
			addPage( quotePages.get( newIndex ), pageTracker.getCurrentPage() );
			flipper.setInAnimation( inAnimation );
			flipper.setOutAnimation( outAnimation );
			runAnimation( inAnimation, flipper.getCurrentView(), completion, pageIndex );
			flipper.showNext();
        } else if (newIndex < flipper.getChildCount() ) {
			flipper.setInAnimation( inAnimation );
			flipper.setOutAnimation( outAnimation );
			runAnimation( inAnimation, flipper.getCurrentView(), completion, pageIndex );
			flipper.setDisplayedChild( newIndex );
		} else {
			AppLog.logWithFlag( "PageSwiper.showOtherPage() no new page to switch: we had " +
					flipper.getChildCount() + " children and attempted to switch to " + newIndex, true );
			finishSwitch( null, completion, pageIndex );
		}
	}

	/**
	 * The listener is attached before the flipper starts the animation, which happens in the
	 * showNext or setDisplayedChild call right after this method returns.
	 */
	private void runAnimation( Animation animation, final View view, final Runnable completion, final PageIndex pageIndex ) {
		if (animation != null) {
			activeListener = new AnimationAdapter() {
				@Override public void onAnimationStart( Animation animation ) {
					onSwitchStart();
				}

				@Override
				public void onAnimationEnd( Animation animation ) {
					animation.setAnimationListener( null ); // we have finished animation access to it
					// activeListener is null here when a later switch without animation cleared
					// it, so finishSwitch does not run twice.
					if (activeListener != null) {
						activeListener = null;
						finishSwitch( view, completion, pageIndex );
					} else {
						AppLog.debug("  onAnimationEnd IGNORED - listener cleared");
					}
				}
			};
			animation.setAnimationListener( activeListener );
		} else {
			AppLog.info( "PageSwiper.setupAnimationEnd() no animation requested" );
			if (activeListener != null) {
				AppLog.debug( "  got concurrent AnimationEndListener, clearing it" );
				activeListener = null;
			}
			// Without animation both hooks run at once, before the caller changes the flipper's
			// displayed child.
			onSwitchStart();
			finishSwitch( view, completion, pageIndex );
		}
	}

	private void finishSwitch( final View oldView, Runnable completion, PageIndex nextIndex ) {
		// Clearing the animations keeps later setDisplayedChild or showNext calls, such as the one
		// in addPages, from animating.
		flipper.setInAnimation( null );
		flipper.setOutAnimation( null );
		flipper.requestFocus();
		onPageSwitched( nextIndex );
		if (completion != null) {
			completion.run();
		}
		if (oldView != null) {
			if ( singlePageMode ) {
				// In single page mode the old view is removed after 200 ms, by which time the
				// showNext that follows runAnimation has moved off it. An animated switch keeps
				// animating set until then.
				flipper.postDelayed( new Runnable() {
					@Override
					public void run() {
						flipper.removeView( oldView );
						onPageRemoved( oldView );
						animating = false;
					}
				}, 200 );
			} else {
				animating = false;
			}
		} else {
			animating = false;
		}

		if( animationEnabled ) {
			long current = System.currentTimeMillis();
			// E.g. a switch started at 1000 ms and finishing at 3500 ms took 2500 > 2000 ms, so
			// animation is turned off for all swipers. The message is logged and, in development
			// builds, also shown as a toast.
			if ( current - animStartTime > ANIMATION_MAX_TIME ) {
				animationEnabled = false;
				String t = String.format( "Watchlist animation was switched off since spent %s ms > %s ms.", current - animStartTime, ANIMATION_MAX_TIME );
				AppLog.logWithFlag( t, true );
				if ( NetworkIdentity.getInstance().isDevelopmentVersion() ) {
					Toast.makeText( host.activity(), t, Toast.LENGTH_LONG ).show();
				}
			}
		}
	}

	/**
	 * Only appends views for tracker pages beyond those already loaded; e.g. 5 tracker pages and 3
	 * children adds pages 3 and 4. Views are never removed here.
	 */
	public void syncPages() {
		if ( singlePageMode ) {
			return;
		}
		QuotesPageTracker pageTracker = host.pageTracker();
		List< QuotePage > pages = pageTracker.getPages();
		int totalQuotePages = pages.size();
		int loadedViewsCount = flipper.getChildCount();
		if(totalQuotePages > loadedViewsCount) {
			for (int i = loadedViewsCount; i < totalQuotePages; i++) {
				QuotePage quotePage = pages.get( i );
				addPage( quotePage, pageTracker.getCurrentPage() );
			}
		}
	}

	/**
	 * Tears everything down and re-adds pages from the tracker's current state.
	 */
	public void rebuild () {
		clear2();
        initPages();
	}

	@Override public void clear2() {
		for( PageHolder <T> page : pages ) {
			page.release();
		}
		pages.clear();
		flipper.removeAllViews();
		// Cancels any slide animation that has started, and resets animating so the next switch is
		// accepted.
		if( slideRightIn != null ) {
			if (slideRightIn.hasStarted() ) slideRightIn.cancel();
		}
		if( slideRightOut != null ) {
			if (slideRightOut.hasStarted() ) slideRightOut.cancel();
		}
		if( slideLeftIn != null ) {
			if (slideLeftIn.hasStarted()) slideLeftIn.cancel();
		}
		if( slideLeftOut != null ) {
			if (slideLeftOut.hasStarted() ) slideLeftOut.cancel();
		}

		animating = false;
	}
}
