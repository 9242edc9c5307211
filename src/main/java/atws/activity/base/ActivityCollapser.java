/*
 * Singleton that collapses the activity stack by finishing activities until one matches a stored
 * target. collapseTo records the target predicate, an optional done callback and optional result
 * data, then finishes the current activity. tryCollapse is then called with each activity reached
 * and returns true while collapsing should continue. At the target it runs the callback, passes
 * the result and clears the state. A login activity is never finished; reaching one before the
 * target abandons the collapse and opens the default navigation activity. All state lives in the
 * single instance, so starting a new collapse discards any pending one.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.Intent;

import app.core.AppLog;
import app.core.Predicate;

import atws.activity.menu.ActivityNavMenuHandler;
import atws.app.LoginSubscription;
import atws.shared.activity.base.ActivityCallback;
import atws.shared.connection.Providers;

/**
 * Finishes activities one after another until a target activity is reached.
 */

public class ActivityCollapser {

    private ActivityCollapser() {
    }

    /**
     * Result code and Intent set on the activity being finished and later passed to the target
     * through passActivityResult.
     */
    public static class CollapseResult {
        private Intent data;
        private int resultCode;
        private int requestCode;

        Intent getData() {
            return data;
        }

        int getResultCode() {
            return resultCode;
        }

        int getRequestCode() {
            return requestCode;
        }
    }

    private ActivityCallback onDoneListener;
    /**
     * Non-null exactly while a collapse is in progress; isCollapsing reads it.
     */
    private Predicate<Object> collapseTarget;
    private static ActivityCollapser instance = new ActivityCollapser();
    private CollapseResult resultData;

    public static ActivityCollapser getInstance() {
        return instance;
    }

    /**
     * @return <b>true</b> if ActivityCollapser is in collapse mode
     */
    public boolean isCollapsing() {
        return collapseTarget != null;
    }

    /**
     * Passes no class, so the target predicate falls through to the navigation-root criteria.
     */
    public void collapseToRoot(Activity currentActivity, ActivityCallback onDone) {
        collapseTo(currentActivity, null, onDone, null, new Predicate<Object>() {
            @Override
            public boolean test(Object s) {
                return ActivityNavMenuHandler.isNavigationRoot2(s);
            }

            @Override
            public String toString() {
                return "Collapse to Navigation root";
            }
        });
    }

    public void collapseToClass(Activity currentActivity, Class<?> collapseToActivity) {
        collapseTo(currentActivity, collapseToActivity, null, null, null);
    }

    public void collapseToClassWithListener(Activity currentActivity, Class<?> collapseToActivity, ActivityCallback onDone) {
        collapseTo(currentActivity, collapseToActivity, onDone, null, null);
    }

    /**
     * The target matches by exact class when targetClass is given, so subclasses do not match.
     * Otherwise it delegates to targetCriteria.
     */
    private void collapseTo(Activity currentActivity, final Class<?> targetClass, ActivityCallback onDone,
                            CollapseResult data, final Predicate<Object> targetCriteria) {
        // Cleared first so callbacks or results from an earlier pending collapse cannot leak into
        // this one.
        clearState();
        final Predicate<Object> target = new Predicate<Object>() {
            @Override
            public boolean test(Object activity) {
                return targetClass != null ? activity.getClass().equals(targetClass) : targetCriteria.test(activity);
            }

            @Override
            public String toString() {
                return "CollapseToActivity:" + targetClass + " targetCriteria:" + targetCriteria;
            }
        };

        AppLog.dbg(target.toString(), true);

        // When already on the target, no state is stored; only the done callback runs, and nothing
        // is finished.
        if (target.test(currentActivity)) {
            AppLog.dbg(target + " click ignored due to already collapsed", true);
            if (onDone != null) {
                finishCollapse(onDone, currentActivity);
            }
            return;
        }

        onDoneListener = onDone;
        resultData = data;
        collapseTarget = target;
        if (data != null) {
            // Set before finish so the result is attached to the activity being closed.
            currentActivity.setResult(data.getResultCode(), data.getData());
        }

        // The login activity is left open while the collapse state stays set, so the next
        // tryCollapse decides what happens.
        if (isActivityOf(currentActivity, LoginSubscription.onRetry())) {
            AppLog.logAlert("Attempt to collapse Login Activity!!!");
        } else {
            currentActivity.finish();
        }
    }

    /**
     * Target is reached when the predicate matches or onDoneListener.handleDone returns true.
     * finishCollapse then calls handleDone again. Example: collapsing to class X, an activity Y
     * returns true (keep finishing), X returns false, and with no collapse pending it also returns
     * false.
     */
    public boolean tryCollapse(Activity stoppedActivity) {
        boolean isCollapseCriteriaSet = collapseTarget != null;
        boolean isCollapseTargetReached = isCollapseCriteriaSet && (collapseTarget.test(stoppedActivity) || (onDoneListener != null && onDoneListener.handleDone(stoppedActivity)));

        // A login activity reached before the target ends the collapse and starts the default
        // navigation activity instead.
        if (isCollapseCriteriaSet && !isCollapseTargetReached && AppLog.areEqual(LoginSubscription.onRetry(), stoppedActivity.getClass())) {
            AppLog.logAlert("Attempt to collapse Login Activity!!! " 
            + "colapseTo:" + collapseTarget + " onDone:" + onDoneListener + " data:" + resultData 
            + "\nFalling back to watchlist");
            clearState();

            // fall back to the default activity
            Intent intent = new Intent(stoppedActivity, Providers.getNavigation().getDefaultActivityClass());
            intent.putExtra("from_nav_menu", true);
            stoppedActivity.startActivity(intent);

            isCollapseCriteriaSet = false; // Set to false so that we won't enter the next block
        }

        if (isCollapseCriteriaSet && isCollapseTargetReached) {
            if (onDoneListener != null) {
                finishCollapse(onDoneListener, stoppedActivity);
            }


            // Non-BaseActivity instances count as created. For a BaseActivity not yet created, the
            // state is kept so a later call can deliver the result.
            if (stoppedActivity instanceof BaseActivity ? ((BaseActivity<?>) stoppedActivity).states().isCreated() : true) {
                if (resultData != null) {
                    if (stoppedActivity instanceof BaseActivity) {
                        ((BaseActivity<?>) stoppedActivity).passActivityResult(resultData);
                    } else {
                        AppLog.logAlert("Failed to pass result data to non base activity:" + stoppedActivity);
                    }
                }
                clearState();
            } else {
                // create state not passed yet: keep the collapse data and try again later
                AppLog.dbg("activity not yet passed create state - leave collapse data: " + stoppedActivity, true);
            }
        }

        // Computed from locals, so it is unaffected by clearState having run above.
        return isCollapseCriteriaSet && !isCollapseTargetReached;
    }

    /**
     * handleDone's value is passed to a BooleanListener activity and to onCollapsed. A false value
     * also makes a BaseActivity skip its next subscribe.
     */
    private void finishCollapse(ActivityCallback onDone, Activity stoppedActivity) {
        boolean toggleValue = onDone.handleDone(stoppedActivity);
        if (stoppedActivity instanceof BooleanListener) {
            ((BooleanListener) stoppedActivity).onToggled(toggleValue);
        }
        onDone.onCollapsed(stoppedActivity, toggleValue);
        skipSubscribeIfIncomplete(stoppedActivity, toggleValue);
    }

    private static void skipSubscribeIfIncomplete(Activity activity, boolean isComplete) {
        if (!isComplete && activity instanceof BaseActivity) {
            // final target not reached yet: the current activity must not subscribe
            AppLog.dbg("collapse is done; final target is not yet reached; skip subscribe for " + activity, true);
            ((BaseActivity<?>) activity).ignoreSubscribeRequest();
        }
    }

    private void clearState() {
        onDoneListener = null;
        resultData = null;
        collapseTarget = null;
    }

    public static boolean isActivityOf(Activity activity, Class<?> targetClass) {
        // A null class becomes a null name for the comparison.
        return isActivityNamed(activity, targetClass == null ? null : targetClass.getName());
    }

    public static boolean isActivityNamed(Activity activity, String name) {
        // A null activity never matches.
        return activity != null && AppLog.isSameClassName(activity.getClass().getName(), name);
    }
}
