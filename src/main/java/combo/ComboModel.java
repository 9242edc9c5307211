package combo;

import app.control.MessageType;
import app.prompt.Side;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The legs picked on an option chain. Outside combo mode a new pick replaces the previous one; in
 * combo mode picks add up, and picking a contract again removes its leg.
 */
public class ComboModel {

    public interface LegSelectionListener {
        void onLegChanged(SelectedLeg leg);

        void onLegCountChanged(int count);

        void onSelectionCleared(int countBeforeClear);
    }

    private final List<SelectedLeg> legs = new ArrayList<SelectedLeg>();
    private final List<LegSelectionListener> listeners = new CopyOnWriteArrayList<LegSelectionListener>();
    private String comboKey;
    private boolean comboMode;

    public boolean isEmpty() {
        return legs.isEmpty();
    }

    public List<SelectedLeg> getLegs() {
        return new ArrayList<SelectedLeg>(legs);
    }

    public String getComboKey() {
        return comboKey;
    }

    public void setComboKey(String comboKey) {
        this.comboKey = comboKey;
    }

    /**
     * Leaving combo mode keeps only the last picked leg.
     */
    public void setComboMode(boolean comboMode) {
        this.comboMode = comboMode;
        if (!comboMode && legs.size() > 1) {
            SelectedLeg last = legs.get(legs.size() - 1);
            MessageType side = last.getContract().getSide();
            clear();
            last.getContract().setSide(side);
            add(last);
        }
    }

    public void addListener(LegSelectionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LegSelectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * The key of a request for the combo of the picked legs: the chain's combo key and, per leg,
     * its contract, right, expiry and side.
     */
    public String getRequestKey() {
        StringBuilder key = new StringBuilder(comboKey != null ? comboKey : "");
        for (SelectedLeg leg : legs) {
            key.append(';').append(leg.getContract().getSymbol());
            key.append(',').append(leg.getRight() != null ? leg.getRight().getName() : "");
            key.append(',').append(leg.getExpiry() != null ? leg.getExpiry() : "");
            key.append(',').append(leg.isBuy() ? 'B' : 'S');
        }
        return key.toString();
    }

    /**
     * Picks the contract on the buy or the sell side. Picking a contract that already is a leg
     * removes that leg instead, and false is returned.
     */
    public boolean addLeg(LegContract contract, Side right, String expiry, boolean comboMode, boolean buy) {
        this.comboMode = comboMode;
        for (SelectedLeg leg : legs) {
            if (leg.getContract() == contract) {
                legs.remove(leg);
                contract.setSide(null);
                notifyChanged(leg);
                return false;
            }
        }
        if (!comboMode) {
            clear();
        }
        contract.setSide(buy ? MessageType.BOOLEAN : MessageType.STRING);
        add(new SelectedLeg(contract, right, expiry));
        return true;
    }

    private void add(SelectedLeg leg) {
        legs.add(leg);
        notifyChanged(leg);
    }

    private void clear() {
        int count = legs.size();
        if (count == 0) {
            return;
        }
        for (SelectedLeg leg : legs) {
            leg.getContract().setSide(null);
        }
        legs.clear();
        for (LegSelectionListener listener : listeners) {
            listener.onSelectionCleared(count);
            listener.onLegCountChanged(0);
        }
    }

    private void notifyChanged(SelectedLeg leg) {
        for (LegSelectionListener listener : listeners) {
            listener.onLegChanged(leg);
            listener.onLegCountChanged(legs.size());
        }
    }
}
