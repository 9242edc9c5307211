package atws.shared.activity.optionchain;

import app.control.Control;
import app.control.ContractRecord;
import app.control.MktDataAvailability;
import app.control.RequestSource;
import app.prompt.ContractSpec;
import fields.FieldIds;
import fields.FieldSet;

import java.util.HashSet;
import java.util.Set;

/**
 * Which market data the legs of one side of a chain take in real time: the symbols, sec types,
 * exchanges and contracts enabled for the call side and for the put side. A set with a key
 * belongs to the legs of that key, the strike of its row: it subscribes the records of the
 * contracts of its row and hands their market data to the row's side. The set of the whole
 * chain has none.
 */
public class LegSubscriptionSet implements RequestSource {
    private static final FieldSet FIELDS = new FieldSet(FieldIds.BID, FieldIds.BID_SIZE, FieldIds.ASK, FieldIds.ASK_SIZE, FieldIds.LAST,
            FieldIds.CHANGE, FieldIds.DELTA, FieldIds.GAMMA, FieldIds.THETA, FieldIds.VEGA, FieldIds.TIME_VALUE_PCT, FieldIds.MKT_DATA_AVAILABILITY);
    private final String key;
    private final Set<String> callItems = new HashSet<String>();
    private final Set<String> putItems = new HashSet<String>();
    private OptionChainData row;
    private DataDeliveryResult page;

    public LegSubscriptionSet(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setRow(OptionChainData row, DataDeliveryResult page) {
        this.row = row;
        this.page = page;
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

    /**
     * Takes the market data of the contract (its conidex) into the given side of the row.
     */
    public void subscribe(String contract, boolean call) {
        setContractEnabled(new ContractSpec(contract).getSpecString(), call);
        Control.getInstance().requestMarketData(contract, this, MktDataAvailability.STREAMING);
    }

    /**
     * The market data fields that a row of the chain shows.
     */
    @Override
    public FieldSet getFieldSet() {
        return FIELDS;
    }

    @Override
    public void onEvent(ContractRecord record) {
        if (row != null) {
            boolean call = callItems.contains("CON:" + record.getConidEx());
            for (Integer fieldId : getFieldSet().getFieldIds()) {
                row.update(call, fieldId, record.getFieldValue(fieldId));
            }
            if (page.getUi() != null) {
                page.getUi().onRowsChanged();
            }
        }
    }

    /**
     * Drops the subscriptions of the contracts and what is enabled.
     */
    public void reset() {
        Set<String> items = new HashSet<String>(callItems);
        items.addAll(putItems);
        for (String item : items) {
            ContractRecord record = item.startsWith("CON:") ? Control.getInstance().findContract(item.substring(4)) : null;
            if (record != null) {
                record.removeList(this);
            }
        }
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
