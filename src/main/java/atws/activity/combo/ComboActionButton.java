/*
 * Keeps one button in step with how many legs are selected. Exactly one leg shows the order label,
 * is tinted blue for a buy and red otherwise, and runs the single-leg listener. Any other count
 * shows the strategy label in blue and runs the multi-leg listener. Each setter attaches its
 * listener only when it matches the current mode, so listeners and selection updates can arrive in
 * either order.
 */
package atws.activity.combo;

import android.view.View;

import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.component.NewButton;
import atws.shared.util.UiUtils;

import combo.SelectedLeg;

import java.util.List;

/**
 * Switches the action button between a single-leg order and a strategy.
 */
public class ComboActionButton {
    private final NewButton button;
    private final CharSequence strategyLabel = AppResources.getString(R.string.STRATEGY);
    private final CharSequence orderLabel = AppResources.getString(R.string.ORDER);

    private View.OnClickListener singleClickListener;
    private View.OnClickListener multiClickListener;
    /**
     * Starts false, so listener setters act as in multi-leg mode until the first one-leg
     * selection, even though the constructor shows the order label.
     */
    private boolean singleSelection;

    private final int buyColor;
    private final int redColor;

    public ComboActionButton(NewButton button) {
        buyColor = UiUtils.getThemeColorForView(button, R.attr.buy_blue_100);
        redColor = UiUtils.getThemeColorForView(button, R.attr.common_red_100);
        this.button = button;
        this.button.setText(orderLabel);
    }

    public void setSingleClickListener(View.OnClickListener singleClickListener) {
        this.singleClickListener = singleClickListener;
        if (singleSelection) {
            button.setOnClickListener(this.singleClickListener);
        }
    }

    public void setMultiClickListener(View.OnClickListener multiClickListener) {
        this.multiClickListener = multiClickListener;
        if (!singleSelection) {
            button.setOnClickListener(this.multiClickListener);
        }
    }

    public void updateForSelection(List<SelectedLeg> selection) {
        boolean isSingle = selection.size() == 1;
        // Text, colour and listener are reapplied only when the mode flips. Going from two legs to
        // three, or from one leg to a different single leg, leaves the button unchanged. An empty
        // selection counts as multi-leg.
        if (singleSelection != isSingle) {
            singleSelection = isSingle;

            if (singleSelection) {
                button.setText(orderLabel);
                SelectedLeg leg = selection.get(0);
                int color = leg.isBuy() ? buyColor : redColor;
                button.setButtonBackgroundColor(color);
                button.setOnClickListener(singleClickListener);
            } else {
                button.setText(strategyLabel);
                button.setButtonBackgroundColor(buyColor);
                button.setOnClickListener(multiClickListener);
            }
        }
    }
}
