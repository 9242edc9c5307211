/*
 * Splits a build string into two numbers: the digits before the first non-digit, and all digits
 * after it. It compares them major first, then minor. A part that yields no number is stored as
 * Long.MIN_VALUE, and toString prints a part as "*" when AppLog.isUnsetLong holds for it.
 */
package app.version;

import app.core.AppLog;

/**
 * compare string numbers in form aaa-bbb
 */
public class BuildVersionRange {
    private final long major;
    private final long minor;

    private BuildVersionRange(long major, long minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Every digit after the first non-digit goes to minor, even across later separators. "12-34-5"
     * gives major 12 and minor 345, while "abc" leaves both parts unparsed.
     */
    public static BuildVersionRange parse(final String input) {
        /**
         * scan symbol in string, leave only numbers
         */
        StringBuffer pre_buff = new StringBuffer();
        StringBuffer post_buff = new StringBuffer();

        boolean is_pre = true;
        for (int i = 0; input != null && i < input.length(); i++) {
            final char c = input.charAt(i);
            if (Character.isDigit(c)) {
                if (is_pre) {
                    pre_buff.append(c);
                } else {
                    post_buff.append(c);
                }
            } else {
                is_pre = false;
            }
        }

        // Kept when a part is empty or has too many digits for a long, so such a part sorts below
        // every parsed number.
        long major = Long.MIN_VALUE;
        long minor = Long.MIN_VALUE;

        try {
            major = Long.parseLong(pre_buff.toString());
        } catch (Exception ignore) {
        }
        try {
            minor = Long.parseLong(post_buff.toString());
        } catch (Exception ignore) {
        }

        return new BuildVersionRange(major, minor);
    }

    /**
     * For example, 12-5 against 12-7 gives true, 13-0 against 12-9 gives false, equal pairs give
     * true and null gives false.
     */
    public boolean isAtMost(BuildVersionRange compareTo) {
        if (compareTo == null) {
            return false;
        } else if (major < compareTo.major) {
            return true;
        } else if (major == compareTo.major && minor <= compareTo.minor) {
            return true;
        }
        return false;
    }

    public static boolean isBuildAtMost(String buildVersion, String compateToBuildVersion) {
        // A null or empty value on either side is logged and gives false.
        if (AppLog.isEmpty(buildVersion) || AppLog.isEmpty(compateToBuildVersion)) {
            AppLog.debug("Unable to compare build versions! buildVersion:" + buildVersion + " compateToBuildVersion:" + compateToBuildVersion);
            return false;
        } else if (AppLog.areEqual(buildVersion, compateToBuildVersion)) {
            return true;
        } else {
            try {
                return BuildVersionRange.parse(buildVersion).isAtMost(BuildVersionRange.parse(compateToBuildVersion));
            } catch (Exception e) {
                return false;
            }
        }
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof BuildVersionRange) {
            BuildVersionRange other = (BuildVersionRange) object;
            return major == other.major && minor == other.minor;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Adds both parts and narrows the sum to int, so equal ranges always hash alike, as equals
        // requires.
        return (int) (major + minor);
    }

    @Override
    public String toString() {
        return (AppLog.isUnsetLong(major) ? "*" : major) + "-" + (AppLog.isUnsetLong(minor) ? "*" : minor);
    }
}
