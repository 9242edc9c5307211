/*
 * Waits for two allocation replies for one account code, global models and groups with profiles,
 * and calls onAllDataReceived once both have arrived. subscribe resets both flags, starts a
 * fallback scheduler and registers two runnables with the holder's request manager. Each runnable
 * sets its own flag and runs checkAndFire. If the scheduler task runs first, it logs an alert and
 * posts a task that forces both flags on, so subclasses still get the callback. unsubscribe
 * cancels the scheduler and removes both runnables.
 */
package account;

import atws.shared.app.BaseTwsPlatform;
import app.control.Control;
import app.core.AppLog;
import app.core.Scheduler;

public abstract class AllocationDataListener {
    private final String accountCode;

    private boolean globalModelsReceived;
    private boolean groupsAndProfilesReceived;

    private final Runnable globalModelListener = new Runnable() {
        @Override
        public void run() {
            globalModelsReceived = true;
            checkAndFire();
        }

        @Override
        public String toString() {
            return "AllocationDataGlobalModelsProfileListener.globalModelListener:" + accountCode;
        }
    };

    private final Runnable groupsAndProfilesListener = new Runnable() {
        @Override
        public void run() {
            groupsAndProfilesReceived = true;
            checkAndFire();
        }

        @Override
        public String toString() {
            return "AllocationDataGlobalModelsProfileListener.groupsAndProfilesListener:" + accountCode;
        }
    };

    /**
     * Replaced on every subscribe; the previous one is cancelled first, so a stale timeout cannot
     * force the flags of the new round.
     */
    private Scheduler snoozer;

    public AllocationDataListener(String accountCode) {
        this.accountCode = accountCode;
    }

    protected abstract void onAllDataReceived();

    public boolean isGlobalModelsReceived() {
        return globalModelsReceived;
    }

    public boolean isGroupsAndProfilesReceived() {
        return groupsAndProfilesReceived;
    }

    private static Control getControl() {
        return Control.getInstance();
    }

    public void subscribe() {
        if (snoozer != null) {
            snoozer.cancel();
        }
        globalModelsReceived = false;
        groupsAndProfilesReceived = false;

        // Created with 1000L; its task logs an alert and then hands the flag change and check to
        // BaseTwsPlatform.post.
        snoozer = Scheduler.create("AllocationDataGlobalModelsProfileListener-" +accountCode + "-Alloc-Snoozer", 1000L, new Runnable() {
            @Override
            public void run() {
                AppLog.logAlert("AllocationDataGlobalModelsProfileListener.subscribe-" + accountCode + " stopped Allocation listening since no response back too long notifying");
                BaseTwsPlatform.post(new Runnable() {
                    @Override
                    public void run() {
                        globalModelsReceived = true;
                        groupsAndProfilesReceived = true;
                        checkAndFire();
                    }
                });
            }
        });

        AllocationDataRequestManager manager = getControl().getAllocationHolder().getListener();
        // With the order manager disabled, no global-model request is made and that half counts as
        // received at once.
        if (getControl().getOrderManager().isEnabled()) {
            manager.subscribe(AllocationDataRequestManager.RequestType.GLOBAL_MODELS, globalModelListener);
        } else {
            globalModelsReceived = true;
        }
        manager.subscribe(AllocationDataRequestManager.RequestType.GROUPS_PROFILES, groupsAndProfilesListener);
    }

    private void checkAndFire() {
        // Cancels the timeout before notifying, so the timeout task is not left pending; the
        // callback runs each time this finds both flags set.
        if (globalModelsReceived && groupsAndProfilesReceived) {
            if (snoozer != null) {
                snoozer.cancel();
            }
            onAllDataReceived();
        }
    }

    public void unsubscribe() {
        if (snoozer != null) {
            snoozer.cancel();
        }

        AllocationDataRequestManager manager = getControl().getAllocationHolder().getListener();
        // Both runnables are removed, even when global models were never requested.
        manager.unsubscribe(globalModelListener);
        manager.unsubscribe(groupsAndProfilesListener);
    }
}
