/*
 * Marker interface whose nested Validator adds a single validity check.
 */
package handlers;

public interface Checkable {
    public static interface Validator extends Checkable {
        boolean isValid();
    }
}
