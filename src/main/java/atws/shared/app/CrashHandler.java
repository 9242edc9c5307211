/*
 * Catches uncaught exceptions for the whole process, logs them and tries to relaunch the app
 * before handing the crash to the earlier default handler. Constructing the handler installs it as
 * the default, keeps the earlier one, and records whether a crash marker file already exists in
 * the app's files directory. A restart writes that marker, launches the app's launch activity in a
 * fresh task and kills the process. The static restartScheduled flag blocks a second restart until
 * prepareRestart() clears it. The marker's modification time lets hasRecentCrash() and
 * canReportCrash() spot a crash within the last minute.
 */
package atws.shared.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.core.AppLog;
import app.core.AsyncLogger;
import atws.shared.connection.Providers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Default handler from before this one was installed; crashes that are not followed by a
     * restart are passed on to it.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Set at construction from whether the marker exists; deleteCrashReport does nothing unless it
     * is true.
     */
    private static boolean crashLogExists = false;
    /**
     * Once true, restartApp2 returns false without launching anything until prepareRestart resets
     * it.
     */
    private static boolean restartScheduled = false;
    private static CrashHandler instance;
    /**
     * Told about the crash in uncaughtException; handleUncaught still runs from the finally block
     * even if that notification throws.
     */
    private static BaseTwsPlatform lifecycle;

    public static CrashHandler getInstance() {
        return instance;
    }

    public static void setLifecycle(BaseTwsPlatform lifecycleIn) {
        lifecycle = lifecycleIn;
    }

    private static String getCrashDir() {
        return Providers.getServiceProvider().getApplication().getFilesDir().getAbsolutePath();
    }

    public CrashHandler() {
        // The earlier default is read before this instance replaces it, so the chain to it is
        // kept.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        crashLogExists = hasCrashReport();
        instance = this;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        String prefix = "Uncaught exception in thread " + t.getName();
        try {
            AppLog.logError(prefix, e);
            logError(prefix, e);
            if (e instanceof OutOfMemoryError) {
                atws.shared.util.UiUtils.logHeapSize(); // log heap details for out of memory crash
            }
            lifecycle.onStateChanged(true, false, false);
        } finally {
            // Runs in finally so the restart attempt and the fallback to the earlier handler
            // happen even if logging or the lifecycle callback throws.
            handleUncaught(t, e);
        }
    }

    /**
     * Tries a restart, and passes the crash to the earlier handler only when no restart was
     * launched or the attempt itself threw; a null thread skips that hand-off.
     */
    public void handleUncaught(Thread t, Throwable e) {
        boolean restarted;
        try {
            restarted = restartIfCrashed(false);
        } catch (Throwable e2) {
            if (t != null) {
                defaultHandler.uncaughtException(t, e);
            }
            // The secondary failure is rethrown after the original crash has been forwarded.
            throw e2;
        }
        if (!restarted && t != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }

    /**
     * When a restart was launched, BaseTwsPlatform.killApp runs in the finally block before this
     * returns.
     */
    public static boolean restartIfCrashed(boolean killedByOS) {
        boolean res = false;
        try {
            res = restartAppDefault(killedByOS);
        } finally {
            if (res) {
                BaseTwsPlatform.killApp();
            }
        }
        return res;
    }

    /** Lets the next restart request go through even if one was scheduled before. */
    public static void prepareRestart() {
        restartScheduled = false;
    }

    public static boolean restartAppDefault(boolean killedByOS) {
        return restartApp2(killedByOS, true);
    }

    public static boolean restartApp2(boolean killedByOS, boolean delayRestart) {
        Log.i("aTws", "restartApp(killedByOS=" + killedByOS + ",delayRestart=" + delayRestart);
        Context context = atws.shared.connection.Providers.getServiceProvider().getApplication().getBaseContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        boolean doRestore;
        if (killedByOS) {
            doRestore = !restartScheduled;
            intent.putExtra("restore.rw.from.kill", true);
        } else {
            // Short-circuit: the marker is written only when no restart is already scheduled, and
            // a failed write cancels the crash restart.
            doRestore = !restartScheduled && writeCrashReport();
        }
        if (doRestore) {
            // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
            // drops the existing activity stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Log.w("aTws", "Restarting app not delayed: killedByOS=" + killedByOS + " SDK:" + Build.VERSION.SDK_INT);
            context.startActivity(intent);
            restartScheduled = true;
            return true;
        }
        return false;
    }

    /**
     * Every condition must hold: an application exists, a handler was constructed, the service is
     * not shutting down, the user is not auto-logged-out, and no crash marker is from the last 60
     * seconds.
     */
    public static boolean canReportCrash() {
        return (Providers.getServiceProvider().getApplication() != null) && (getInstance() != null) &&
                (!atws.shared.connection.Providers.getServiceProvider().isShuttingDown()) &&
                (!AutoLogoutManager.isLoggedOut()) && (!hasRecentCrash());
    }

    /**
     * Overwrites crash.log with a single byte so the file exists with a fresh modification time
     * for hasRecentCrash; any failure is logged and returns false.
     */
    private static boolean writeCrashReport() {
        try {
            final String crashPath = getCrashDir() + "/crash.log";
            final File crashFile = new File(crashPath);
            final FileOutputStream fos = new FileOutputStream(crashFile, false);
            try {
                int marker = 1;
                fos.write(marker);
                fos.flush();
            } finally {
                fos.close();
            }
            logMessage("Crash report updated " + new Date());
            return true;
        } catch (Throwable e) {
            logError("Failed to update crash report!", e);
        }
        return false;
    }

    public static boolean hasCrashReport() {
        try {
            final String crashPath = getCrashDir() + "/crash.log";
            final File crashFile = new File(crashPath);
            return crashFile.exists();
        } catch (Throwable error) {
            logError("Failed to get last crash report timestamp", error);
        }
        return false;
    }

    /**
     * Returns the marker's last-modified time in milliseconds, or 0 when it is missing or the
     * lookup throws; callers treat 0 as no crash.
     */
    public static long getCrashReportTime() {
        try {
            final String crashPath = getCrashDir() + "/crash.log";
            final File crashFile = new File(crashPath);
            if (crashFile.exists()) {
                return crashFile.lastModified();
            }
        } catch (Throwable error) {
            logError("Failed to get last crash report timestamp", error);
        }
        return 0L;
    }

    /**
     * Deletes only when a marker was seen at construction; the flag is cleared even if deletion
     * fails or throws, so later calls return at once.
     */
    public static void deleteCrashReport() {
        if (!crashLogExists) {
            return;
        }

        try {
            final String crashPath = getCrashDir() + "/crash.log";
            final File crashFile = new File(crashPath);
            crashFile.delete();
        } catch (Throwable error) {
            logError("Failed to delete last crash report", error);
        }
        crashLogExists = false;
    }

    private static void logMessage(String s) {
        Log.e("aTws", s);
    }

    private static void logError(String msg, Throwable e) {
        logMessage(msg);
        Log.e("aTws", AsyncLogger.describeThrowable(e));
    }

    public static boolean hasRecentCrash() {
        long time = getCrashReportTime();
        boolean res = false;
        if (time > 0) {
            final long now = System.currentTimeMillis();
            long timeDiff = now - time;
            Log.i("aTws", "Found crash report! Crash happened " + timeDiff / 1000 + " sec ago");
            // A marker at most 60000 ms old counts as recent: one written 45 s ago logs "45 sec
            // ago" and returns true, one from 90 s ago returns false, and a time later than now
            // gives a negative difference that also counts as recent.
            if (timeDiff <= 60000L) {
                res = true;
            }
        }
        return res;
    }
}
