/*
 * Holds the minimum and maximum build versions, both declared null here.
 */
package app.version;

public class BuildConstants {
    public static final String minVersion = null;

    public static final String maxVersion = null;

}
