package atws.constants;

/**
 * Constants of the application package.
 */
public final class AppConstants {
    /**
     * The application's package, as the manifest names it.
     */
    public static final String PACKAGE_NAME = "atws.app";

    private AppConstants() {
    }
}
