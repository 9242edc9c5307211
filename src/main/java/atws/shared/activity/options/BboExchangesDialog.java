/*
 * Shows, as an activity-managed dialog, the exchanges listed in an account map that match a value
 * key. The static show method checks that the map and value key are present, then packs both keys
 * into a bundle for showDialog; otherwise it shows a toast instead. The constructor, reached
 * through create, repeats the checks, builds a comma-separated "name(code)" list and sets it into
 * the text view. Cancelling removes the managed dialog from the owner activity.
 */
package atws.shared.activity.options;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import app.control.Control;
import app.core.AppLog;

import atws.shared.localization.AppResources;
import atws.shared.app.SafeAlertDialog;
import atws.shared.util.UiUtils;

import java.util.Map;

@SuppressWarnings("deprecation")
public class BboExchangesDialog extends SafeAlertDialog {

    /**
     * Shared by showDialog in show and removeDialog in cancel, so both address the same managed
     * dialog.
     */
    private static final int BBO_EXCHANGES_ID = 123;

    /**
     * Resolved once, when the class is loaded.
     */
    private final static String unavailableMessage = atws.shared.localization.AppResources.getString(AppResources.StringIds.CANNOT_SHOW_BBO_EXCHANGES_DIALOG);
    private final String bboExchangeKey;
    private final Activity ownerActivity;

    public BboExchangesDialog(final Activity ownerActivity, final Bundle bundle) {
        super(ownerActivity, UiUtils.isDarkTheme() ? AppResources.StyleIds.AppCompatIconDialogDarkNoneDimming : AppResources.StyleIds.AppCompatIconDialogNoneDimming);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.ownerActivity = ownerActivity;
        setView(getLayoutInflater().inflate(AppResources.LayoutIds.bbo_exchange_dialog, null));
        // Bundle keys must match those written by show.
        bboExchangeKey = bundle != null ? bundle.getString("bbo_exchange_key") : null;
        String valueKey = bundle != null ? bundle.getString("value_key") : null;
        Map<String, String> map = AppLog.isNotEmpty(bboExchangeKey) ? Control.getInstance().getAccountMap(bboExchangeKey) : null;

        // The dialog closes itself straight away if the value key or map data is missing, for
        // example after the account map has emptied since show ran.
        if (AppLog.isNullOrEmpty(valueKey) || map == null || map.isEmpty()) {
            AppLog.logAlert(String.format("BBOExchangesDialog: forcing to close since %s ", AppLog.isNullOrEmpty(bboExchangeKey) ? "no 'bbo_exchange_key' value" : " no BBO data"));
            cancel();
            return;
        }

        StringBuilder buff = new StringBuilder();

        // Matching is by substring: with valueKey "AC" and a map {"A"->"X", "B"->"Y", "C"->"Z"},
        // entries A and C match and the text becomes "X(A), Z(C)", in the map's iteration order.
        for (Map.Entry<String, String> e : map.entrySet()) {
            final String key = e.getKey();
            if (valueKey.contains(key)) {
                if (buff.length() > 0) buff.append(", ");
                buff.append(e.getValue().toString());
                buff.append("(");
                buff.append(key);
                buff.append(")");
            }
        }

        ((TextView) findViewById(AppResources.ViewIds.bbo_exchanges_text)).setText(buff.toString());
        setButton(DialogInterface.BUTTON_POSITIVE, atws.shared.localization.AppResources.getString(AppResources.StringIds.OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });
    }

    /**
     * Overridden to remove the dialog through the activity rather than calling the default cancel.
     */
    @Override
    public void cancel() {
        ownerActivity.removeDialog(BBO_EXCHANGES_ID);
    }

    public static void show(final Activity ownerActivity, String bboExchangeKey, String valueKey) {
        if (ownerActivity == null) {
            AppLog.logAlert("No activity to show BBO Exchanges dialog");
            return;
        }
        Map<String, String> map = Control.getInstance().getAccountMap(bboExchangeKey);
        // Same preconditions the constructor checks, so a dialog is only requested when there is
        // data to list.
        if (AppLog.isNotEmpty(valueKey) && map != null && !map.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("bbo_exchange_key", bboExchangeKey);
            bundle.putString("value_key", valueKey);
            ownerActivity.showDialog(BBO_EXCHANGES_ID, bundle);
        } else {
            Toast.makeText(ownerActivity, unavailableMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the dialog from the bundle that show passed to showDialog.
     */
    public static BboExchangesDialog create(Activity ownerActivity, Bundle args) {
        return new BboExchangesDialog(ownerActivity, args);
    }

}
