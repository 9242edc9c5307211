package atws.shared.activity.optionchain;

import java.util.HashSet;
import java.util.Set;

/**
 * Which market data the legs of one side of a chain take in real time: the symbols, sec types,
 * exchanges and contracts enabled for the call side and for the put side. A set with a key
 * belongs to the legs of that key; the set of the whole chain has none.
 */
public class LegSubscriptionSet {
    private final String key;
    private final Set<String> callItems = new HashSet<String>();
    private final Set<String> putItems = new HashSet<String>();

    public LegSubscriptionSet(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setSymbolEnabled(String symbol, boolean call) {
        enable("SYM:" + symbol, call);
    }

    public void setSecTypeEnabled(String secType, boolean call) {
        enable("SEC:" + secType, call);
    }

    public void setExchangeEnabled(String exchange, boolean call) {
        enable("EXCH:" + exchange, call);
    }

    public void setContractEnabled(String contract, boolean call) {
        enable("CON:" + contract, call);
    }

    public void reset() {
        callItems.clear();
        putItems.clear();
    }

    private void enable(String item, boolean call) {
        if (item != null) {
            items(call).add(item);
        }
    }

    private Set<String> items(boolean call) {
        return call ? callItems : putItems;
    }
}
