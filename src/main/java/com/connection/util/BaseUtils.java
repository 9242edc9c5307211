/*
 * Stateless static helpers for the connection code. They include null-safe checks that delegate to
 * Utils2 and AppLog, string padding and replacement, duration text, byte-array fitting, Base64 and
 * XorCodec hex encoding, token selection and Android network checks.
 */
package com.connection.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;

import app.core.CoreUtils;

import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.ib.util.Utils2;

import java.util.Collection;
import java.util.Map;

public class BaseUtils {
    public static boolean isEmptyCollection(Collection<?> c) {
        return Utils2.isEmpty(c);
    }

    public static boolean isEmptyMap(Map<?, ?> m) {
        return Utils2.isEmpty(m);
    }

    public static boolean isEmptySequence(CharSequence cs) {
        return Utils2.isEmpty(cs);
    }

    public static boolean areEqual(String a, String b) {
        return Utils2.equalsNullSafe(a, b);
    }

    public static boolean areObjectsEqual(Object a, Object b) {
        return Utils2.equalsNullSafe(a, b);
    }

    public static boolean isEmptyObject(Object o) {
        return Utils2.isEmpty(o);
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return Utils2.isNotEmpty(cs);
    }

    public static boolean isNotBlank(CharSequence c) {
        return Utils2.isNotBlank(c);
    }

    public static boolean isBlank(CharSequence c) {
        return !Utils2.isNotBlank(c);
    }

    public static String nullToEmpty(String str) {
        return Utils2.nullToEmpty(str);
    }

    public static CharSequence emptyIfNull(CharSequence cs) {
        // A non-null sequence is returned as the same object, not a copy.
        return cs == null ? "" : cs;
    }

    public static boolean isNullOrEmpty(CharSequence cs) {
        return isEmptySequence(cs);
    }

    public static boolean isNotBlankText(CharSequence cs) {
        return isNotBlank(cs);
    }

    public static boolean isSameText(String a, String b) {
        return areEqual(a, b);
    }

    /**
     * @return true when both are null or both are equal
     */
    public static boolean isSameValue(Object a, Object b) {
        return areObjectsEqual(a, b);
    }

    public static boolean areEqualOrNull(Object a, Object b) {
        return areObjectsEqual(a, b);
    }

    public static boolean isNotNull(Object o) {
        return o != null;
    }

    public static boolean isEmpty(CharSequence cs) {
        return isEmptySequence(cs);
    }

    public static boolean isLogEnabled() {
        // Follows AppLog.isDebug, so it is true while no log sink is installed.
        return AppLog.isDebug();
    }

    public static boolean isZero(int value) {
        return value == 0;
    }

    public static void info(String message) {
        AppLog.logInfo(message);
    }

    public static void logAlert(String message) {
        AppLog.logError(message);
    }

    public static void logWithFlag(String message, boolean force) {
        AppLog.logMessage(message, force);
    }

    public static String toStringSafe(Object o) {
        return Utils2.toStringSafe(o);
    }

    public static boolean isZeroOrMax(int value) {
        return Utils2.isZeroOrMax(value);
    }

    public static void replaceAllIn(StringBuilder s, String match, String replace) {
        // Does nothing when match is empty, replace is null, or the two are equal.
        if (!CoreUtils.isEmpty((CharSequence) match) && replace != null && !match.equals(replace)) {
            int i = 0;
            while (true) {
                int indexOf = s.indexOf(match, i);
                if (indexOf >= 0) {
                    s.replace(indexOf, match.length() + indexOf, replace);
                    // Scanning resumes after the inserted text, so a replacement that contains the
                    // match is not rescanned: "aaa" with "a" replaced by "aa" gives "aaaaaa" and
                    // stops.
                    i = indexOf + replace.length();
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Truncates to whole seconds and adds minute and hour parts only once they are reached, always
     * with a trailing space. For example, 3725500 ms gives "1h 2m 5s " and 59999 ms gives "59s ".
     * Hours are never folded into days.
     */
    public static String formatDuration(long ms) {
        long secs = ms / 1000;
        String sb = Long.toString(secs % 60) + "s ";
        if (secs >= 60) {
            long minutes = secs / 60;
            sb = Long.toString(minutes % 60) + "m " + sb;
            if (minutes >= 60) {
                sb = Long.toString(minutes / 60) + "h " + sb;
            }
        }
        return sb;
    }

    public static byte[] fitBytes(byte[] source, int length) {
        byte[] target = source;
        int sourceLength = target.length;
        // When the length already matches, the given array itself is returned, not a copy.
        if (sourceLength == length) {
            return source;
        }
        byte[] newVal = new byte[length];
        if (sourceLength > length) {
            AppLog.logWarning("Trimming byte array short:" + length + " out of " + target.length);
            // A longer source keeps its last length bytes, so [1,2,3] fitted to 2 gives [2,3].
            System.arraycopy(source, sourceLength - length, newVal, 0, length);
        } else {
            // A shorter source is right-aligned after leading zeros, so [1,2,3] fitted to 5 gives
            // [0,0,1,2,3].
            System.arraycopy(source, 0, newVal, length - sourceLength, sourceLength);
        }
        return newVal;
    }

    /**
     * Left-pads with zeros up to newLength and never truncates: zeroPad(25, 4) gives "0025", while
     * zeroPad(12345, 4) stays "12345".
     */
    public static String zeroPad(int number, int newLength) {
        String num = Integer.toString(number);
        int length = newLength - num.length();
        if (length > 0) {
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < length; i++) {
                buf.append('0');
            }
            buf.append(num);
            num = buf.toString();
        }
        return num;
    }

    public static String base64Encode(byte[] input) {
        // Base64.DEFAULT wraps its output with line breaks; stripping them yields a single line.
        return Base64.encodeToString(input, Base64.DEFAULT).replaceAll("\r", "").replaceAll("\n", "");
    }

    public static byte[] base64Decode(String input) {
        // Accepts both wrapped and single-line input by removing line breaks first.
        return Base64.decode(input.replaceAll("\r", "").replaceAll("\n", ""), Base64.DEFAULT);
    }

    /**
     * Null in gives null out. Otherwise the result is uppercase hex of the XorCodec encoding,
     * 2*(length+4) characters long because four random bytes are prepended. fixedRandom needs at
     * least 8 bytes.
     */
    public static String encryptString(String str, byte[] fixedRandom) {
        if (str == null) {
            return null;
        }
        return XorCodec.bytesToHex(XorCodec.encodeKeyed(str, fixedRandom));
    }

    public static String decryptString(String str, byte[] fixedRandom) {
        if (str == null) {
            return null;
        }
        return XorCodec.decodeKeyed(XorCodec.hexToBytes(str), fixedRandom);
    }

    /**
     * Picks a token in the order soft, tst, perm, skipping any whose toResult().isNativeApi() is
     * true. Returns null for a null or empty list, or when no candidate is left.
     */
    public static LoadedTokenData selectAccount(LoadedTokenDataList list) {
        if (list == null || list.size() == 0) {
            return null;
        }
        LoadedTokenData token = null;
        if (list.hasSoft()) {
            token = list.getSoftToken();
            if (token.toResult().isNativeApi()) {
                token = null;
            }
        }
        if (token == null && list.hasTst()) {
            token = list.getTstToken();
            if (token.toResult().isNativeApi()) {
                token = null;
            }
        }
        if (token == null && list.hasPerm()) {
            token = list.getPermToken();
            if (token.toResult().isNativeApi()) {
                return null;
            }
        }
        return token;
    }

    public static boolean isOreoOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isMarshmallowOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @SuppressLint("MissingPermission")
    public static NetworkInfo getNetworkInfo(Context context) {
        // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
        NetworkInfo info = null;
        if (cm != null) {
            try {
                info = cm.getActiveNetworkInfo();
            } catch (Throwable t) {
                AppLog.logThrowable("BaseUtils.getNetworkInfo failed", t);
            }
        }
        return info;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // No active network, or a failed lookup, counts as unavailable.
        if (info != null) {
            return info.isAvailable();
        }
        return false;
    }
}
