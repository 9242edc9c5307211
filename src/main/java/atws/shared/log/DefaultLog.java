package atws.shared.log;

import android.util.Log;

/**
 * The default log: writes every message to the Android log under the "aTws" tag, with the
 * info/debug switches of ApplicationSettings.
 */
public class DefaultLog extends ConfigurableLog {
    private static final String TAG = "aTws";

    public DefaultLog() {
        applyConfig();
    }

    @Override
    protected void logInfo(String message) {
        Log.i(TAG, message);
    }

    @Override
    protected void logInfo(String message, long time) {
        Log.i(TAG, message);
    }

    @Override
    protected void logInfo(String message, Throwable throwable, long time) {
        Log.e(TAG, message, throwable);
    }

    @Override
    protected void logDebug(String message, long time) {
        Log.d(TAG, message);
    }

    @Override
    protected void logWarn(String message) {
        Log.w(TAG, message);
    }

    @Override
    protected void flush() {
    }

    @Override
    protected void close() {
    }
}
