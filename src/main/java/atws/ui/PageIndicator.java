/*
 * Draws one dot per page inside the activity's page_indicator container, marks the current page,
 * and forwards taps on the next and previous controls and on each dot to a PageNavigator. The
 * constructor looks the views up in the activity, so the activity's layout must be set before it
 * runs. update rebuilds the dots only when the page or the count differs from the last call.
 */
package atws.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import atws.app.R;

public class PageIndicator {
    private final Activity activity;
    private ViewGroup indicatorContainer;
    private PageNavigator listener;
    /**
     * The -1 starting values make the first update rebuild the dots unless it is called with -1
     * and -1.
     */
    private int currentPage = -1;
    private int pageCount = -1;

    public PageIndicator(Activity activity,
                         PageNavigator listener) {
        this.activity = activity;
        this.listener = listener;
        this.indicatorContainer = (ViewGroup) activity.findViewById(R.id.page_indicator);
        activity.findViewById(R.id.next_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageIndicator.this.listener.showNextPage();
            }
        });
        activity.findViewById(R.id.prev_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageIndicator.this.listener.showPrevPage();
            }
        });
    }

    public void update(final int page, final int pageCount) {
        if (currentPage == page && this.pageCount == pageCount) {
            return;
        }
        this.currentPage = page;
        this.pageCount = pageCount;
        // Old dots are removed before new ones are added, so repeated rebuilds do not pile up; a
        // count of zero or less leaves the container empty.
        indicatorContainer.removeAllViews();
        for (int i = 0; i < this.pageCount; i++) {
            // Each click handler captures its own index. For example, update(2, 4) adds four dots
            // with the third selected, and tapping the first calls gotoPage(0).
            final int pageIndex = i;
            ImageView imageView = new ImageView(activity);
            imageView.setImageResource(getDotResId(i == this.currentPage));
            int dotPadding = getDotPadding();
            imageView.setPadding(dotPadding, dotPadding, dotPadding, dotPadding);
            indicatorContainer.addView(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PageIndicator.this.listener.gotoPage(pageIndex);
                }
            });
        }
    }

    /**
     * The value goes to setPadding, so it is in pixels and is applied on all four sides;
     * subclasses can override this and getDotResId.
     */
    protected int getDotPadding() {
        return 6;
    }

    protected int getDotResId(boolean isCurrent) {
        return isCurrent ? R.drawable.page_circle_selected : R.drawable.page_circle;
    }

    public interface PageNavigator {
        void showNextPage();

        void showPrevPage();

        void gotoPage(int page);
    }
}
