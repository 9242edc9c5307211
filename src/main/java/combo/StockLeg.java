package combo;

/**
 * The underlying stock of a chain as a leg.
 */
public class StockLeg extends LegContract {

    public StockLeg(String symbol) {
        super(symbol, true);
    }
}
