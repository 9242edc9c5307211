package app.prompt;

/**
 * How a contract search is run: what the query text matches (Mode) and how wide it looks (Scope).
 */
public class SearchType {
    public enum Mode {
        SYMBOL,
        NAME
    }

    public enum Scope {
        SYMBOL,
        SYMBOL_AND_COMPANY
    }
}
