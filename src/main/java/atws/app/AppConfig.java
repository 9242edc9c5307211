package atws.app;

import atws.shared.persistent.ApplicationSettings;

/**
 * Application-wide configuration switches read by the screens.
 */
public class AppConfig {
    private static final AppConfig s_instance = new AppConfig();

    public static AppConfig getInstance() {
        return s_instance;
    }

    /**
     * When false, a table screen resets its saved column layout as it is created.
     */
    public boolean keepTableLayouts() {
        return ApplicationSettings.instance.isKeepTableLayouts();
    }
}
