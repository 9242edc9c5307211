/*
 * Handles changes to the FX precision checkbox by sending capability "fxp" to the server and
 * keeping the precise-orders checkbox in step. Turning precision off disables that row and, if it
 * was checked, unchecks it and adds "pfxo" false to the same request. After the reply, both
 * checkboxes are made to agree with ApplicationSettings. ConfigLogic.setupShowFxPrecision creates
 * one of these per precision checkbox.
 */
package atws.activity.config;

import app.order.QuoteCache;

import bulletins.CapabilitiesChange;
import bulletins.SessionParams;

import android.app.Activity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;

import atws.shared.activity.config.CapabilityRequest;
import atws.shared.persistent.ApplicationSettings;

/**
* Listener handling FxPrecision settings change.
*/
class FxPrecisionListener implements Preference.OnPreferenceChangeListener {
    final ConfigLogic configLogic;
    final CheckBoxPreference fxPrecisionPreference;
    /**
     * Looked up once in the constructor through the ConfigLogic's host, not on each change.
     */
    CheckBoxPreference fxPreciseOrdersPreference;

    FxPrecisionListener(ConfigLogic setupFxPrecision, CheckBoxPreference fxprCb) {
        configLogic = setupFxPrecision;
        fxPrecisionPreference = fxprCb;
        fxPreciseOrdersPreference = (CheckBoxPreference) configLogic.host.findPreference("ALLOW_FX_PRECISE_ORDERS");
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        final Boolean value = (Boolean) newValue;
        final SessionParams params = new SessionParams();
        params.putBoolean("fxp", value);

        if (value) { // fx precise orders are only available while fx precision is enabled
            fxPreciseOrdersPreference.setEnabled(true);
            fxPreciseOrdersPreference.setSelectable(true);
        } else {
            fxPreciseOrdersPreference.setEnabled(false);
            fxPreciseOrdersPreference.setSelectable(false);
            // Turning precision off while precise orders are checked sends "pfxo" false in the
            // same request, unchecks the box and clears cached order rules.
            if (fxPreciseOrdersPreference.isChecked()) {
                params.putBoolean("pfxo", false);
                fxPreciseOrdersPreference.setChecked(false);
                QuoteCache.clearOrderRules();
            }
        }

        CapabilitiesChange.send(params, new CapabilityRequest(params, "setupFxPrecision") {
            @Override
            protected Activity getActivity() {
                return configLogic.host.getActivity();
            }

            @Override
            protected void onComplete() {
                // After the reply the precision checkbox follows ApplicationSettings. If the
                // settings still allow precise orders, that row is re-enabled and checked, and
                // order rules are cleared again.
                if (fxPrecisionPreference.isChecked() != ApplicationSettings.instance.isShowFxPrecision()) {
                    fxPrecisionPreference.setChecked(ApplicationSettings.instance.isShowFxPrecision());
                }

                if (ApplicationSettings.instance.isAllowFxPreciseOrders()) {
                    fxPreciseOrdersPreference.setSelectable(true);
                    fxPreciseOrdersPreference.setEnabled(true);
                    fxPreciseOrdersPreference.setChecked(true);
                    QuoteCache.clearOrderRules();
                }
            }
        });
        // Returning true lets the precision checkbox show the new value at once, before the reply.
        return true;
    }
}
