/*
 * Wraps the contracts of a leg details reply, replacing a null list with an empty ObjectList so
 * getContracts and isEmpty never see null.
 */
package combo;

import app.core.ObjectList;

/**
 * The contracts that a leg details reply lists.
 */
public class LegDetailsResult {
    private final ObjectList contracts;

    public LegDetailsResult(ObjectList contracts) {
        this.contracts = contracts != null ? contracts : new ObjectList();
    }

    public ObjectList getContracts() {
        return contracts;
    }

    public boolean isEmpty() {
        return contracts.isEmpty();
    }

    @Override
    public String toString() {
        return contracts.toString();
    }
}
