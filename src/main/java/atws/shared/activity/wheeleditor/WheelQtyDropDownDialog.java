/*
 * Drop-down quantity wheel built on a QuantityWheelView, which is bound to a quantity listener,
 * the current quantity text and share/fraction flags. The constructor binds the wheel and, when
 * subscribed, preselects the side. reload installs a fresh wheel and repeats the binding, so an
 * open dialog can be reused for new data. The available height reserves rows for the quantity
 * entry and an optional cash entry.
 */
package atws.shared.activity.wheeleditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.R;
import atws.shared.ui.component.ClickablePriceWheelEditor;
import atws.shared.ui.component.QuantityWheelView;

public class WheelQtyDropDownDialog extends NumericWheelDialog {
    private final QuantityWheelView.QuantityListener qtyListener;
    private final String quantityText;
    private final boolean fractionalFlag;
    private final boolean sharesFlag;
    /**
     * Not final because reload replaces it; configureWheel reads it when binding.
     */
    private boolean subscribedFlag;

    public WheelQtyDropDownDialog(Activity ownerActivity, Intent rawData, SelectionListener selectionListener, ViewGroup continuousUpdateContainer, View anchor,
                                  QuantityWheelView.QuantityListener quantityListener, String quantityText, boolean subscribed, boolean sharesFlag, boolean fractionalFlag) {
        super(ownerActivity, rawData, selectionListener, continuousUpdateContainer, anchor);
        this.qtyListener = quantityListener;
        this.quantityText = quantityText;
        this.fractionalFlag = fractionalFlag;
        this.sharesFlag = sharesFlag;
        subscribedFlag = subscribed;

        configureWheel();

        QuantityWheelView wheel = (QuantityWheelView) getWheel();
        // Side selection uses the constructor flags and happens only when subscribed.
        if (subscribed) {
            wheel.selectSide(this.sharesFlag, this.fractionalFlag);
        }
    }

    @Override
    protected ViewGroup createContentView(Context context) {
        int layoutId = R.layout.wheel_for_quantity_drop_down_new;
        return (ViewGroup) LayoutInflater.from(context).inflate(layoutId, null);
    }

    @Override
    protected int getAvailableHeight(Intent rawData) {
        int supperValue = super.getAvailableHeight(rawData);
        int singleItemHeight = getItemHeight();
        int result = supperValue - singleItemHeight;
        boolean cashAvailable = rawData != null && rawData.getBooleanExtra("atws.activity.wheeleditor.qty.cash.shares.switch", false);

        if (cashAvailable) {
            // we need to remove space for cash value too
            result -= singleItemHeight;
        }

        return result;
    }

    @Override
    protected void initWheel(ViewGroup rootView) {
        setWheel(new QuantityWheelView(rootView));
    }

    private void configureWheel() {
        ((QuantityWheelView) getWheel()).bind(qtyListener, quantityText, fractionalFlag, subscribedFlag);
    }

    public void setQuantityValue(String quantityText, boolean fractional) {
        ((QuantityWheelView) getWheel()).setQuantity(quantityText, fractional);
    }

    /**
     * Order matters. subscribedFlag is updated before configureWheel reads it. initWheel installs
     * a new wheel, so the quantity, range, confirm/cancel callback and binding are all reapplied
     * to that new instance. The cast requires the QuantityWheelView to be a
     * ClickablePriceWheelEditor.
     */
    public void reload(Intent rawData, String quantityText, boolean subscribed, boolean sharesFlag) {
        this.subscribedFlag = subscribed;
        initWheel((ViewGroup)findViewById(R.id.wheel_editor));
        setQuantityValue(quantityText, sharesFlag);
        loadInitInfo(rawData);
        ClickablePriceWheelEditor wheelEditor = (ClickablePriceWheelEditor) getWheel();
        wheelEditor.setCallback(wheelDialogListener);
        configureWheel();
    }
}
