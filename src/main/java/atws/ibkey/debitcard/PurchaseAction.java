/*
 * Uses the shared card operations unchanged with the base listener type, registered under its own
 * model tag CP.
 */
package atws.ibkey.debitcard;

import com.ib.ibkey.model.ModelProvider;

/**
 * Purchase actions
 */
public class PurchaseAction extends DebitCardActionBase {

    @Override
    protected String getModelName() {
        return purchaseTag;
    }

    public static final String purchaseTag = registerId("CP");

    public PurchaseAction(ModelProvider provider, String name) {
        super(provider, name);
    }
}
