package atws.shared.ui.table;

/**
 * Kinds of the option greek columns.
 */
public final class TextUtils2 {
    /** The option greeks that a column can show. */
    public enum GreekType {
        DELTA, THETA, GAMMA, VEGA
    }

    private TextUtils2() {
    }
}
