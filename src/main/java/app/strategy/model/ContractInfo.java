package app.strategy.model;

/**
 * One contract of a strategy group: its conid, the descriptions of its two sides, whether it is a
 * regular contract and the strategy name.
 */
public class ContractInfo
{
    private final String conid;

    private final String rightDescription;

    private final String leftDescription;

    private final boolean regular;

    private final String strategy;

    public ContractInfo(final String conid, final String rightDescription, final String leftDescription, final boolean regular, final String strategy) {
        this.conid = conid;
        this.rightDescription = rightDescription;
        this.leftDescription = leftDescription;
        this.regular = regular;
        this.strategy = strategy;
    }

    /**
     * The conid serves as the symbol the spread screen subscribes to.
     */
    public String getSymbol() {
        return conid;
    }

    public String getRightDescription() {
        return rightDescription;
    }

    public String getLeftDescription() {
        return leftDescription;
    }

    public boolean isRegular() {
        return regular;
    }

    /**
     * The regular contracts, which the spread screen lists at once (the others under its expander).
     */
    public boolean isSpecial() {
        return regular;
    }

    /**
     * The strategy name, shown as the contract's title when present.
     */
    public String getTradingClass() {
        return strategy;
    }
}
