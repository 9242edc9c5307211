/*
 * Holds one leg chosen for a combo: its contract, Side right and expiry string, fixed by the
 * constructor and only read afterwards.
 */
package combo;

import app.control.MessageType;
import app.prompt.Side;

/**
 * A leg picked for the combo: the contract, its right and its expiry.
 */
public class SelectedLeg {
    private final LegContract contract;
    private final Side right;
    private final String expiry;

    public SelectedLeg(LegContract contract, Side right, String expiry) {
        this.contract = contract;
        this.right = right;
        this.expiry = expiry;
    }

    public LegContract getContract() {
        return contract;
    }

    public Side getRight() {
        return right;
    }

    public String getExpiry() {
        return expiry;
    }

    /**
     * True only when the contract's side is MessageType.BOOLEAN; a null contract throws
     * NullPointerException.
     */
    public boolean isBuy() {
        return contract.getSide() == MessageType.BOOLEAN;
    }
}
