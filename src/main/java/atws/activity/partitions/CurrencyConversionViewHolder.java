/*
 * Binds the cash row's conversion controls: a convert button that opens the converter, and a
 * close-balance button that opens a bottom sheet, both for an account id taken from the row's
 * OrderNode. bind stores that id for the click listeners. It then either enables conversion or
 * shows a select-account warning, depending on the selected account. The node's type flags decide
 * whether the close-balance button is hidden, enabled or dimmed, and the sign of the node's
 * account string picks its color.
 */
package atws.activity.partitions;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.control.Control;
import app.core.AppLog;
import app.fix.OrderNode;
import app.table.Row;

import account.Account;

import ar.valsarex.ConnectionInfo;

import atws.activity.converter.ConverterActivity;
import atws.activity.fxconversion.CloseCurrencyBottomSheetFragment;
import atws.app.R;
import atws.shared.activity.partitions.CashRowIntro;
import atws.shared.connection.DialogFactory;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.ChartCellData;
import atws.shared.ui.table.columns.RowDataHelper;

public class CurrencyConversionViewHolder extends CellViewHolder<Row<ChartCellData, ConnectionInfo>, ChartCellData, ConnectionInfo> {

    /**
     * Set in bind from getAction and read by both listeners only when tapped, so they act on the
     * row bound most recently.
     */
    private String selectedAccountId;

    private final Button convertButton;
    private final Button closeBalanceButton;
    private final TextView cashPositionWarning;
    /**
     * Resolved once, when the class loads.
     */
    private static final String closeBalanceLabel = AppResources.getString(R.string.CLOSE_BALANCE);

    public CurrencyConversionViewHolder(View root) {
        super(root);
        convertButton = root.findViewById(R.id.convert_button);
        // The current activity is resolved at tap time rather than held by the holder.
        convertButton.setOnClickListener(view -> ConverterActivity.startActivity(DialogFactory.getCurrentActivity(), selectedAccountId));

        closeBalanceButton = root.findViewById(R.id.close_balance_button);
        closeBalanceButton.setOnClickListener(view -> CloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(DialogFactory.getCurrentActivity(), selectedAccountId, "cls1pch"));

        cashPositionWarning = root.findViewById(R.id.cash_position_warning);
    }

    @Override
    public void bind(Row<ChartCellData, ConnectionInfo> row) {
        OrderNode texts = RowDataHelper.getOrderNode(row);
        selectedAccountId = texts.getAction();
        // A node with hasTypeT leaves every control as it was on this holder's previous bind.
        if (!texts.hasTypeT()) {
            Account account = Control.getInstance().getSelectedAccount();
            // Without a selected account that reports isAccount, conversion is disabled, a warning
            // is shown and close balance is hidden.
            if (account != null && account.isAccount()) {
                convertButton.setEnabled(true);
                cashPositionWarning.setVisibility(View.GONE);
                String accountId = texts.getAccount();
                // Close balance is considered only for a non-empty account string with flag C or
                // D; flag B hides it even then, C shows it enabled and D shows it disabled.
                if (AppLog.isNotEmpty((CharSequence) accountId) && (texts.hasTypeC() || texts.hasTypeD())) {
                    if (texts.hasTypeB()) {
                        closeBalanceButton.setVisibility(View.GONE);
                    } else if (texts.hasTypeC()) {
                        updateCloseBalanceButton(closeBalanceLabel, accountId, true);
                    } else if (texts.hasTypeD()) {
                        updateCloseBalanceButton(closeBalanceLabel, accountId, false);
                    }
                } else {
                    closeBalanceButton.setVisibility(View.GONE);
                }
            } else {
                cashPositionWarning.setVisibility(View.VISIBLE);
                cashPositionWarning.setText(R.string.FX_CONV_PLEASE_SELECT_ACCOUNT_WARNING);
                convertButton.setEnabled(false);
                closeBalanceButton.setVisibility(View.GONE);
            }
            // The tooltip is anchored on the convert button whether or not an account is selected.
            CashRowIntro.showCashRowTooltip(row, convertButton);
        }
    }

    private void updateCloseBalanceButton(String text, String value, boolean shouldIncludeEnabledColors) {
        // The account string's sign chooses between the two color families.
        boolean negativeMarketValue = atws.shared.util.UiUtils.isNegative(value);
        int closeBalanceButtonColor = getButtonColor(negativeMarketValue, shouldIncludeEnabledColors);
        closeBalanceButton.setText(text);
        closeBalanceButton.setTextColor(closeBalanceButtonColor);
        closeBalanceButton.setEnabled(shouldIncludeEnabledColors);
        closeBalanceButton.setVisibility(View.VISIBLE);
    }

    private int getButtonColor(boolean shouldIncludeNegativeColors, boolean shouldIncludeEnabledColors) {
        // The second flag picks the 100 variant over the 25 one; the first flag picks buy_blue
        // when true and common_red when false.
        int positiveEnabledColor = shouldIncludeEnabledColors ? R.attr.buy_blue_100 : R.attr.buy_blue_25;
        int negativeEnabledColor = shouldIncludeEnabledColors ? R.attr.common_red_100 : R.attr.common_red_25;
        return atws.shared.util.UiUtils.resolveThemeColor(getContext(), shouldIncludeNegativeColors ? positiveEnabledColor : negativeEnabledColor);
    }
}
