/*
 * Static predicates that sort incoming messages by type code and companion fields. Where a
 * literal's equals is used, a null type code simply yields false.
 */
package session;

import app.core.AppLog;
import app.portfolio.OrderCode;

public class MessageTypes {
    public static boolean isCodeI(String typeCode) {
        return "i".equals(typeCode);
    }

    public static boolean isCodeY(String typeCode) {
        return "y".equals(typeCode);
    }

    /**
     * True only when no reject code is present and the type is "o" or "x".
     */
    public static boolean isRejectCode(String typeCode, String rejectCode) {
        return (rejectCode == null) && ("o".equals(typeCode) || "x".equals(typeCode));
    }

    /**
     * Needs a code that OrderCode recognises, no error, and a group of "S" or "P".
     */
    public static boolean isResendRequest(String typeCode, String group, String error) {
        return OrderCode.isKnownCode(typeCode) && (error == null)
                && (AppLog.isEqual(group, "S") || AppLog.isEqual(group, "P"));
    }

    public static boolean isCodeGr(String typeCode) {
        return "gR".equals(typeCode);
    }

    public static boolean isUOrder(String typeCode, String orderCode) {
        return "u".equals(typeCode) && AppLog.isEqual(orderCode, "O");
    }

    public static boolean isCodeW(String typeCode) {
        return "w".equals(typeCode);
    }

    public static boolean isUHOrder(String typeCode, String orderCode) {
        return AppLog.isEqual("u", typeCode) && AppLog.isEqual(orderCode, "H");
    }
}
