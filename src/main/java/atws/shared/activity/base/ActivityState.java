/*
 * Records which lifecycle callbacks an activity has passed through as independent bits kept by the
 * inherited flag storage, so several states such as created and paused can hold at once. The mark
 * methods change bits and, except markFinished, log the resulting state text built by toString.
 */
package atws.shared.activity.base;

import app.core.AppLog;
import com.connection.util.BitFlags;

/**
 * Tracks the activity lifecycle state as bit flags.
 */
public class ActivityState extends BitFlags {

    /**
     * Each flag is a distinct power of two (1, 2, 4, 8, 16), so the flags combine and are tested
     * independently.
     */
    private static long savedInstanceFlag = 1 << 0;
    private static long pausedFlag = 1 << 1;
    private static long destroyedFlag = 1 << 2;
    private static long createdFlag = 1 << 3;
    private static long finishedFlag = 1 << 4;

    public ActivityState() {
    }

    public boolean isCreated() {
        return hasFlags(createdFlag);
    }

    public boolean isPaused() {
        return hasFlags(pausedFlag);
    }

    public boolean isDestroyed() {
        return hasFlags(destroyedFlag);
    }

    public boolean isFinished() {
        return hasFlags(finishedFlag);
    }

    public boolean isSaveInstanceState() {
        return hasFlags(savedInstanceFlag);
    }


    public void markCreated() {
        addFlags(createdFlag);
        logState("Create");
    }

    /**
     * Resuming clears both the saved-instance and paused bits. Created, destroyed and finished
     * stay as they were.
     */
    public void markResumed() {
        removeIfPresent(savedInstanceFlag);
        removeIfPresent(pausedFlag);
        logState("Resume");
    }

    public void markDestroyed() {
        addFlags(destroyedFlag);
        logState("Destroy");
    }

    public void markSaveInstanceState() {
        addFlags(savedInstanceFlag);
        logState("SaveInstanceState");
    }

    public void markPaused() {
        addFlags(pausedFlag);
        logState("Pause");
    }

    public void markFinished() {
        addFlags(finishedFlag);
    }

    private void logState(String what) {
        AppLog.info("ActivityStateMask: " + what + " " + this);
    }

    @Override
    public String toString() {
        // Names are appended in a fixed order with a trailing space each, e.g. created plus paused
        // gives "created paused "; with no bits set the result is empty.
        StringBuilder result = new StringBuilder();
        if (isCreated()) result.append("created ");
        if (isPaused()) result.append("paused ");
        if (isFinished()) result.append("finished ");
        if (isSaveInstanceState()) result.append("save instance ");
        if (isDestroyed()) result.append("destroyed ");
        return result.toString();
    }
}
