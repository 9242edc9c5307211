package atws.shared.activity.mta;

import android.app.Dialog;

import alerts2.AlertInfo;
import app.control.Control;
import app.mta.MtaDefaults;
import atws.shared.activity.contracts.ContractSelectedParcelable;

/**
 * The trading assistant's subscription as the presenter and the screen use it: the alert being
 * edited, its flags, the contract chosen for it and its saving.
 */
public interface MtaSubscription {
    AlertInfo getAlertInfo();

    Boolean getFlag(int flag);

    void setFlag(int flag, Boolean value);

    void buildAlertMessage(ContractSelectedParcelable contract);

    void saveAlert(boolean validateOnly, Runnable callback);

    void showFutureRoll();

    Dialog createFutureRollDialog();

    /**
     * The trading assistant's defaults, as the server sent them for the account.
     */
    default MtaDefaults getMtaConfig() {
        return Control.getInstance().getAccountState();
    }
}
