package atws.shared.activity.alert;

import atws.shared.activity.contracts.ContractSelectedParcelable;

/**
 * The subscription behind an alert condition editor: the contract the condition is on, and the
 * price or percent it is set to.
 */
public interface ComboLegView {
    /**
     * @return the condition's contract (conidEx), or null while none is chosen
     */
    String getSymbol();

    /**
     * @return the text that names the condition's contract
     */
    String getContractId();

    void setPercentValue(int percent);

    void startWith(String conidexch, String secType, String underConid);

    void applyResult(ContractSelectedParcelable parcelable);

    void sendMessage(String message);
}
