package atws.shared.fyi;

/**
 * The FYI settings subscription as the settings screen uses it: the loaded configuration and the
 * save of the edited one.
 */
public interface FyiSettingsCallback {
    SettingsSubscriptionLogic.FyiConfigurationData getConfigData();

    void saveFyiConfig();
}
