package app.control;

/**
 * Hears of changes of the allowed features.
 */
public interface FeaturesListener {
    void onFeaturesChanged(AllowedFeatures features, boolean changed);

    boolean isActive();
}
