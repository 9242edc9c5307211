/*
 * Lists the option-chain filter choices, each with a stored key, a value, a display label and a
 * hint. The choices are grouped under STRIKES, TIME_PERIOD and TRADING_CLASS, the same names
 * ChainSettings uses as map keys. findFilter turns a group name and stored key back into the
 * constant. Labels and hints are read from resources once, when the enum class is initialized.
 */
package atws.shared.persistent;

import app.core.AppLog;
import atws.shared.localization.AppResources.StringIds;

import java.util.HashMap;
import java.util.Map;

import static atws.shared.localization.AppResources.getString;

public enum OptionChainFilter {
    STRIKES_4("4", getString(StringIds.STRIKES_4)),
    STRIKES_8("8", getString(StringIds.STRIKES_8)),
    STRIKES_12("12", getString(StringIds.STRIKES_12)),
    STRIKES_20("20", getString(StringIds.STRIKES_20)),
    /**
     * The four-argument constants get a hint separate from their label; for STRIKES_ALL the value
     * is null while the key is All.
     */
    STRIKES_ALL("All", /*value*/ null, getString(StringIds.ALL), getString(StringIds.STRIKES_ALL)),

    MONTH_1("1M", getString(StringIds.MONTH_1)),
    MONTHS_3("3M", getString(StringIds.MONTHS_3)),
    MONTHS_6("6M", getString(StringIds.MONTHS_6)),
    YEAR_1("1Y", getString(StringIds.YEAR_1)),
    YEARS_2("2Y", getString(StringIds.YEARS_2)),
    MAX("MAX", "MAX", getString(StringIds.MAX), getString(StringIds.TIME_PERIOD_MAX)),
    
    ALL_CLASSES("All Classes", "All Classes", getString(StringIds.ALL_CLASSES), getString(StringIds.ALL_TRADING_CLASSES)),
    HIDE_WEEKLIES("Hide Weeklies", getString(StringIds.HIDE_WEEKLIES));

    private static Map<String, OptionChainFilter[]> FILTER_GROUPS = new HashMap<String, OptionChainFilter[]>();
    static {
        FILTER_GROUPS.put("STRIKES", new OptionChainFilter[]{STRIKES_4, STRIKES_8, STRIKES_12, STRIKES_20, STRIKES_ALL});
        FILTER_GROUPS.put("TIME_PERIOD", new OptionChainFilter[]{MONTH_1, MONTHS_3, MONTHS_6, YEAR_1, YEARS_2, MAX});
        FILTER_GROUPS.put("TRADING_CLASS", new OptionChainFilter[]{ALL_CLASSES, HIDE_WEEKLIES});
    }

    private String key;
    private String label;
    private String hint;
    private String value;

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getHint() {
        return hint;
    }

    public String getValue() {
        return value;
    }

    /**
     * Reuses key as value and label as hint.
     */
    OptionChainFilter(String key, String label) {
        this(key, key, label, label);
    }

    OptionChainFilter(String key, String value, String label, String hint) {
        this.key = key;
        this.label = label;
        this.hint = hint;
        this.value = value;
    }

    /**
     * Returns null for an unknown group or for a key not in that group: (TIME_PERIOD, 3M) gives
     * MONTHS_3, but (STRIKES, 3M) gives null. Keys are compared exactly and null-safely.
     */
    public static OptionChainFilter findFilter(String group, String key) {
        OptionChainFilter[] filters = FILTER_GROUPS.get(group);
        if(filters != null) {
            for(OptionChainFilter filter : filters) {
                if(AppLog.equalsNullSafe(filter.key, key)) {
                    return filter;
                }
            }
        }

        return null;
    }
}
