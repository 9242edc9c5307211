/*
 * Shows a swipeable series of intro images with a page indicator, previous and next controls, and
 * a done button that finishes the activity. Images are populated only after the first layout pass,
 * starting at the saved page number or page 0. Every swiper change or image update schedules
 * updateGaps 300 ms later. updateGaps measures the size at which the shown image is drawn, moves
 * the done button and indicator inward, and sizes the previous and next controls to match, so they
 * sit over the picture rather than at the screen edges.
 */
package atws.activity.pdf;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ViewFlipper;

import app.core.AppLog;

import app.control.Control;

import atws.activity.image.BaseAdImageActivity;
import atws.activityhelper.ActivityHelper;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.localization.AppResources;
import atws.ui.PageIndicator;

public class PdfIntroActivity extends BaseAdImageActivity<PdfIntroController> implements PageIndicator.PageNavigator {
	
	private PageIndicator m_pageIndicator;
	private View m_done;

	@Override public BaseSubscription.SubscriptionKey createSubscriptionKey() { return SubscriptionManager.pdfIntroKey; }

	@Override protected PdfIntroController createSubscription() {
		return new PdfIntroController( SubscriptionManager.pdfIntroKey);
	}

	/**
	 * The image size used is the swiper's current bounds, not the display metrics passed in.
	 */
	@Override protected Rect getImageSize(DisplayMetrics metrics) {
		return m_swiper.getBounds();
	}

	@Override
	public void showNextPage() { m_swiper.showNext(); }

	@Override
	public void showPrevPage() { m_swiper.showPrevious(); }

	@Override
	public void gotoPage(int i) { m_swiper.gotoPage( i); }

	@Override
	protected ScaleType calcScaleType(int viewWidth, int viewHeight, int intrinsicWidth, int intrinsicHeight) {
		return ScaleType.FIT_CENTER;
	}
	
	@Override
	protected void onAfterSwiperChange() {
		super.onAfterSwiperChange();
		updateGapsLater();
	}
	
	/**
     * Called when Activity is created.
     *
     * @param savedInstanceState the saved bundle
     */
	@Override
	protected void onCreateGuarded( Bundle savedInstanceState) {
		super.onCreateGuarded( savedInstanceState);
		setDarkTheme();
		setFullscreen();
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		ViewGroup layout = ActivityHelper.createLayout( this, R.layout.pdf_intro, Control.isDebugBuild());
		setContentView( layout);
		setupSwiper();
		m_done = findViewById( R.id.done);
		m_done.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v) {
				finish();
			}
		});
		
		// Posted on the done view so it runs after onCreateGuarded returns and the layout is
		// attached; on recreation it restores the page from the
		// "atws.activity.image.aboutPageNumber" key.
		m_done.post( new Runnable() {
			@Override
			public void run() {
				populateImages( savedInstanceState != null ? savedInstanceState.getInt( "atws.activity.image.aboutPageNumber") : 0);
				updatePageIndicator();
				updateGapsLater();
			}
		});
		
		// Must exist before the posted runnable above calls updatePageIndicator, which it does
		// because that runnable runs only after this method returns.
		m_pageIndicator = new PageIndicator( this, this) {
			@Override protected int getDotResId( boolean selected) {
				return selected ? R.drawable.pdf_page_circle_selected : R.drawable.pdf_page_circle; 
			}
			@Override protected int getDotPadding() {
				return AppResources.getDimensionPixels( R.dimen.pdf_intro_pages_indicator_gap);
			}
			
		};
	}
	
	@Override
	protected void updatePageIndicator() {
		m_pageIndicator.update( getCurrentPageIndex(), getPageCount() );
	}
	
	@Override public void onImagesUpdatedInt() {
		super.onImagesUpdatedInt();
		updateGapsLater();
	}
	
	private void updateGapsLater() {
		// Measured 300 ms later rather than now, after the view change has been laid out.
		m_done.postDelayed( new Runnable() {
			@Override
			public void run() {
				updateGaps();
			}
		}, 300);
	}
	
	private void updateGaps() {
		ViewFlipper viewFlipper = (ViewFlipper) findViewById( R.id.swipe_ads);
		// a run posted before destroy finds the content released (BaseActivity.deepDestroy)
		if( viewFlipper == null) {
			return;
		}
		int index = viewFlipper.getDisplayedChild();
		AppLog.warn( "updateGaps() viewFlipper size = " + viewFlipper.getWidth() + "x" + viewFlipper.getHeight() + "; displayedChild=" + index);
		final View view = viewFlipper.getChildAt( index); 
		if( view != null && (view instanceof ImageView)) {
			int width, height;
			AppLog.warn( " child[0] size = " + view.getWidth() + "x" + view.getHeight() + "; child=" + view);
			final ImageView imageView = (ImageView) view;
			// The drawable's intrinsic rectangle is mapped through this matrix to get the size at
			// which the image is actually drawn.
			Matrix m = imageView.getImageMatrix();
			AppLog.warn( "  imageMatrix=" + m);
			DisplayMetrics metrics = ActivityHelper.getNaText();
			int mWidth = metrics.widthPixels;
			int mHeight = metrics.heightPixels;
			Drawable drawable = imageView.getDrawable();
			int dWidth = drawable.getIntrinsicWidth();
			int dHeight = drawable.getIntrinsicHeight();
			AppLog.warn( "   drawable[" + dWidth + "x" + dHeight + "]");
			RectF rect = new RectF( 0, 0, dWidth, dHeight);
			m.mapRect( rect);
			AppLog.warn( "     rect transformed=" + rect);
			float sWidth = rect.width();
			float sHeight = rect.height();
			AppLog.warn( "      scaled[" + sWidth + "x" + sHeight + "]");
			// Spare space is the display size from ActivityHelper.getNaText minus the drawn size.
			int exthaWidth = (int) ( mWidth - sWidth);
			int exthaHeight = (int) ( mHeight - sHeight);
			AppLog.warn( "       exthaWidth=" + exthaWidth + "; exthaHeight=" + exthaHeight);
			// Adjusts only when the image fits on both axes. Each gap is half the spare space plus
			// one fifteenth of the drawn size; e.g. a width of 1080 with a drawn width of 900
			// leaves 180 spare, so xGap is 90 + 60 = 150 and the prev and next controls are 300
			// wide; a drawn height of 1500 makes them 500 tall.
			if( exthaWidth >= 0 && exthaHeight >= 0) {
				int xGap = (int) ( exthaWidth / 2 + sWidth / 15);
				int yGap = (int) ( exthaHeight / 2 + sHeight / 15);
				AppLog.warn( "        xGap=" + xGap + "; yGap=" + yGap);
				
				View done = findViewById( R.id.done);
				((MarginLayoutParams) done.getLayoutParams()).setMargins( 0, 0, xGap, yGap);
				done.requestLayout();
				
				View indicator = findViewById( R.id.page_indicator);
				((MarginLayoutParams) indicator.getLayoutParams()).setMargins( xGap, 0, 0, 0);
				indicator.requestLayout();
				
				width = (int) ( 2F * xGap);
				height = (int) ( sHeight / 3F);
				
				AppLog.warn( "        nextPrevWidth=" + width + "; nextPrevHeight=" + height);
				
				updateNextPrevSize( R.id.prev_page, width, height);
				updateNextPrevSize( R.id.next_page, width, height);
			}
		}
	}

	/**
	 * Overwrites the layout width and height of the view with the given id and requests a new
	 * layout.
	 */
	private void updateNextPrevSize( int id, int width, int height) {
		View prev = findViewById( id);
		MarginLayoutParams prevParams = (MarginLayoutParams) prev.getLayoutParams();
		prevParams.width = width;
		prevParams.height = height;
		prev.requestLayout();
	}
	
}
