/*
 * Static helpers for main-thread checks, random bytes, null-tolerant emptiness and equality tests,
 * and building strings from an index-driven Mapper, which mask uses to hide part of a value.
 */
package com.ib.util;

import android.os.Looper;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Map;
import java.util.Random;

public class Utils2 {

    public static boolean isMainThread() {
        // A thread without a Looper gets null from myLooper(), so it reports false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Returns 512 bytes, trying SHA1PRNG from the SUN provider first, then the default
     * SecureRandom, and then java.util.Random if both fail.
     */
    public static byte[] randomBytes() {
        SecureRandom secureRandom = null;
        try {
            secureRandom = SecureRandom.getInstance("SHA1PRNG", "SUN");
        } catch (Exception ignored) {
        }

        if (secureRandom == null) {
            try {
                secureRandom = new SecureRandom();
            } catch (Exception ignored) {
            }
        }

        byte[] result = new byte[512];
        if (secureRandom != null) {
            secureRandom.nextBytes(result);
        } else {
            new Random().nextBytes(result);
        }
        return result;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /**
     * Null and empty strings count as equal here, unlike in the Object overload.
     */
    public static boolean equalsNullSafe(String s1, String s2) {
        return isEmpty(s1) ? isEmpty(s2) : s1.equals(s2);
    }

    public static boolean equalsNullSafe(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * Only a String can be present yet empty; any other object is empty only when null.
     */
    public static boolean isEmpty(Object object) {
        return object instanceof String ? isEmpty((String) object) : object == null;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isNotBlank(CharSequence string) {
        return isNotEmpty(string) && string.toString().trim().length() > 0;
    }

    public static String toStringSafe(Object object) {
        return object == null ? "" : object.toString();
    }

    /**
     * Calls mapper with 0, 1, 2 and so on, appending each result until it returns null; a mapper
     * that never returns null loops forever.
     */
    public static String concatenate(Mapper<Integer, String> mapper) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; ; i++) {
            String apply = mapper.apply(i);
            if (apply == null) {
                return stringBuilder.toString();
            } else {
                stringBuilder.append(apply);
            }

        }
    }

    /**
     * Keeps the first character and the last two, writes "*" for indexes 1 to 3 that are not among
     * them, and drops the rest. "123456789" gives "1***89", strings of three or fewer characters
     * come back unchanged, and null gives an empty string.
     */
    public static String mask(final String value) {
        return concatenate(new Mapper<Integer, String>() {
            @Override
            public String apply(Integer i) {
                String result = null;
                if (value != null && i < value.length()) {
                    if (i == 0 || i >= value.length() - 2) {
                        result = value.substring(i, i + 1);
                    } else {
                        result = i > 0 && i < 4 ? "*" : "";
                    }
                }
                return result;
            }

        });
    }

    public static String nullToEmpty(String string) {
        return string == null ? "" : string;
    }

    public static boolean isZeroOrMax(int i) {
        return i == 0 || i == Integer.MAX_VALUE;
    }
}
