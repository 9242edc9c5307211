/*
 * Loads and saves option-chain settings in preferences as four encoded key-value stores: defaults,
 * current data, custom values and per-underlying values. loadSettings must run before the getters
 * return stored values, and it does nothing unless option-chain settings are allowed. The first
 * time it runs, it also writes the initial defaults and data. Each save method replaces a whole
 * store and writes its encoding back under that store's own key.
 */
package atws.shared.persistent;

import app.control.Control;
import app.core.AppLog;
import app.params.AltSeparatorParamMap;
import atws.shared.app.BaseTwsPlatform.StartupMode;

import java.util.HashMap;
import java.util.Map;

public class ChainSettings {
    private final KeyValueStore defaults = new KeyValueStore();
    private final KeyValueStore data = new KeyValueStore();
    private final KeyValueStore customValues = new KeyValueStore();
    private final KeyValueStore byUnderlying = new KeyValueStore();

    public void loadSettings(PreferencesWrapper preferences) {
        if (!Control.instance().allowedFeatures().isOptionChainSettingsAllowed()) {
            return;
        }

        // With no stored defaults, the last upgrade state picks the initial filters: NEW_USER gets
        // 8 strikes and 3 months, and any other state, or none, gets all strikes and MAX. A
        // non-empty state that is not a StartupMode name makes valueOf throw.
        String defaultStr = preferences.getString("chain_settings_defaults");
        if (defaultStr == null) {
            // initialize with default values
            String upgradeState = ApplicationSettings.instance.getLastUpgradeState();
            StartupMode mode = AppLog.isNotEmpty(upgradeState) ? StartupMode.valueOf(upgradeState) : null;

            Map<String, String> map = new HashMap<String, String>();
            if (StartupMode.NEW_USER == mode) {
                putDefaults(preferences, map, OptionChainFilter.STRIKES_8.getKey(), OptionChainFilter.MONTHS_3.getKey());
            } else {
                putDefaults(preferences, map, OptionChainFilter.STRIKES_ALL.getKey(), OptionChainFilter.MAX.getKey());
            }

            defaults.replaceAll(map);
            preferences.putString("chain_settings_defaults", defaults.encode());
        } else {
            defaults.load(defaultStr);
        }

        String dataStr = preferences.getStringOrDefault("chain_settings_data", /*defaultValue*/ "");
        data.load(dataStr);

        String byUnderlyingStr = preferences.getStringOrDefault("chain_settings_by_underlying", /*defaultValue*/ "");
        byUnderlying.load(byUnderlyingStr);

        String customValuesStr = preferences.getStringOrDefault("chain_settings_custom_values", /*defaultValue*/ "");
        customValues.load(customValuesStr);
    }

    /**
     * Splits the initial values in two. STRIKES and DISPLAY are saved as data at once; the map is
     * then cleared and refilled with TIME_PERIOD and TRADING_CLASS, which the caller stores as
     * defaults. Because saveData writes chain_settings_data first, the data.load in loadSettings
     * reads those values back instead of an empty string.
     */
    private void putDefaults(PreferencesWrapper preferences, Map<String, String> map, String firstStrikeCount, String timePeriod) {
        map.put("STRIKES", firstStrikeCount);
        map.put("DISPLAY", String.valueOf(true));
        saveData(preferences, map);
        map.clear();

        map.put("TIME_PERIOD", timePeriod);
        map.put("TRADING_CLASS", OptionChainFilter.ALL_CLASSES.getKey());
    }

    public void saveData(PreferencesWrapper preferences, Map<String, String> map) {
        data.replaceAll(map);
        preferences.putString("chain_settings_data", data.encode());
    }

    public Map<String, String> getData() {
        return data.toMap();
    }

    public void saveCustomValues(PreferencesWrapper preferences, Map<String, String> map) {
        customValues.replaceAll(map);
        preferences.putString("chain_settings_custom_values", customValues.encode());
    }

    public Map<String, String> getCustomValues() {
        return customValues.toMap();
    }
    
    /**
     * Nests one store inside another. The map is encoded with the alternate field separator and
     * saved as a single value under key, replacing any earlier entry for that key, and then the
     * whole per-underlying store is encoded again.
     */
    public void saveForUnderlying(PreferencesWrapper preferences, String key, Map<String, String> map) {
        Map<String, String> underlyingData = byUnderlying.toMap();

        KeyValueStore store = new KeyValueStore(AltSeparatorParamMap.fieldSeparator);
        store.replaceAll(map);
        underlyingData.put(key, store.encode());

        byUnderlying.replaceAll(underlyingData);
        preferences.putString("chain_settings_by_underlying", byUnderlying.encode());
    }

    /**
     * An unknown key becomes an empty string before loading. When the decoded map is empty, a copy
     * of the defaults is returned instead, which holds time period and trading class when
     * loadSettings built them.
     */
    public Map<String, String> getForUnderlying(String key) {
        Map<String, String> underlyingData = byUnderlying.toMap();
        KeyValueStore store = new KeyValueStore(AltSeparatorParamMap.fieldSeparator);
        store.load(AppLog.nullToEmpty(underlyingData.get(key)));

        Map<String, String> map = store.toMap();
        if (map.isEmpty()) {
            map.putAll(defaults.toMap());
        }

        return map;
    }
}
