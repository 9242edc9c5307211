/*
 * Defines a fixed set of named column identifiers, each stored in a static map under its name so
 * that lookup can turn a column name back into the shared instance. The names fall into PS_ and
 * PD_ prefixed groups. Each constructor call registers its own instance, so the registry must
 * already exist when the constants are built.
 */
package pdf;

import java.util.HashMap;

public class PdfColId {

    /**
     * This must stay above the constants. Static fields initialize in textual order, and the
     * constructor puts each new instance into this map, so it would still be null if declared
     * after them.
     */
    private static final HashMap<String, PdfColId> s_registry = new HashMap<String, PdfColId>();

    public static PdfColId lookup(final String id) {
        // Returns null for an unknown name. Keys are matched exactly, so "PS_PRICE" finds price
        // but "ps_price" finds nothing.
        return s_registry.get(id);
    }

    public static final PdfColId strategy = new PdfColId("PS_STRATEGY");
    public static final PdfColId expectedProfit = new PdfColId("PS_EXPECTED_PROFIT");
    public static final PdfColId sharpeRatio = new PdfColId("PS_SHARPE_RATIO");

    public static final PdfColId price = new PdfColId("PS_PRICE");

    public static final PdfColId probProfit = new PdfColId("PS_PROBPROFIT");
    public static final PdfColId maximumReturn = new PdfColId("PS_MAXIMUM_RETURN");
    public static final PdfColId maximumPctReturn = new PdfColId("PS_MAXIMUM_PCT_RETURN");

    public static final PdfColId probMaxProfit = new PdfColId("PS_PROBMAXPROFIT");
    public static final PdfColId maximumLoss = new PdfColId("PS_MAXIMUM_LOSS");
    public static final PdfColId maximumPctLoss = new PdfColId("PS_MAXIMUM_PCT_LOSS");

    public static final PdfColId probMaxLoss = new PdfColId("PS_PROBMAXLOSS");
    public static final PdfColId marginImpact = new PdfColId("PS_MARGIN_IMPACT");
    public static final PdfColId delta = new PdfColId("PS_DELTA");
    public static final PdfColId returnRisk = new PdfColId("PS_RETURN_RISK");
    public static final PdfColId breakEven = new PdfColId("PS_BREAK_EVEN");

    public static final PdfColId action = new PdfColId("PD_ACTION");
    public static final PdfColId ratio = new PdfColId("PD_RATIO");
    public static final PdfColId expiry = new PdfColId("PD_EXPIRY");
    public static final PdfColId strike = new PdfColId("PD_STRIKE");
    public static final PdfColId type = new PdfColId("PD_TYPE");
    public static final PdfColId positionDelta = new PdfColId("PD_DELTA");

    public static final PdfColId bidAsk = new PdfColId("PD_BID_ASK");
    public static final PdfColId size = new PdfColId("PD_SIZE");

    public static final PdfColId dataIndicator = new PdfColId("PD_DATA_INDICATOR");

    private final String columnName;

    /**
     * Private, so the constants declared here are the only instances. A repeated name would
     * replace the earlier entry in the registry.
     */
    private PdfColId(final String name) {
        columnName = name;
        s_registry.put(name, this);
    }

    public String getName() {
        return columnName;
    }

    @Override
    public String toString() {
        return "PdfColId:" + columnName;
    }

}
