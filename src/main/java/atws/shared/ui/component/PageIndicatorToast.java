/*
 * Shows a short toast of page dots near the top of the screen, one dot per page, with the current
 * page drawn differently. It remembers the last page and count, so repeating a call only shows the
 * toast again instead of rebuilding its view.
 */
package atws.shared.ui.component;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import atws.shared.localization.AppResources.DrawableIds;
import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.localization.AppResources.ViewIds;

public class PageIndicatorToast extends Toast {
    /**
     * -1 in both fields means nothing has been shown yet, so the first call with real page numbers
     * builds the view.
     */
    private int currentPage = -1;
    private int pageCount = -1;
    private final Activity activity;

    public PageIndicatorToast(Activity act, int yOffset) {
        super(act);
        activity = act;
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
        setDuration(Toast.LENGTH_SHORT);
    }

    /**
     * Show currentPage as current and all the pageCount pages.
     * Recreated pages dots if (currentPage,pageCount) differs from previous call.
     * Otherwise, if toast is hidden - its showed again.
     */
    public void showPages(int currentPage, int pageCount) {
        if (currentPage != this.currentPage || pageCount != this.pageCount) {
            // The running toast is cancelled before its view is replaced and it is shown again.
            cancel();
            this.currentPage = currentPage;
            this.pageCount = pageCount;

            LinearLayout linearLayout = (LinearLayout) activity.getLayoutInflater().inflate(LayoutIds.custom_toast, (ViewGroup) activity.findViewById(ViewIds.custom_toast_root));

            for (int i = 0; i < this.pageCount; i++) {
                ImageView imageView = new ImageView(activity);
                imageView.setImageResource(i == this.currentPage ? DrawableIds.curr_page : DrawableIds.other_page);
                imageView.setPadding(3, 3, 3, 3);
                linearLayout.addView(imageView);
            }
            setView(linearLayout);

            show();

        } else {
            // For the same page and count, getView returns the view set by an earlier call, and
            // the toast is shown again only if it is no longer on screen.
            if (!getView().isShown()) {
                show();
            }
        }
    }

    public void dismiss() {
        cancel();
    }

}
