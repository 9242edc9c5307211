/*
 * An order row backed by an alert record, whose text, time and success flag it exposes. The
 * summary passed in must be an AlertRecord or null, since the constructor casts it.
 */
package app.orders2;

import alerts2.AlertRecord;
import app.order.ContractSummary;

public class FlaggedItem extends OrderItem {
    
    final private AlertRecord alert;
    
    public String getLabelText() {
        return this.alert.getText();
    }

    public Long getTimeValue() {
        return this.alert.getTime();
    }

    public FlaggedItem(ContractSummary summary, OrderItem extra) {
        super(summary, extra);
        this.alert = (AlertRecord) summary;
    }

    public AlertRecord getData2() {
        return this.alert;
    }

    /**
     * Returns "!" only when success is true. A null or false success gives an empty string.
     */
    public String getFlagMark() {
        String e = "";
        Boolean success = this.alert.getSuccess();
        if (success != null && success.booleanValue()) {
            e = "!";
        }
        return e;
    }
    

}
