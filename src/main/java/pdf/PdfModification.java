/*
 * Builds a string key describing a modification from a ModType and up to two numbers. RESET is a
 * shared constant with the key "reset", and isReset compares keys, so an instance built with type
 * RESET also counts as reset.
 */
package pdf;

import app.core.AppLog;

public class PdfModification {

    public static final PdfModification RESET = new PdfModification("reset");

    public static enum ModType {
        BAR,
        VOL, // Volatility change
        SHIFT,
        COMBO, // VOL and SHIFT together
        RESET;
    }

    private String m_key;

    public String getKey() {
        return m_key;
    }

    public boolean isReset() {
        return AppLog.areEqual(m_key, RESET.m_key);
    }

    private PdfModification(final String key) {
        m_key = key;
    }

    /**
     * A failed check only logs and returns, which leaves the key null. Examples: VOL with 0.2
     * gives "vol:0.2", and COMBO with 0.2 and 1.5 gives "vol:0.2|shift:1.5". Only BAR's first
     * value is checked, so BAR with 1.0 and null gives "bar:1.0#null".
     */
    public PdfModification(final Double paramOne, final Double paramTwo, final ModType type) {

        if (type == ModType.COMBO && (paramOne == null || paramTwo == null)) {
            AppLog.logAlert("Missing paramOne and/or paramTwo for pdf mod type:" + type);
            return;
        }

        if (type != ModType.RESET && paramOne == null) {
            AppLog.logAlert("Missing paramOne for pdf mod type:" + type);
            return;
        }

        switch (type) {
            case BAR:
                m_key = "bar:" + paramOne + "#" + paramTwo;
                break;
            case COMBO:
                m_key = "vol:" + paramOne + "|shift:" + paramTwo;
                break;
            case VOL:
                m_key = "vol:" + paramOne;
                break;
            case SHIFT:
                m_key = "shift:" + paramOne;
                break;
            case RESET:
                m_key = "reset";
                break;
            default:
                AppLog.logAlert("Unknown PDF mod Type");
                m_key = null;
                break;
        }
    }
}
