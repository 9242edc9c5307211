package atws.shared.activity.mta;

import alerts2.AlertInfo;

import app.control.Control;
import app.mta.MtaDefaults;
import data.quote.Quote;

import atws.shared.activity.alert.AlertHelper;

/**
 * Hands an alert updated elsewhere (in order entry) to the trading assistant, which shows it when
 * its screen opens.
 */
public final class MtaAlertHelper {

    private MtaAlertHelper() {
    }

    /**
     * Applies the assistant's defaults to the very first alert of a trade: the traded contract's two items at the
     * contract defaults' bounds, as the assistant adds them for a contract.
     */
    public static void show(AlertInfo alertInfo, Quote contract) {
        MtaDefaults.ContractDefaults conDef = Control.getInstance().getAccountState().getContractDefaults();
        alertInfo.getItems().addAll(MtaAlertState.createAlertItems(contract.getId(), MtaAlertState.alertMessage(contract), conDef.getMin2(), conDef.getMax2()));
        AlertHelper.storeAlert(alertInfo);
    }
}
