package com.ib.settings;

/**
 * Static holder for the environment and settings providers. Both stay null until set, and getters
 * return null rather than failing early.
 */
public class AppContext {

    private static AppEnvironment environment;
    private static AppSettings settings;

    public static void setEnvironment(AppEnvironment environment) {
        AppContext.environment = environment;
    }

    /**
     * AppContext requires an AppEnvironment provider be set before use
     * @return A AppEnvironment implementation for this context
     */
    public static AppEnvironment getEnvironment() {
        return AppContext.environment;
    }

    public static void setSettings(AppSettings newSettings) {
        AppContext.settings = newSettings;
    }

    /**
     * AppContext requires an AppSettings provider be set before use
     * @return An AppSettings implementation for this context
     */
    public static AppSettings getSettings() {
        return AppContext.settings;
    }
}
