/*
 * Closed set of three data-type constants: fromCode returns REALTIME or DELAYED when the code
 * matches their value, and MIXED for every other code.
 */
package alerts;

import app.core.AppLog;

public class DataType {

    public final static DataType REALTIME = new DataType("realtime");
    public final static DataType DELAYED = new DataType("delayed");
    public final static DataType MIXED = new DataType("mixed");

    private final String value;

    private DataType(String value) { this.value = value; }

    public static DataType fromCode(String code) {
        if (AppLog.isEqual(code, REALTIME.value)) return REALTIME;
        if (AppLog.isEqual(code, DELAYED.value)) return DELAYED;
        return MIXED;
    }

}
