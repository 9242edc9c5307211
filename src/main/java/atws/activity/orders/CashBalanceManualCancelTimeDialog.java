/*
 * Manual cancel-time dialog for closing a cash balance, carrying the closed currency symbol and
 * order origin in its argument bundle. setCashBalanceCloseInitialArguments must fill that bundle
 * before the dialog starts, because the listener built in onStart reads both values back. It uses
 * them to open the close-currency bottom sheet with the chosen time in milliseconds.
 */
package atws.activity.orders;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import account.Account;
import atws.activity.fxconversion.CloseCurrencyBottomSheetFragment;
import atws.app.R;
import atws.shared.connection.Providers;

public class CashBalanceManualCancelTimeDialog extends ManualCancelTimeDialog {
    public static final String CLOSED_CURRENCY_SYMBOL = "CLOSED_CURRENCY_SYMBOL";
    public static final String ORDER_ORIGIN = "ORDER_ORIGIN";

    @Override
    public void onStart() {
        super.onStart();
        // The listener is replaced each time the dialog starts. If the current activity is not a
        // FragmentActivity, the runnable does nothing.
        setOnAlertDialogFragmentListener(createOnAlertDialogFragmentListener(new Runnable() {
            @Override
            public void run() {
                Activity currentActivity = Providers.getCurrentActivity();
                if (currentActivity instanceof FragmentActivity) {
                    CloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(
                            currentActivity,
                            ((FragmentActivity) currentActivity).getSupportFragmentManager(),
                            getArguments().getString(CLOSED_CURRENCY_SYMBOL),
                            getArguments().getString(ORDER_ORIGIN),
                            getValuesInMilliSeconds(),
                            null);
                }
            }
        }, null, null));
    }

    public void setCashBalanceCloseInitialArguments(Account selectedAccount, String closedCurrencySymbol, String requestOrigin) {
        Bundle b = new Bundle();
        b.putString(CLOSED_CURRENCY_SYMBOL, closedCurrencySymbol);
        b.putString(ORDER_ORIGIN, requestOrigin);
        setInitialArguments(b, selectedAccount, R.string.MANUAL_ORDER_TIME, R.string.CLOSE_BALANCE);
    }

}
