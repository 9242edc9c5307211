/*
 * Shows a price wheel editor as a small popup placed beside an anchor view rather than as a full
 * dialog. The constructor lets the base class build the wheel, then attaches the confirm/cancel
 * callback, positions the window against the anchor, and makes any touch that reaches the window's
 * decor view dismiss it. loadInitInfo sizes the wheel from the screen height divided by the row
 * height. Subclasses change that sizing and the layout by overriding getItemTopBottomGap,
 * getAvailableHeight, createContentView and initWheel.
 */
package atws.shared.activity.wheeleditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.component.ClickablePriceWheelEditor;
import atws.shared.ui.component.PriceWheelEditor;
import atws.shared.ui.component.TickScale;
import atws.shared.util.UiUtils;

public class WheelDropDownDialog extends PriceWheelDialog {
    /**
     * Right margin in pixels passed to positionPopupWindow; it is resolved once, when the class
     * loads.
     */
    private static final int dialogMargin = AppResources.getDimensionPixels(R.dimen.dialog_editor_right_margin);
    /**
     * Shared by every instance and given the drop-down item text size in the static block below.
     */
    protected static TextPaint textPaint = new TextPaint();
    static {
        textPaint.setTextSize(AppResources.getDimensionPixels(R.dimen.order_entry_drop_down_item_text_size));
    }


    /**
     * Handed to the wheel in the constructor, and again by WheelQtyDropDownDialog.reload.
     * Confirming on the wheel commits its value; cancelling closes the popup without committing.
     */
    protected final WheelDialogListener wheelDialogListener = new WheelDialogListener() {
        @Override
        public void onConfirm() {
            commitValue();
        }

        @Override
        public void onCancel() {
            dismiss();
        }
    };

    public interface WheelDialogListener {
        void onConfirm();
        void onCancel();
    }

    public WheelDropDownDialog(Activity ownerActivity, Intent rawData, SelectionListener selectionListener, ViewGroup continuousUpdateContainer, View anchor) {
        super(ownerActivity, rawData, selectionListener);
        // The cast requires that whatever wheel initWheel installed is a
        // ClickablePriceWheelEditor, so a subclass that overrides initWheel must supply one.
        ClickablePriceWheelEditor wheelEditor = (ClickablePriceWheelEditor) getWheel();
        wheelEditor.setCallback(wheelDialogListener);

        Window dialogWindow = getWindow();

        UiUtils.positionPopupWindow(dialogWindow, anchor, WindowManager.LayoutParams.WRAP_CONTENT, continuousUpdateContainer, dialogMargin);
        View decorView = dialogWindow.getDecorView();
        // Consumes every touch that reaches the decor view and dismisses the popup.
        decorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return true;
            }
        });
        // Before Lollipop the window gets an explicit holo frame matching the dark or light theme.
        if (!UiUtils.isLollipopOrLater()) {
            dialogWindow.setBackgroundDrawableResource(UiUtils.isDarkTheme() ? android.R.drawable.dialog_holo_dark_frame : android.R.drawable.dialog_holo_light_frame);
        }
    }

    @Override
    protected void initWheel(ViewGroup rootView) {
        setWheel(new ClickablePriceWheelEditor(rootView));
    }

    /**
     * Both operands are int, so the division truncates before 1 is subtracted: a 1920 px height
     * with 45 px rows gives 42 - 1 = 41, which is stored as the restored scale's fraction digits
     * before the scale becomes the wheel range. The intent must carry a TickScale under the
     * init_info key, or restored is null.
     */
    @Override
    protected void loadInitInfo(Intent rawData) {
        // one item less than the available space
        double currDecimals = getAvailableHeight(rawData) / getItemHeight() - 1;
        PriceWheelEditor wheelEditor = (PriceWheelEditor) getWheel();
        TickScale restored = rawData.getParcelableExtra("atws.activity.wheeleditor.init_info");
        restored.setFractionDigits((int) currDecimals);
        wheelEditor.setRange(restored);
    }

    protected int getItemTopBottomGap() {
        return R.dimen.order_entry_drop_down_item_top_bottom_gap;
    }

    /**
     * Row height is the text size scaled by 1.45 plus the top/bottom gap on both sides; 20 px text
     * with an 8 px gap gives 29 + 16 = 45 px. getItemTopBottomGap returns a dimension resource id,
     * not pixels.
     */
    protected int getItemHeight() {
        return (int) (AppResources.getDimensionPixels(R.dimen.order_entry_drop_down_item_text_size) * 1.45) + AppResources.getDimensionPixels(getItemTopBottomGap()) * 2;
    }

    /**
     * Defaults to the full real display height, taken from the owner activity when set and from
     * the dialog's context otherwise. rawData is unused here, but subclasses use it to subtract
     * rows they reserve.
     */
    protected int getAvailableHeight(Intent rawData) {
        return UiUtils.getRealDisplayMetrics(getOwnerActivity() != null ? getOwnerActivity() : getContext()).heightPixels;
    }

    @Override
    protected ViewGroup createContentView(Context context) {
        int layoutId = R.layout.wheel_for_qty_drop_down_new;
        return (ViewGroup) LayoutInflater.from(context).inflate(layoutId, null);
    }

    /**
     * Left empty, so this dialog adds no view setup and no refresh step of its own.
     */
    @Override
    protected void setupViews(ViewGroup rootView) {
    }

    @Override
    protected void refreshWheel() {
    }
}
