/*
 * Keeps one process-wide key handler, set by subclasses through setInstance; getInstance returns
 * null until one is set, and handleKey processes a key press for an activity.
 */
package atws.activity.base;

import android.app.Activity;

public abstract class ActivityHandler {

    private static ActivityHandler instance;

    public static ActivityHandler getInstance() {
        return instance;
    }

    protected void setInstance(ActivityHandler knownHandler) {
        instance = knownHandler;
    }

    protected ActivityHandler() {

    }

    public abstract void handleKey(char key, Activity ctx);

}
