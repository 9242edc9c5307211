/*
 * Holds a ticker symbol normalized to trimmed upper case, or null when the input has no text.
 * Equality compares the normalized values.
 */
package app.orders2;

import app.core.AppLog;

public class Symbol {
    
    protected String value;
    
    /**
     * Valid only when the reference is non-null and its value has text.
     */
    public static boolean isValid(Symbol ref) {
        return ref != null && AppLog.hasText(ref.value);
    }

    public String getValue() {
        return this.value;
    }

    public Symbol(String symbol) {
        this.value = AppLog.hasText(symbol) ? symbol.trim().toUpperCase() : null;
    }

    public boolean equals(Object obj) {
        boolean equal;
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Symbol)) {
            return false;
        }
        if (AppLog.areEqual(this.value, ((Symbol) obj).value)) {
            equal = true;
        } else {
            equal = false;
        }
        return equal;
    }

    /**
     * A null value hashes as the empty string, so all symbols without text share one hash.
     */
    public int hashCode() {
        return AppLog.nullToEmpty(this.value).hashCode();
    }
    
}
