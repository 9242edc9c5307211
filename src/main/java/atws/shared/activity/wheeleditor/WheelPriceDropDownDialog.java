/*
 * Specialises the drop-down wheel for limit prices, where wheel positions count ticks rather than
 * prices. showPriceWheel converts the current limit into a tick count and builds a dialog whose
 * wheel is a PriceWheelDropDownController. It then shows the dialog shortly afterwards. A
 * selection is turned back into a price through resolvePrice and pushed to the calling edit item.
 * The static showMidPrice flag, set before the dialog is built, decides how much height is
 * reserved for the quote rows above the wheel.
 */
package atws.shared.activity.wheeleditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.R;
import atws.shared.activity.orderparam.OrderFieldListener;
import atws.shared.activity.orderparam.OrderParamEditItem;
import atws.shared.localization.AppResources;
import atws.shared.ui.component.PriceWheelDropDownController;
import atws.shared.ui.component.TickScale;
import atws.shared.ui.component.WheelPicker;
import atws.shared.util.Resettable;
import app.control.ContractRecord;
import app.control.FormattedPrice;
import app.control.PriceRule;

public class WheelPriceDropDownDialog extends WheelDropDownDialog implements Resettable {
    /**
     * Static, so it reflects the most recent showPriceWheel call; getMidPriceExtraHeight reads it
     * when sizing.
     */
    private static boolean showMidPrice = false;

    public WheelPriceDropDownDialog(Activity ownerActivity, Intent rawData, SelectionListener selectionListener, ViewGroup continuousUpdateContainer, View anchor) {
        super(ownerActivity, rawData, selectionListener, continuousUpdateContainer, anchor);
    }

    @Override
    protected ViewGroup createContentView(Context context) {
        int layoutId = R.layout.wheel_for_price_drop_down_new;
        return (ViewGroup) LayoutInflater.from(context).inflate(layoutId, null);
    }

    @Override
    protected int getItemTopBottomGap() {
        return R.dimen.order_entry_drop_down_item_top_bottom_gap_for_price;
    }

    @Override
    protected int getAvailableHeight(Intent rawData) {
        int result = super.getAvailableHeight(rawData);
        // The cast needs the wheel to be installed already. When the controller has a quote
        // source, the ask/mid/bid rows, and the mid-price row when enabled, take space the wheel
        // cannot use.
        if (!((PriceWheelDropDownController) getWheel()).hasQuoteSource()) {
            return result;
        }

        return result - getMidPriceExtraHeight();
    }

    public static Dialog showPriceWheel(final Activity activity, final PriceRule rule, FormattedPrice lmt, final FormattedPrice tick, final OrderParamEditItem<Double> caller, final ContractRecord rec, ViewGroup container, View anchor, boolean adaptiveLmtMode, OrderFieldListener listener, final boolean isReadOnly) {
        final Intent intent = new Intent();
        // Set before the dialog is constructed so that the height calculations for this dialog see
        // the current value.
        showMidPrice = adaptiveLmtMode || caller.supportsMidPrice();

        // The wheel works in ticks: a 12.35 limit with a 0.05 tick gives factor 247. A limit that
        // PriceRule.isMax recognises maps to Double.MAX_VALUE, which resolvePrice turns back into
        // PriceRule.MAX_PRICE.
        double factor = lmt.getValue();
        double tickValue = tick.getValue();
        if (PriceRule.isMax(factor)) {
            factor = Double.MAX_VALUE;
        } else {
            factor = factor / tickValue;
        }
        TickScale initial = new TickScale(factor, 1.0);
        intent.putExtra("atws.activity.wheeleditor.init_info", initial);


        SelectionListener selectionListener = new SelectionListener() {
            @Override
            public void onValueSelected(DialogInterface dialog, Double selectedLmt) {
                // The dialog is dismissed before the caller is updated, and a null from
                // resolvePrice is passed on unchanged.
                dialog.dismiss();
                caller.updateValue(resolvePrice(selectedLmt, tickValue, rule));
            }
        };

        // Anonymous subclass so that initWheel can capture the tick, rule, contract, mode and
        // listener arguments when it builds the controller.
        final WheelPriceDropDownDialog dialog = new WheelPriceDropDownDialog(activity, intent, selectionListener, container, anchor) {
            @Override
            protected void initWheel(ViewGroup rootView) {
                setWheel(new PriceWheelDropDownController(rootView, tickValue, rule, rec, adaptiveLmtMode, listener, caller, isReadOnly));
            }
        };

        // Showing is deferred by 110 ms (1000*110/1000) on the activity's decor view, so the
        // dialog is returned before it is visible.
        activity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        }, 1000*110L/1000);

        return dialog;
    }


    /**
     * Three ask/mid/bid rows, plus one mid-price row only when showMidPrice is set.
     */
    private int getMidPriceExtraHeight() {
        return AppResources.getDimensionPixels(R.dimen.order_entry_drop_down_ask_mid_bid_item_height) * 3
				+ (showMidPrice? AppResources.getDimensionPixels(R.dimen.order_entry_drop_down_midprice_item_height) : 0);
    }

    /**
     * Inverse of the tick conversion in showPriceWheel. Double.MIN_VALUE maps to
     * PriceRule.MIN_PRICE and Double.MAX_VALUE to PriceRule.MAX_PRICE. Any other tick count is
     * multiplied by the tick (247 * 0.05 = 12.35) and passed through rule.toFormattedPrice; a null
     * formatted price yields null.
     */
    private static Double resolvePrice(Double value, Double tick, PriceRule rule) {
        if (value == Double.MIN_VALUE) {
            return PriceRule.MIN_PRICE;
        }

        Double factor = value == Double.MAX_VALUE? PriceRule.MAX_PRICE : Double.valueOf(value * tick);
        FormattedPrice price = rule.toFormattedPrice(factor);
        return price != null? price.getValue(): null;
    }

    /**
     * Forwards the OK action to the wheel only when the wheel implements Resettable; otherwise the
     * call does nothing.
     */
    @Override
    public void onOkClicked() {
        WheelPicker<Double> wheel = getWheel();
        if (wheel instanceof Resettable) {
            ((Resettable) wheel).onOkClicked();
        }
    }
}
