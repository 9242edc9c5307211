/*
 * Extends the price wheel editor with a quantity row: a tappable position label and an optional
 * shares/cash unit choice. setQuantity stores the quantity and passes it through QuantityEditor to
 * PositionUpdater, which posts a task that shows or hides the label. bind must run before the unit
 * buttons or a position tap can reach a listener. selectSide switches units and sets
 * suppressUpdates, which that task reads.
 */
package atws.shared.ui.component;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.localization.AppResources;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.ViewIds;
import app.core.AppLog;
import app.core.StringUtils;

public class QuantityWheelView extends ClickablePriceWheelEditor {
    private boolean sharesMode;
    private String quantity;
    private QuantityEditor quantityEditor;
    // Set while the quantity is entered in cash without a unit selector; the position is hidden then.
    private boolean suppressUpdates = false;
    public interface QuantityListener {
        void onSwitchToShares();
        void onValueSelected(double val);
        void onSwitchToCash();
    }

    /**
     * As a Handler it changes the label from a posted task on its looper, not inside update. The
     * task reads the latest stored quantity and unit flag when it runs, so only the newest values
     * are shown.
     */
    private class PositionUpdater extends Handler {
        private final Runnable updateTask = new Runnable() {
            @Override
            public void run() {
                // The label is shown only when updates aren't suppressed and the quantity is
                // non-empty, not exactly "0", and numeric once non-numeric characters are
                // stripped. In shares mode the text is wrapped in the shares format string.
                if (!suppressUpdates && !AppLog.isEmpty(quantityText) && !"0".equals(quantityText) &&
                        AppLog.isNumeric(StringUtils.stripNonNumeric(quantityText))) {
                    positionText.setText(inShares ?
                            AppResources.getFormattedString(StringIds.POS_IN_SHARES, new Object[]{quantityText}) : quantityText);
                    if (positionView.getVisibility() != View.VISIBLE) {
                        positionView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (positionView.getVisibility() != View.GONE) {
                        positionView.setVisibility(View.GONE);
                    }
                }
            }
        };
        private String quantityText;
        private boolean inShares;
        private final TextView positionText;
        private final View positionView;
        private QuantityListener callback;

        private PositionUpdater(final View v) {
            positionText = (TextView) v.findViewById(ViewIds.position);
            positionView = v;
            positionText.setText("");
            positionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String numberStr = PositionUpdater.this.quantityText;
                    if (AppLog.isNotEmpty(numberStr)) {
                        try {
                            // The parsed number's sign is dropped, so a negative position still
                            // selects a positive quantity. Any exception from parsing or the
                            // callback is logged, not rethrown.
                            double absQuantity = Math.abs(Double.valueOf(StringUtils.stripNonNumeric(numberStr)));
                            callback.onValueSelected(absQuantity);
                        } catch (Exception e) {
                            AppLog.logError(String.format("Unexpected position=%s format", numberStr), e);
                        }
                    }
                }
            });
        }

        private void update(final String quantityText, final boolean inShares) {
            this.quantityText = quantityText;
            this.inShares = inShares;
            post(updateTask);
        }

        private void setCallback(final QuantityListener callback) {
            this.callback = callback;
        }
    }

    private final View positionHolder;
    private PositionUpdater positionUpdater;
    private final TextView unitSign;
    private TextView sharesButton;
    private final View unitSelector;
    private TextView cashButton;

    public QuantityWheelView(ViewGroup parent) {
        super(parent);
        positionHolder = parent.findViewById(ViewIds.position_holder);
        positionHolder.setVisibility(View.GONE);

        positionUpdater = new PositionUpdater(positionHolder);
        unitSign = (TextView) parent.findViewById(ViewIds.unit_sign);
        unitSign.setVisibility(View.GONE);

        unitSelector = parent.findViewById(ViewIds.unit_selector);
        unitSelector.setVisibility(View.GONE);
        sharesButton = (TextView) parent.findViewById(ViewIds.shares_btn);
        cashButton = (TextView) parent.findViewById(ViewIds.cash_btn);
    }
    
    /**
     * The value is kept so createTextItem can apply it if the editor is built later. inMultiplier
     * becomes the shares flag used to format the label.
     */
    public void setQuantity(String q, boolean inMultiplier) {
        quantity = q;
        sharesMode = inMultiplier;
        if (quantityEditor != null) {
            quantityEditor.applyValue(quantity, sharesMode);
        }
    }

    /**
     * Replays the stored quantity as soon as the editor exists, so a setQuantity call made earlier
     * still reaches the label.
     */
    @Override
    protected WheelItem createTextItem(View.OnClickListener listener, String alternativeActionButtonLabel) {
        quantityEditor = new QuantityEditor(getContainer(), listener, alternativeActionButtonLabel);
        quantityEditor.applyValue(quantity, sharesMode);
        return quantityEditor;
    }

    private QuantityListener positionListener;
    
    /**
     * With gteHas and sharesModeAllowed, the shares/cash selector is shown and wired. With gteHas
     * alone, only the unit sign is shown. Without gteHas, the selector is hidden and the unit sign
     * keeps its visibility. The currency is stored for the cash button and for selectSide's label.
     */
    public void bind(final QuantityListener listener, String currency,
            boolean sharesModeAllowed, boolean gteHas) {
        cashText = currency;
        positionListener = listener;
        positionUpdater.setCallback(listener); 
        if (gteHas) {    
            if (sharesModeAllowed) {
                unitSelector.setVisibility(View.VISIBLE);
                sharesButton.setText(AppResources.getString(StringIds.SHARES));
                cashButton.setText(cashText);
                sharesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectSide(false, sharesModeAllowed);
                        positionListener.onSwitchToShares();
                    }
                });
                cashButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectSide(true, sharesModeAllowed);
                        positionListener.onSwitchToCash();
                    }
                });
                unitSign.setVisibility(View.GONE);
            } else {
                unitSign.setVisibility(View.VISIBLE);
                unitSelector.setVisibility(View.GONE);
            }
        } else {
            unitSelector.setVisibility(View.GONE);
        }
    }
    
    private String cashText;

    public void selectSide(boolean isCash, boolean sharesModeAllowed) {
        // Updates are suppressed only for cash without the selector, which hides the position
        // label; in selector mode the flag is always cleared.
        suppressUpdates = !sharesModeAllowed && isCash;
        if (sharesModeAllowed) {
            sharesButton.setSelected(!isCash);    
            cashButton.setSelected(isCash);
        } else {
            unitSign.setText(isCash ? AppResources.getFormattedString(StringIds.QUANTITY_IN, new Object[]{cashText}) : 
                AppResources.getString(StringIds.QUANTITY_IN_SHARES));
            // Reposts the stored quantity so the new suppression takes effect at once. The
            // selector branch posts nothing, so its cleared flag applies from the next update.
            positionUpdater.update(quantity, sharesMode);
        }
    }
    
    private final class QuantityEditor extends ClickableTextItem {
        private QuantityEditor(ViewGroup parent, View.OnClickListener listener, String alternativeActionButtonLabel) {
            super(parent, listener, alternativeActionButtonLabel);
        }

        public void applyValue(String quantity, boolean sharesMode) {
            // positionUpdater is null until the view's constructor assigns it, so a value applied
            // before then is skipped here.
            if (positionUpdater != null) {
                positionUpdater.update(quantity, sharesMode);
            }
        }
    }
}
