package atws.shared.i18n;

import atws.shared.connection.Providers;

/**
 * Localized strings of the application's resources.
 */
public class L10N {
    public static String getString(int resId) {
        return Providers.getServiceProvider().getApplication().getString(resId);
    }
}
