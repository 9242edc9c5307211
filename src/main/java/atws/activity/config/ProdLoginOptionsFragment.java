/*
 * Production login options screen: it loads the login_options_prod preferences, titles BUILD_ID
 * with the formatted version string, and checks edits to the FARM connection string against a
 * pattern, rejecting bad input with a toast.
 */
package atws.activity.config;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.widget.Toast;

import app.core.AppLog;

import atws.app.R;
import atws.shared.localization.AppResources;

import java.util.regex.Pattern;

public class ProdLoginOptionsFragment extends BasePreferenceFragment {

    private static Pattern farmPattern = Pattern.compile("^[a-zA-Z0-9-]+(@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-.]+)*(\\:[0-9]{1,5})?)?$");

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.login_options_prod);

        preferenceTitle("BUILD_ID", AppResources.getFormattedString(R.string.IB_VERSION, "${companyName}"));

        final Preference text = findPreference("FARM");
        if (text != null) {
            text.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final String enteredText = (String) newValue;
                    // Validation runs only when AppLog.isNotEmpty accepts the text; otherwise the
                    // change is accepted. Text that does not match shows a toast, and returning
                    // false keeps the old value.
                    if (AppLog.isNotEmpty(enteredText)) {
                        if (!farmPattern.matcher(enteredText).matches()) {
                            Toast.makeText(getContext(), "Wrong connection string", Toast.LENGTH_LONG).show();
                            return false;
                        }
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Returns null for every id.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // this fragment provides no dialogs
        return null;
    }
}
