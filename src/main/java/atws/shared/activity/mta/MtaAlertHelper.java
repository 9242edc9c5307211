package atws.shared.activity.mta;

import alerts2.AlertInfo;

import atws.shared.activity.alert.AlertHelper;

/**
 * Hands an alert updated elsewhere (in order entry) to the trading assistant, which shows it when
 * its screen opens.
 */
public final class MtaAlertHelper {

    private MtaAlertHelper() {
    }

    public static void show(AlertInfo alertInfo) {
        AlertHelper.storeAlert(alertInfo);
    }
}
