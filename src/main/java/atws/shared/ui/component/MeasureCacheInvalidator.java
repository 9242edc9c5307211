/*
 * Lets a caller ask an implementation to drop its cached measurements.
 */
package atws.shared.ui.component;

public interface MeasureCacheInvalidator {
    void invalidateMeasureCache();
}
