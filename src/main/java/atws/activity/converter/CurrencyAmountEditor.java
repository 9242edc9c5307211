/*
 * Spinner editor whose popup has a balance row. setBalanceFromCurrency shows that row for a
 * currency with a balance, and tapping it puts the absolute balance into the editor and closes the
 * popup.
 */
package atws.activity.converter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.currency.cache.CashBalance;

import atws.app.R;
import atws.shared.ui.component.FormattedTextView;
import atws.shared.ui.editor.TwsSpinnerEditor;

/**
 Creates editor with balance information displayed in spinner popup
 */
public class CurrencyAmountEditor extends TwsSpinnerEditor {

    private final View balanceHolder;
    private final FormattedTextView balanceText;

    public CurrencyAmountEditor(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, R.attr.spinnerStyle);
    }

    /**
     * The popup layout and list id go to the superclass, and the balance views are looked up in
     * that popup's content.
     */
    public CurrencyAmountEditor(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle, R.layout.currencyamounteditor_popup, R.id.listView);

        balanceHolder = getPopupWindow().getContentView().findViewById(R.id.balance_holder);
        balanceText = (FormattedTextView) getPopupWindow().getContentView().findViewById(R.id.balance);
    }

    /**
     * The row is hidden when there is no currency or it has no balance. Example: a balance of
     * -250.5 shows with the currency name, and a tap selects "250.5". Each call replaces the click
     * listener, so it always uses the latest currency.
     */
    public void setBalanceFromCurrency(final CashBalance balance) {
        if (balance != null && (balance.hasBalance())) {
            balanceHolder.setVisibility(View.VISIBLE);

            balanceText.setWrappedNumber(balance.getBalance(), "%s " + balance.getName());

            balanceHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelection(Double.toString(Math.abs(balance.getBalance())));
                    getPopupWindow().dismiss();
                }
            });
        } else {
            balanceHolder.setVisibility(View.GONE);
        }
    }
}
