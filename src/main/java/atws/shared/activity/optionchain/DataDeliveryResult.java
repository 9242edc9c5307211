package atws.shared.activity.optionchain;

import app.core.ExpiryData;
import app.core.ObjectList;
import app.core.StringUtils;

import combo.LegContract;
import combo.StockLeg;

import java.util.ArrayList;
import java.util.List;

/**
 * One expiry of an option chain: its strikes on the call and the put side, the contracts that
 * the leg details replies bring for each side, and the real-time subscription sets of its legs.
 */
public class DataDeliveryResult {
    private static final String STRIKE_SEPARATOR = "\u001e";

    private final String expiry;
    private String comboKey;
    private ExpiryData callStrikes = new ExpiryData();
    private ExpiryData putStrikes = new ExpiryData();
    private String atmStrike;
    private final String underlying;
    private ObjectList callContracts = new ObjectList();
    private ObjectList putContracts = new ObjectList();
    private final List<LegSubscriptionSet> legs = new ArrayList<LegSubscriptionSet>();
    private List<OptionChainData> rows;
    private OptionChainAdapterBase ui;

    public DataDeliveryResult(String expiry, String underlying) {
        this.expiry = expiry;
        this.underlying = underlying;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getUnderlying() {
        return underlying;
    }

    public List<LegSubscriptionSet> getLegs() {
        return legs;
    }

    public String getAtmStrike() {
        return atmStrike;
    }

    /**
     * The adapter of the page that shows this expiry, once the page is built.
     */
    public OptionChainAdapterBase getUi() {
        return ui;
    }

    public void setUi(OptionChainAdapterBase ui) {
        this.ui = ui;
    }

    /**
     * True once the strikes have arrived: the page then only has to show them; until then the
     * strikes have to be requested.
     */
    public boolean needsUi() {
        return !legs.isEmpty();
    }

    /**
     * Takes the strikes reply: the strike lists are split on the record separator, and each strike
     * gets the subscription set of its legs, keyed by the strike.
     */
    public void applyStrikes(String comboKey, String callStrikes, String putStrikes, String atmStrike) {
        this.comboKey = comboKey;
        this.callStrikes = callStrikes != null ? StringUtils.split(callStrikes, STRIKE_SEPARATOR) : new ExpiryData();
        this.putStrikes = putStrikes != null ? StringUtils.split(putStrikes, STRIKE_SEPARATOR) : new ExpiryData();
        this.atmStrike = atmStrike;
        legs.clear();
        rows = null;
        addLegs(this.callStrikes);
        addLegs(this.putStrikes);
        // The page shows the new rows and subscribes their market data.
        if (ui != null) {
            ui.resubscribe();
        }
    }

    private void addLegs(ExpiryData strikes) {
        for (String strike : strikes) {
            boolean known = false;
            for (LegSubscriptionSet leg : legs) {
                known |= strike.equals(leg.getKey());
            }
            if (!known) {
                legs.add(new LegSubscriptionSet(strike));
            }
        }
    }

    /**
     * One row per strike, in the order of the call strikes and then the put strikes that have no
     * call; each row has the call and the put contract of its strike as legs.
     */
    public List<OptionChainData> getRows() {
        if (rows == null) {
            rows = new ArrayList<OptionChainData>();
            for (LegSubscriptionSet leg : legs) {
                String strike = leg.getKey();
                OptionChainData row = new OptionChainData(strike, new LegContract(strike, false), new LegContract(strike, false));
                leg.setRow(row, this);
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * The contracts of one side, as a leg details reply lists them: one for each strike asked for,
     * in the order of the rows. Each row takes the contract as its leg on that side, and its market data.
     */
    public void applyLeg(boolean call, ObjectList contracts) {
        if (call) {
            callContracts = contracts;
        } else {
            putContracts = contracts;
        }
        getRows();
        for (int i = 0; i < contracts.size() && i < legs.size(); i++) {
            rows.get(i).setLeg(call, (LegContract) contracts.get(i));
            legs.get(i).subscribe(((LegContract) contracts.get(i)).getSymbol(), call);
        }
    }

    /**
     * Lets the stock leg take real-time data on the given side of the chain.
     */
    public static void attachLegs(LegSubscriptionSet legSet, StockLeg stockLeg, boolean call) {
        legSet.setSymbolEnabled(stockLeg.getSymbol(), call);
        legSet.setContractEnabled(stockLeg.getSymbol(), call);
    }

    @Override
    public String toString() {
        return "DataDeliveryResult[expiry=" + expiry + ", comboKey=" + comboKey + ", atm=" + atmStrike
                + ", calls=" + callStrikes.size() + ", puts=" + putStrikes.size() + "]";
    }
}
