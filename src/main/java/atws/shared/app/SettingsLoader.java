package atws.shared.app;

import atws.shared.persistent.ApplicationSettings;

/**
 * Loading state of the saved scanner settings (alerts.SettingsStore): while it is on, the store
 * treats its saved records as local and asks the server for the profiles again.
 */
public class SettingsLoader {

    private SettingsLoader() {
    }

    public static void onLoadingChanged(boolean loading) {
        ApplicationSettings.instance.setResetScanners(loading);
    }
}
