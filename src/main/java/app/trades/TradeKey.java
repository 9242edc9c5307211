/*
 * A trade filter key made of a kind code, a name held by Symbol as value, and an upper-cased
 * symbol. The factories fill in at most one of the two strings. equals and hashCode compare all
 * three parts, so keys can serve as map keys.
 */
package app.trades;

import app.orders2.Symbol;
import app.core.AppLog;

public class TradeKey extends Symbol
{
    protected int kind;
    protected String symbol;

    public int getKind() { return kind; }

    public String getSymbol() { return symbol; }

    public static TradeKey createEmpty() { return new TradeKey(); }

    public static TradeKey ofKind(int k) { return new TradeKey(k, null, null); }

    /**
     * Symbol keys and name keys both get kind 127. A symbol is trimmed and upper-cased, so " ibm "
     * becomes "IBM", while a name is only trimmed.
     */
    public static TradeKey ofSymbol(String s) { return new TradeKey(127, null, AppLog.orEmpty(s).trim().toUpperCase()); }

    public static TradeKey ofName(String s) { return new TradeKey(127, AppLog.orEmpty(s).trim(), null); }

    /**
     * && binds tighter than ||. A non-null key counts as empty only when both strings are empty
     * and kind is positive, so ofKind(0) is not empty.
     */
    public static boolean isEmpty(TradeKey f) { return f == null || AppLog.isEmpty(f.symbol) && AppLog.isEmpty(f.value) && f.kind > 0; }

    /**
     * True for a trade key that filters by a symbol.
     */
    public static boolean hasValidSymbol(Symbol key) { return key instanceof TradeKey && AppLog.isNotEmpty(((TradeKey) key).symbol); }

    /**
     * The symbol when the key has one, else the name.
     */
    public String getLabel() { return AppLog.isNotEmpty(symbol) ? symbol : getValue(); }

    private TradeKey() { this(1, null, null); }

    private TradeKey(int k, String s, String sym)
    {
        // The name is stored in the superclass; equals, hashCode and getLabel read it back through
        // value or getValue.
        super(s);
        kind = k;
        symbol = sym;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this) {
            return true;
        } else if (!(o instanceof TradeKey)) {
            return false;
        } else {
            TradeKey f = (TradeKey) o;
            return kind == f.kind && AppLog.areEqual(value, f.value)
                    && AppLog.areEqual(symbol, f.symbol);
        }
    }

    @Override
    public int hashCode()
    {
        // It uses the same three parts as equals, with nulls mapped through orEmpty. A kind-1 key
        // and a kind-127 key with the same strings differ by 126*37 in their hash.
        return kind * 37 + AppLog.orEmpty(value).hashCode() * 17 + AppLog.orEmpty(symbol).hashCode() * 7;
    }

}
