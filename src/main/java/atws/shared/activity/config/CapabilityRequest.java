/*
 * Handles the reply to a capability-configuration request and applies it to ApplicationSettings. A
 * reply is wrapped in a CapabilitiesChange and an error becomes null, and both take the same
 * dispatch path. That path applies FX precision, precise FX orders and position-value currency,
 * each only when the owner SessionParams carries that key. Subclasses supply the Activity used to
 * reach the UI thread and the onComplete callback that follows the applied changes.
 */
package atws.shared.activity.config;

import android.app.Activity;

import app.core.AppLog;

import atws.shared.R;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;

import bulletins.CapabilitiesChange;
import bulletins.SessionParams;

import handlers.MessageHandler;
import handlers.Typed;

import messages.MessageProxy;

public abstract class CapabilityRequest extends MessageHandler implements Typed {
    private final SessionParams owner;
    private final String requestName;
    private final boolean showErrors;

    /**
     * Uses an empty request name and shows errors to the user.
     */
    public CapabilityRequest(SessionParams owner) {
        this(owner, "");
    }

    public CapabilityRequest(SessionParams owner, String requestName) {
        this(owner, requestName, true);
    }

    @Override
    public String getType() {
        return "changeable.capability.config";
    }

    public CapabilityRequest(SessionParams owner, String requestName, boolean showErrors) {
        this.owner = owner;
        this.requestName = requestName;
        this.showErrors = showErrors;
    }

    @Override
    protected void handleMessage(MessageProxy message) {
        // Success and failure both go through dispatchCapabilities so onComplete runs in both
        // cases.
        dispatchCapabilities(new CapabilitiesChange(message));
    }

    @Override
    protected void showMessage(String errorMsg) {
        AppLog.logAlert("Failed to request '" + requestName + "': " + (AppLog.isNotEmpty((CharSequence) errorMsg) ? errorMsg : " No details"));
        // The user is told only when showErrors is set, and the generic DATA_PROCESSING_FAILURE
        // text stands in for an empty error message.
        if (showErrors) {
            Providers.handleCommand(!AppLog.isNotEmpty((CharSequence) errorMsg) ? AppResources.getString(R.string.DATA_PROCESSING_FAILURE) : errorMsg);
        }
        // With null, applyFxp and applyPfxo toggle their settings and applyIpv leaves its setting
        // unchanged, while onComplete still runs when an activity exists.
        dispatchCapabilities((CapabilitiesChange) null);
    }

    /**
     * With no activity the changes are applied on the current thread and onComplete is skipped.
     */
    private void dispatchCapabilities(final CapabilitiesChange capabilities) {
        Activity activity = getActivity();
        if (activity == null) {
            applyChanges(capabilities);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                applyChanges(capabilities);
                onComplete();
            }
        });
    }

    /**
     * Frozen, fxp, pfxo and ipv are handled in this fixed order, and each step checks its own key
     * on the owner, so an owner carrying only fxp changes only the FX precision setting.
     */
    private void applyChanges(CapabilitiesChange capabilities) {
        checkFrozen(capabilities);
        applyFxp(capabilities);
        applyPfxo(capabilities);
        applyIpv(capabilities);
    }

    private void checkFrozen(CapabilitiesChange capabilities) {
        if (!owner.hasFrozen()) {
            return;
        }
    }

    private void applyFxp(CapabilitiesChange capabilities) {
        if (!owner.hasFxp()) {
            return;
        }
        // A server value is copied into the setting and all activities refresh; with no reply, or
        // no fxp in it, the current setting is flipped, e.g. true becomes false, and nothing is
        // refreshed.
        if (capabilities != null && capabilities.getCapabilities().hasFxp()) {
            ApplicationSettings.instance.setShowFxPrecision(capabilities.getCapabilities().getBooleanOrFalse("fxp"));
            Providers.getActivityProvider().refreshAll();
        } else {
            ApplicationSettings.instance.setShowFxPrecision(!ApplicationSettings.instance.isShowFxPrecision());
        }
    }

    private void applyPfxo(CapabilitiesChange capabilities) {
        if (!owner.hasPfxo()) {
            return;
        }
        if ( capabilities != null && capabilities.getCapabilities().hasPfxo()) {
            ApplicationSettings.instance.setAllowFxPreciseOrders(capabilities.getCapabilities().getBooleanOrFalse("pfxo"));
        } else {
            ApplicationSettings.instance.setAllowFxPreciseOrders(!ApplicationSettings.instance.isAllowFxPreciseOrders());
        }
    }

    private void applyIpv(CapabilitiesChange capabilities) {
        if (!owner.hasIpv()) {
            return;
        }
        if (capabilities != null && capabilities.getCapabilities().hasIpv()) {
            // Only the value "b" selects base currency, and any other string clears it; a missing
            // reply leaves the setting as it was.
            boolean showInBaseCurrency = "b".equals(capabilities.getCapabilities().getString("ipv"));
            ApplicationSettings.instance.setShowPositionValueInBaseCurrency(showInBaseCurrency);
        }
    }

    abstract protected Activity getActivity();

    abstract protected void onComplete();
}
