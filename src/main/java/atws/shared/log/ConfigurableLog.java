/*
 * Gates log output on two flags that applyConfig copies from ApplicationSettings, then hands the
 * text to abstract write methods that a subclass implements. Debug text goes through
 * logInfo(String). Info-level messages go through logDebug(String, long). Warnings and errors pass
 * straight to the logInfo overloads.
 */
package atws.shared.log;

import android.util.Log;

import app.core.LogSink;

import atws.shared.persistent.ApplicationSettings;

abstract public class ConfigurableLog extends LogSink {

    /**
     * Both flags start true, so every level is written until applyConfig succeeds.
     */
    private boolean m_logInfo = true;
    private boolean m_logDebug = true;

    protected boolean isDebugEnabled() {
        return m_logDebug;
    }

    protected boolean isInfoEnabled() {
        return m_logInfo;
    }

    protected void applyConfig() {
        ApplicationSettings settings = ApplicationSettings.instance;
        // If the settings object does not exist yet, the flags keep their current values and only
        // an Android error line records it.
        if (settings == null) {
            Log.e("aTws", "applyConfig(): Config system is not initialized yet");
        } else {
            m_logInfo = settings.isLogInfoEnabled();
            m_logDebug = settings.isLogDebugEnabled();
        }
    }

    protected void logDebug(String message) {
        if (isDebugEnabled()) {
            logInfo(message);
        }
    }

    protected void logMessage(String message, boolean canAlwaysLog, long time) {
        // canAlwaysLog lets a message through even when info logging is off.
        if (isInfoEnabled() || canAlwaysLog) {
            logDebug(message, time);
        }
    }

    protected void logWarnAt(String message, long time) {
        logInfo(message, time);
    }

    protected void logError(String message, Throwable throwable, long time) {
        logInfo(message, throwable, time);
    }

    protected abstract void logInfo(String message);

    protected abstract void logInfo(String message, long time);

    protected abstract void logInfo(String message, Throwable throwable, long time);

    protected abstract void logDebug(String message, long time);

}
