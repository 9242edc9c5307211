/*
 * Small set of named chart kinds that register themselves by name in a static table as they are
 * built, so fromName can resolve a name back to its constant. VALUES and ALL are separate lists:
 * VALUES holds LINE, BAR and CANDLE, and isKnownName checks against ALL, which holds BAR, CANDLE
 * and ZBAR.
 */
package chart;

import app.core.AppLog;
import text.TextTemplates;

import java.util.Hashtable;

public class ChartType {

    /**
     * Must be declared before the constants, because each constructor writes into it during static
     * initialisation.
     */
    private static final Hashtable BY_NAME = new Hashtable();

    public static final ChartType LINE = new ChartType("LINE",
            TextTemplates.getText(TextTemplates.LINE_TEXT_ID));
    public static final ChartType BAR = new ChartType("BAR",
            TextTemplates.getText(TextTemplates.BAR_TEXT_ID));
    public static final ChartType CANDLE = new ChartType("CANDLE",
            TextTemplates.getText(TextTemplates.CANDLE_TEXT_ID));
    public static final ChartType ZBAR = new ChartType("ZBAR", "");

    public static ChartType[] VALUES = { LINE, BAR, CANDLE };

    private static ChartType[] ALL = { BAR, CANDLE, ZBAR };

    private final String label;
    private final String name;

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    private ChartType(String name, String label) {
        this.label = label;
        this.name = name;
        BY_NAME.put(name, this);
    }

    /**
     * Returns null for an empty name, as AppLog.isEmpty judges it, and for any name that was never
     * registered.
     */
    public static ChartType fromName(String name) {
        return AppLog.isEmpty(name) ? null : (ChartType) BY_NAME.get(name);
    }

    public static boolean isKnownType(ChartType chartType) {
        return isKnownName(chartType.getName());
    }

    /**
     * Only names in ALL count, so "LINE" returns false here even though fromName resolves it.
     */
    public static boolean isKnownName(String name) {
        boolean isKnown = false;
        ChartType[] types = ALL;
        for (int i = 0; i < types.length; i++) {
            ChartType chartType = types[i];
            if (chartType.getName().equals(name)) {
                isKnown = true;
                break;
            }
        }
        return isKnown;
    }

    public String toString() {
        return "ChartType[" + name + "]";
    }
}
