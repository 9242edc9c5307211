/*
 * A fixed set of time-in-force values keyed by api name, each with a display label and a supported
 * flag. parse maps text to one of them, falling back to DAY or, when asked, to a new unlisted
 * instance. Equality and hashCode both use the api name only.
 */
package app.order;

import app.core.AppLog;
import text.TextTemplates;

/**
 * Token wrapper for 'time in force' enumerables; combines 'api-name' and 'display-name'.
 */
public class TimeInForce {
    /**
     * The only listed value built as unsupported; its api name and label are a single space.
     */
    public static final TimeInForce BLANK = new TimeInForce(" ", " ", false);
    public static final TimeInForce DAY = new TimeInForce("DAY", TextTemplates.getString(TextTemplates.TIME_IN_FORCE_DAY));
    public static final TimeInForce GTC = new TimeInForce("GTC", TextTemplates.getString(TextTemplates.TIME_IN_FORCE_GOOD_TIL_CANCELLED));
    public static final TimeInForce GTD = new TimeInForce("GTD", TextTemplates.getString(TextTemplates.TIME_IN_FORCE_GOOD_TIL_DATE));
    public static final TimeInForce OPG = new TimeInForce("OPG", TextTemplates.getString(TextTemplates.TIME_IN_FORCE_AT_THE_OPENING));
    public static final TimeInForce ORTH = new TimeInForce("ORTH", "ORTH");
    public static final TimeInForce USE_ALGO = new TimeInForce("USE_ALGO", "USE_ALGO");
    /**
     * These are private, so they can be reached only through parse.
     */
    private static final TimeInForce IOC = new TimeInForce("IOC", TextTemplates.getString(TextTemplates.TIME_IN_FORCE_IMMEDIATE_OR_CANCEL));
    private static final TimeInForce DTC = new TimeInForce("DTC", TextTemplates.getString(TextTemplates.TIME_IN_FORCE_ON_THE_CLOSE));
    private static final TimeInForce GTX = new TimeInForce("GTX", TextTemplates.getString(TextTemplates.TIME_IN_FORCE_GOOD_TIL_CROSSING));
    private static final TimeInForce FOK = new TimeInForce("FOK", TextTemplates.getString(TextTemplates.TIME_IN_FORCE_FILL_OR_KILL));
    private static final TimeInForce AUC = new TimeInForce("AUC", TextTemplates.getString(TextTemplates.TIME_IN_FORCE_AUCTION));
    /**
     * The lookup order for parse; placed after the constants because static fields initialize in
     * text order.
     */
    private static final TimeInForce ALL_VALUES[] = {DAY, GTC, GTD, OPG, IOC, DTC, GTX, FOK, AUC, BLANK, ORTH, USE_ALGO};
    public static final TimeInForce DEFAULTS[] = {DAY, GTC};

    private final String apiName;
    private final String displayName;
    private final boolean supported;

    public String getDisplayName() {
        return displayName;
    }

    public String getApiName() {
        return apiName;
    }

    private TimeInForce(String apiName, String displayName) {
        this(apiName, displayName, true);
    }

    private TimeInForce(String apiName, String displayName, boolean supported) {
        this.apiName = apiName;
        this.displayName = displayName;
        this.supported = supported;
    }

    /**
     * Parse incoming Api name to TIF.
     *
     * @param apiName        to be parsed.
     * @param permitUnlisted allow unlisted types with apiName as label.
     * @return <code>DAY</code> or mapping if found.
     */
    public static TimeInForce parse(String apiName, boolean permitUnlisted) {
        // Matches an exact api name or a display label, ignoring case: "GTC" gives GTC, and "orth"
        // gives ORTH through its label.
        TimeInForce result = DAY;
        boolean found = false;
        for (TimeInForce tif : ALL_VALUES) {
            // A null apiName matches nothing here, so it ends as DAY or, when permitted, as an
            // unlisted entry with null names.
            if (tif.getApiName().equals(apiName) || tif.getDisplayName().equalsIgnoreCase(apiName)) {
                result = tif;
                found = true;
                break;
            }
        }
        if (!found && permitUnlisted) {
            // Unlisted entries are supported, show the api name as their label, and are new
            // instances on each call, equal to one another by api name.
            result = new TimeInForce(apiName, apiName);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) return false;

        TimeInForce that = (TimeInForce) o;

        // Equality goes by api name, as does hashCode.
        return AppLog.areObjectsEqual(getApiName(), that.getApiName());
    }

    @Override
    public int hashCode() {
        // Null-safe because parse can create an instance with a null api name.
        return apiName == null ? 0 : apiName.hashCode();
    }

    @Override
    public String toString() {
        // For example, "DAY;supported=true".
        return apiName + ";supported=" + supported;
    }
}
