package atws.shared.activity.alert;

import alerts2.AlertInfo;

import app.core.AppLog;
import app.mta.MtaDefaults;

/**
 * Keeps the alert last read or saved, for the screens that open later, and tells whether an
 * alert is to be shown.
 */
public final class AlertHelper {

    private static AlertInfo s_storedAlert;

    private AlertHelper() {
    }

    public static void storeAlert(AlertInfo alert) {
        s_storedAlert = alert;
    }

    public static AlertInfo getStoredAlert() {
        return s_storedAlert;
    }

    /**
     * A hidden alert is suppressed, and so is any alert when the defaults enable no group.
     */
    public static boolean isSuppressed(MtaDefaults config, AlertInfo alert) {
        if (alert == null || alert.isHidden() || config == null) {
            return true;
        }
        return !(config.getPriceDefaults().isEnabled() || config.getValueDefaults().isEnabled() || config.getVolumeDefaults().isEnabled()
                || config.getContractDefaults().isEnabled() || config.getStateDefaults().isEnabled());
    }

    /**
     * Alerts with no symbol apply to every contract; others need a symbol of the form
     * "conid@exchange".
     */
    public static boolean isTypeSupported(String symbol) {
        return AppLog.isBlank(symbol) || symbol.indexOf('@') > 0;
    }
}
