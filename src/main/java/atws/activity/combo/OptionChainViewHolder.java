package atws.activity.combo;

import android.view.View;

import atws.shared.activity.optionchain.ColorResolver;

/**
 * Cell holder of a call or put column of the option chain: the row holder bound to one side,
 * whose columns draw that side's values in applyColors.
 */
abstract class OptionChainViewHolder extends ComboRowHolder {

    /**
     * Taps on the cell select it.
     */
    OptionChainViewHolder(View view, boolean isCall, ColorResolver colorResolver) {
        super(view, isCall, colorResolver);
    }

    /**
     * Pass swiperActive false for a cell that leaves touches to its view.
     */
    OptionChainViewHolder(View view, boolean isCall, ColorResolver colorResolver, boolean swiperActive) {
        super(view, isCall, colorResolver, swiperActive);
    }
}
