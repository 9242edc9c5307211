package com.ib.settings;

/**
 * A provider for the application's stored setting values
 */
public interface AppSettings {

    /**
     * @return Whether the user has elected to store their password on this device
     */
    boolean isPasswordSaved();

    /**
     * Accessors for stored user preferences. Implementations are installed through
     * AppContext.setSettings.
     */
    boolean isTokenEnabled();

    boolean isUuidChanged();

    boolean isAutoTrading();

    /**
     * @return Whether the user has elected to autologin
     */
    boolean isAutoLoginEnabled();

    boolean isFingerprintEnabled();

    boolean isPinEnabled();

    int getTimeoutSeconds();

    boolean isLockEnabled();

    /**
     * @return The number of times to retry login
     */
    int getRetryCount();

    boolean isRememberUser();

    boolean isSecondFactorRequired();

    void setUuidChanged(boolean enabled);

    void setIbKeyUuidRecoveryDeclined(boolean enabled);

    void setIbKeyMigrateFailed(boolean enabled);

    /**
     * Clears any credentials kept for saved password or auto-login.
     */
    void clearCachedCredentials();

    void setRetryCount(int retryCount);
}
