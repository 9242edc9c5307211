package combo;

import app.control.MessageType;

/**
 * One contract of the chain that can become a leg: the option of a strike and right, or the
 * underlying stock. The side is the one picked for it: buy (BOOLEAN), sell (STRING), or null when
 * it is not picked.
 */
public class LegContract {
    private final String symbol;
    private final boolean stock;
    private MessageType side;

    public LegContract(String symbol, boolean stock) {
        this.symbol = symbol;
        this.stock = stock;
    }

    public String getSymbol() {
        return symbol;
    }

    public boolean isStock() {
        return stock;
    }

    public MessageType getSide() {
        return side;
    }

    public void setSide(MessageType side) {
        this.side = side;
    }

    @Override
    public String toString() {
        return "LegContract[" + symbol + (side != null ? ", " + side.getCode() : "") + "]";
    }
}
