/*
 * Shows a bottom sheet with a title and two tappable areas. Tapping either area dismisses the
 * sheet and then calls the FutureSpreadListener: the left area shows quote details and the right
 * area adds to the watchlist. The constructor inflates the layout, pins the window to the bottom
 * at full width and stops the sheet from being swiped away. setTitle can replace the title later.
 */
package atws.shared.futurespread;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import atws.shared.R;

public class FutureSpreadDialog extends BottomSheetDialog {
    private FutureSpreadListener listener;
    private View view;

    /**
     * dismiss() runs before the callback, so the listener acts while the sheet is already closing.
     */
    private final View.OnClickListener showDetailsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            listener.showSelectedQuoteDetails();
        }
    };
    private final View.OnClickListener addToWatchlistListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            listener.addSelectedToWatchlist();
        }
    };
    /**
     * Cancelling, for example with the back key, closes the sheet without calling either listener
     * method.
     */
    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dismiss();
        }
    };

    public FutureSpreadDialog(Activity activity, FutureSpreadListener listener, String title, boolean isUsePlus) {
        // isUsePlus selects the dark theme; otherwise the default sheet style is used.
        super(activity, isUsePlus ? R.style.FutureSpreadDialogDark : R.style.FutureSpreadDialog);
        this.listener = listener;

        view = getLayoutInflater().inflate(R.layout.futures_spread_submit_dlg, null);
        setContentView(view);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Assigning rather than OR-ing replaces the window's existing flags. FLAG_NOT_TOUCH_MODAL
        // lets touches outside the sheet reach the windows behind it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

        view.findViewById(R.id.left_side_container).setOnClickListener(showDetailsListener);
        view.findViewById(R.id.right_side_container).setOnClickListener(addToWatchlistListener);
        setOnCancelListener(cancelListener);
        updateTitle(title);

        // This must run after setContentView, because the view has a parent only once it is
        // attached to the sheet container. With setHideable(false), dragging down does not hide
        // the sheet.
        BottomSheetBehavior.from((View) view.getParent()).setHideable(false);

        // Elevation shadows arrive with API 21, so older devices show a shadow view flipped
        // vertically to stand in for it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            View topShadowView = view.findViewById(R.id.topShadowView);
            topShadowView.setVisibility(View.VISIBLE);
            topShadowView.setScaleY(-1f);
        }
    }

    public void setTitle(String title) {
        updateTitle(title);
    }

    /**
     * This relies on the view field, which the constructor sets before its first call here.
     */
    private void updateTitle(String title) {
        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title);
    }
}
