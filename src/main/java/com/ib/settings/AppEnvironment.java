package com.ib.settings;

import AlvoVik.Logger2;
import AlvoVik.PhoneType;
import AlvoVik.ResultCode;

import android.app.Application;

import com.ib.ibkey.IbKeyResult;

import java.util.Map;

/**
 * Provides low-level application environment details.
 */
public interface AppEnvironment {

    /**
     * @return The environment's application object
     */
    Application getApplication();

    /**
     * @return whether the environment is currently testing mode
     */
    boolean isTestMode();

    default boolean isTest() {
        return isTestMode();
    }

    /**
     * @return whether the environment is currently demo mode
     */
    boolean isDemoMode();

    boolean isOfflineMode();

    /**
     * @return A unique identifier for the current device
     */
    String getDeviceId();

    /**
     * @return The user name
     */
    String getUserName();

    /**
     * @return The server name
     */
    String getServerName();

    /**
     * @return Whether the application is running on a jailbroken/rooted device
     */
    boolean isRooted();

    /**
     * @return The byte array used as key during encryption and decryption
     */
    byte[] getKeyBytes();

    boolean isLoggingEnabled();

    void logInfo(String message);

    void logDebug(String message);

    void logWarning(String message);

    /**
     * The metadata flag is passed through unchanged from AppLogger.emitFlagged.
     */
    void logFlag(String message, boolean metadata);

    void logError(String message, Throwable t);

    default void emitWithThrowable(String message, Exception e) {
        logError(message, e);
    }

    default void emitFlagged(String message, boolean metadata) {
        logFlag(message, metadata);
    }

    /**
     * Builds a key result for the given connection result code.
     */
    IbKeyResult getIbKeyConnection(ResultCode code);

    String getKeyTypeName(PhoneType phoneType);

    /**
     * @return the name of the phone type to show
     */
    default String getDisplayName(PhoneType phoneType) {
        return getKeyTypeName(phoneType);
    }

    /**
     * @return the app settings map
     */
    Map<String, String> getSettingsMap();

    /**
     * Runs the task off the calling thread as the implementation decides.
     */
    void runInBackground(Runnable runnable);

    Logger2 getConnectionInfo();

    /**
     * clearSession and resetState are separate operations, and callers choose which level of reset
     * they need.
     */
    void clearSession();

    void resetState();
}
