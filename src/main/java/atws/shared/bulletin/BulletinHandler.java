/*
 * Keeps the in-memory list of bulletins received from the server, tracks which one is current, and
 * decides when an unread popup bulletin should be shown as a dialog. Incoming bulletins, expiries,
 * clearing and loading are posted to the platform thread, so the list, current id and read state
 * are changed on that one thread. Read state lives in a ReadBulletinsData object that is loaded
 * from, and saved to, the user's persistent store. After each change, refreshUi tells the visible
 * activity and reschedules the popup check. That check then runs on a 500 ms debounce.
 */
package atws.shared.bulletin;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import app.control.Control;
import app.core.AppLog;
import app.core.ObjectList;
import app.core.Predicate;
import app.core.Scheduler;

import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.login.LoginView;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.WorkerThread;
import atws.shared.connection.Providers;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;

import bulletins.Bulletin;

import java.util.HashMap;
import java.util.Map;

public class BulletinHandler implements bulletins.BulletinListener {
    /**
     * Highest server id seen in the current run of increasing ids; 0 means none has been seen
     * since start or clearAll.
     */
    private int lastServerId;
    /**
     * Server id of the bulletin being shown; Integer.MIN_VALUE means no current bulletin.
     */
    private int currentId = Integer.MIN_VALUE;
    /**
     * Replaced wholesale by readPersisted; starts empty, so every bulletin with a server id counts
     * as unread until state is loaded.
     */
    private ReadBulletinsData readData = new ReadBulletinsData("");
    /**
     * Set only from the most recently arrived bulletin, so one read or non-popup arrival stops
     * further popup scheduling.
     */
    private boolean popupPending;
    /**
     * Created in a posted task, so it is null until that task has run on the platform thread.
     */
    private Handler handler;
    /**
     * Runs on the handler after the debounce delay and shows the newest unread popup, unless the
     * visible activity is an ActivityMarker.
     */
    private  final Runnable popupRunnable = new Runnable() {
        @Override
        public void run() {
            Activity activity = activityProvider.getActivity();
            if (!(activity instanceof ActivityMarker)) {
                int id = findPopupId();
                if (id > -1) {
                    showPopup(activity, id);
                }
            }
        }
    };

    private BulletinListener listener;
    /**
     * Bulletins in arrival order; positions here are the indexes used by findIndex, getAdjacent
     * and navigate.
     */
    private final ObjectList bulletins = new ObjectList();
    /**
     * Pending ten-minute removal tasks keyed by their scheduler, so shutdown can cancel each timer
     * and remove its bulletin at once.
     */
    private final Map<Scheduler, ExpiryTask> removers = new HashMap<>();
    private final ActivityStateBinder<Activity> activityProvider;

    public enum Direction {
        PREVIOUS, NEXT, START, STOP
    }

    public BulletinHandler(ActivityStateBinder<Activity> ac) {
        activityProvider = ac;
        // new Handler() binds to the looper of the thread that runs this posted task, so popup
        // callbacks come back on the platform thread.
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                handler = new Handler();
            }
        });
    }

    public boolean hasNext() {
        return getAdjacent(Direction.NEXT) != null;
    }

    public boolean hasPrevious() {
        return getAdjacent(Direction.PREVIOUS) != null;
    }

    public boolean hasBulletins() {
        return bulletins.size() > 0;
    }

    public int size() {
        return bulletins.size();
    }

    private void setCurrentId(int id) {
        currentId = id;
    }

    public void setListener(BulletinListener listener) {
        this.listener = listener;
    }

    public boolean isCurrentRead() {
        if (bulletins.size() == 0) {
            return true;
        } else {
            // Despite the name, this is true only when no bulletin at all is unread, not just the
            // current one.
            return findUnreadIndex() < 0;
        }
    }

    /**
     * Returns the index of the first unread popup, or else the first unread regular bulletin, or
     * -1; e.g. with unread regular at 0 and unread popup at 2 it returns 2.
     */
    public int findUnreadIndex() {
        int regularUnread = -1;
        int result = -1;
        for (int i = 0; i < bulletins.size(); i++) {
            Bulletin bulletin = (Bulletin) bulletins.get(i);
            boolean unread = readData.isUnread(bulletin);
            if (unread) {
                // if any popup is unread - stop iteration and return it index
                if (bulletin.isPopup()) {
                    result = i;
                    break;
                // otherwise continue iteration since there are could be popup
                } else if (regularUnread == -1) {
                    regularUnread = i;
                }
            }
        }
        return result < 0 ? regularUnread : result;
    }

    public int countUnread() {
        int count  = 0;
        for (int i = bulletins.size() - 1; i > -1; i--) {
            Bulletin bulletin = (Bulletin) bulletins.get(i);
            boolean unread = readData.isUnread(bulletin);
            if (unread) {
                count++;
            }
        }
        return count;
    }

    /**
     * Compares server ids with AppLog.equalsIds, so a resent bulletin with an already listed id is
     * ignored.
     */
    private boolean isRegistered(final Integer msgServerId) {
        int i = bulletins.findIndex(new Predicate() {
            @Override public boolean test(Object o) {
                return AppLog.equalsIds(((Bulletin) o).getServerId(), msgServerId);
            }
        });
        return i >= 0;
    }

    public int getCurrentIndex() {
        return findIndex(false);
    }

    /**
     * Returns the index of the current bulletin.
     *
     * @param returnNewestUnread if true the first unread bulletin (popups first) becomes current.
     *
     */
    protected int findIndex(boolean returnNewestUnread) {
        // there is no current bulletin or no bulletins at all
        if (!returnNewestUnread) {
            // With no current id, the first bulletin stands in as current: a non-empty list gives
            // 0 and an empty one gives -1.
            if (currentId < 0 || bulletins.size() == 0) {
                return bulletins.size() <= 0 ? -1 : 0;
            }
        }

        int index = -1;
        // only select an unread bulletin as current if there is one
        if (returnNewestUnread && !isCurrentRead()) {
            index = findUnreadIndex();
            if(index >= 0) {
                // Selecting the unread bulletin also makes it current, so later calls without
                // selection keep returning it.
                currentId = ((Bulletin)bulletins.get(index)).getServerId();
            }
        }

        if (index < 0 && currentId > 0) {
            // found selected bulletin by id
            // and get it index
            index = bulletins.findIndex(new Predicate() {
                @Override public boolean test(Object o) {
                    return AppLog.equalsIds(((Bulletin) o).getServerId(), Integer.valueOf(currentId));
                }
            });
        }
        // A current id that is no longer in the list falls back to index 0, even when the list is
        // empty.
        return index < 0 ? 0 : index;
    }

    /**
     * Besides looking up a bulletin, a successful match also makes it current; negative ids are
     * rejected without searching.
     */
    public Bulletin getBulletinById(final int id) {
        if (id < 0) {
            return null;
        }
        int pos = bulletins.findIndex(new Predicate() {
            @Override
            public boolean test(Object o) {
                return ((Bulletin) o).getServerId().intValue() == id;
            }
        });

        if (pos > -1) {
            currentId = id;
            return (Bulletin) bulletins.get(pos);
        }
        return null;
    }

    /**
     * Show next/previous bulletin
     *
     * @param direction - next or previous bulletin
     */
    public void navigate(Direction direction) {
        // Does nothing without a listener, so the current id moves through navigate only while a
        // listener is set.
        if (listener != null) {
            Bulletin b = getAdjacent(direction);
            if (b != null) {
                setCurrentId(b.getServerId().intValue());
                listener.updateFromBulletinHandler(b);
            } else {
                AppLog.logAlert("Bulletins Handler: 'Show next/prev' failed since bulletin is null.");
            }
            refreshUi();
        }
    }

    /**
     * Finds the bulletin in the given direction relatively to currently shown, not the newest
     *
     * @return the next/previous bulletin or null if there is none
     */
    private Bulletin getAdjacent(Direction direction) {
        int current = getCurrentIndex();
        if (current < 0) {
            return null;
        }
        // Any direction other than NEXT steps back one, e.g. current index 2 gives 3 for NEXT and
        // 1 for PREVIOUS, START or STOP.
        current = (direction == Direction.NEXT) ? current + 1 : current - 1;
        return (current >= 0) && (current < bulletins.size()) ?
                (Bulletin) bulletins.get(current) :
                null;
    }

    @Override
    public void onBulletin(final Bulletin bulletin) {
        // Posted so that list changes happen on the platform thread whichever thread delivered the
        // bulletin.
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                processBulletin(bulletin);
                notifyListener();
                // Computed after processBulletin, whose own scheduleShowPopup still saw the
                // previous flag; the refreshUi that follows reschedules with this value.
                popupPending = bulletin.isPopup() && readData.isUnread(bulletin);
                refreshUi();
            }
        });
    }

    private void notifyListener() {
        BulletinListener lst = listener;
        if (lst == null) {
            return;
        }
        lst.updateFromBulletinHandler(getCurrentBulletin());
    }

    /**
     * Adds the bulletin to the list, replacing an older one for the same exchanges
     */
    private void processBulletin(final Bulletin bulletin) {
        final Integer msgServerId = bulletin.getServerId();
        // Bulletins without a server id are dropped, because read state and current selection are
        // keyed by that id.
        if (!bulletin.hasServerId()) {
            AppLog.info("Bulletins Handler: " + bulletin + " igored since wrong msg server ID=" + msgServerId);
            return;
        }

        if (isRegistered(msgServerId)) {
            AppLog.info("Bulletins Handler: " + bulletin + " igored since already registered in system.");
            return;
        }

        // A lower id than lastServerId clears all bulletins and read state; e.g. last 50 then 3
        // arrives leaves only 3, while 51 just raises lastServerId.
        if (lastServerId == 0 || lastServerId < msgServerId.intValue()) {
            lastServerId = msgServerId;
        } else if (lastServerId > msgServerId.intValue()) {
            bulletins.clear();
            readData.reset();
            lastServerId = msgServerId;
        }

        // Exchange specific bulletins may be updated in place:
        // a previous bulletin for the same exchanges is removed.
        if (bulletin.hasSpecificExchanges()) {
            if (AppLog.isDebugEnabled()) {
                AppLog.info("Bulletins Handler: is received exch. specific " + bulletin);
            }
            String exch = bulletin.getExchanges();
            Bulletin oldBulletin = null;

            // Only the first earlier bulletin with matching exchanges is replaced; removing it
            // also marks it read.
            for (int j = 0; j < bulletins.size(); j++) {
                Bulletin b = (Bulletin) bulletins.get(j);
                if (AppLog.equalsIgnoreEmpty(b.getExchanges(), exch)) {
                    oldBulletin = b;
                    break;
                }
            }

            // response to incoming rolling update
            if (oldBulletin != null) {
                if (AppLog.isDebugEnabled()) {
                    AppLog.info("Bulletins Handler: exch. specific " + bulletin + " replaced " + oldBulletin);
                }
                removeBulletin(oldBulletin);
            }

            // final resolution bulletins are removed after 10 minutes
            if (bulletin.isResolution()) {
                if (AppLog.isDebugEnabled()) {
                    AppLog.info("Bulletins Handler: FINAL exch. specific " + bulletin + " will be removed in 10 minutes.");
                }
                ExpiryTask ex = new ExpiryTask(bulletin);
                // The returned scheduler keys the task so cancelRemovers can stop it; when it
                // fires, ExpiryTask posts the removal back to the platform thread.
                Scheduler s = Scheduler.schedule("Exch_Resolution_Bulletin_Remover", 600000L, ex);
                removers.put(s, ex);
            }
        }

        if (bulletin.isPopup()) {
            if (AppLog.isDebugEnabled()) {
                AppLog.warn("Bulletins Handler:  added to top 'popup' " + bulletin);
            }
            bulletins.add(bulletin);
            // With no listener attached, a new popup becomes current so it is the bulletin later
            // shown.
            if (listener == null) {
                setCurrentId(msgServerId.intValue());
            }
        } else {
            bulletins.add(bulletin);
        }
        scheduleShowPopup();
    }

    private void removeBulletin(Bulletin bulletin) {
        // if current bulletin has been deleted - replace it by next one
        markAsRead(bulletin);
        if (Control.isAuthenticating()) {
            AppLog.info("Bulletins Handler:  remove bulletin ID=" + bulletin.getServerId() + "/ current ID=" + currentId);
        }
        // If the removed bulletin is current, the next one is preferred, then the previous one;
        // with neither, current is cleared to MIN_VALUE.
        if (currentId == bulletin.getServerId().intValue()) {
            int oldCurrent = currentId;
            if (hasNext()) {
                navigate(Direction.NEXT);
                Bulletin shown = getCurrentBulletin();
                if (AppLog.isDebugEnabled()) {
                    AppLog.warn("Current with ID='" + oldCurrent + "' has been removed and replaced by next with id=" + (shown != null ? (Object) shown.getServerId() : "none"));
                }
            } else if (hasPrevious()) {
                navigate(Direction.PREVIOUS);
                Bulletin shown = getCurrentBulletin();
                if (AppLog.isDebugEnabled()) {
                    AppLog.warn("Current with ID='" + oldCurrent + "' has been removed and replaced by previous with id=" + (shown != null ? (Object) shown.getServerId() : "none"));
                }
            } else {
                currentId = Integer.MIN_VALUE;
            }
        }
        bulletins.remove(bulletin);
        if (Control.isAuthenticating()) {
            AppLog.info("Bulletins Handler: " + bulletin + " has been removed.");
        }
    }

    public void markAsRead(final Bulletin bulletin) {
        // markRead returns false when the bulletin was already read, so UI refresh, saving and
        // Bulletin.show happen once per bulletin.
        if (readData.markRead(bulletin)) {
            refreshUi();
            savePersisted();
            WorkerThread.getInstance().submit(new Runnable() {
                @Override
                public void run() {
                    Bulletin.show(bulletin);
                }
            });
        }
    }

    public Bulletin getCurrentBulletin() {
        return findCurrentBulletin(false);
    }

    public Bulletin findCurrentBulletin(boolean bySelection) {
        int index = findIndex(bySelection);
        // When the index is -1 or out of range, the first bulletin becomes current; an empty list
        // yields null and an alert.
        Bulletin bulletin = index >= 0 && index < bulletins.size() ? (Bulletin) bulletins.get(index) : null;
        if (bulletin == null) {
            if (bulletins.size() > 0) {
                bulletin = (Bulletin) bulletins.get(0);
                // fall back to the first bulletin and make it current
                setCurrentId(bulletin.getServerId().intValue());
            } else {
                AppLog.logAlert("Bulletins Handler: Dialog has been opened without any Bulletin");
            }
        }
        return bulletin;
    }

    public void clearAll() {
        // Posted so clearing runs on the platform thread after any queued bulletin work.
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                bulletins.clear();
                currentId = Integer.MIN_VALUE;
                lastServerId = 0;
                readData.reset();
                refreshUi();
            }
        });
    }

    private void cancelRemovers() {
        // Each removal runs directly here rather than through the scheduler, marking those
        // bulletins read before shutdown saves.
        for (Scheduler s : removers.keySet()) {
            s.cancel();
            ExpiryTask ex = removers.get(s);
            if (ex != null) {
                ex.removeExpired();
            }
        }
        removers.clear();
    }

    private class ExpiryTask implements Runnable {
        private final Bulletin bulletin;

        private ExpiryTask(Bulletin bulletin) {
            this.bulletin = bulletin;
        }

        @Override
        public void run() {
            // The scheduler fires off the platform thread, so the removal is posted back to it.
            BaseTwsPlatform.post(new Runnable() {
                @Override
                public void run() {
                    removeExpired();
                    // notify the listener in case of current becomes null
                    notifyListener();
                }
            });
        }

        private void removeExpired() {
            removeBulletin(bulletin);
        }
    }


    public void loadState() {
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                readPersisted();
            }
        });
    }

    private void readPersisted() {
        PersistentStore pm = UserPersistentStorage.getStore();
        if (pm != null) {
            // The stored data replaces any read marks made before loading finished.
            readData = pm.getReadBulletinsData();
            AppLog.logWithFlag("Bulletins read data from persistent:" + readData, true);
        } else {
            AppLog.logWithFlag("Bulletins read data omitted from persistent!", true);
        }
    }

    public void shutdown() {
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                // Order matters: pending removals mark bulletins read first, then the read state
                // is saved, then clearAll posts the reset to run after this task.
                cancelRemovers();
                savePersisted();
                clearAll();
            }
        });
    }

    private void savePersisted() {
        PersistentStore pm = UserPersistentStorage.getStore();
        if (pm != null) {
            pm.setReadBulletinsData(readData);
        }
    }

    public void refreshUi() {
        Activity a = activityProvider.getActivity();
        if (a == null) {
            return;
        }
        // No bulletin UI refresh or popup scheduling happens while the login screen is visible.
        if (a instanceof LoginView) {
            return;
        }
        if (a instanceof BulletinsListener) {
            ((BulletinsListener) a).onBulletinsUpdated(this);
        }
        scheduleShowPopup();
    }

    /*
     * The popup bulletin is not shown immediately from the listener;
     * the UI gets 500 ms to be properly initialized first.
     */
    private void scheduleShowPopup() {
        if (popupPending) {
            // Removing the queued runnable first makes repeated calls debounce: only the last call
            // within 500 ms leads to a popup check.
            handler.removeCallbacks(popupRunnable);
            handler.postDelayed(popupRunnable, 500L); //give UI 500 msecs, to properly initialize
        }
    }

    private int findPopupId() {
        // Scans from the end, so the most recently added unread popup wins; it returns a server id
        // rather than an index.
        for (int i = bulletins.size() - 1; i > -1 ; i--) {
            Bulletin bulletin = (Bulletin) bulletins.get(i);
            if (readData.isUnread(bulletin) && bulletin.isPopup()) {
                return bulletin.getServerId();
            }
        }
        return -1;
    }

    private void showPopup(Activity a, int popupOrderId) {
        AppLog.info("Show bulletin dialog. Activity:" + a + " " + (listener == null));
        // Nothing is shown when a listener is attached or there is no activity.
        if (a == null || listener != null) {
            return;
        }
        if (popupOrderId > -1) {
            // Only AppCompatActivity has the support fragment manager needed to show the FYI
            // controller's dialog.
            if (a instanceof AppCompatActivity) {
                Bundle data = new Bundle();
                data.putInt("atws.act.order.orderId", popupOrderId);
                Providers.getFyiController()
                        .getDialog()
                        .show(
                                ((AppCompatActivity) a).getSupportFragmentManager(),
                                "PopupBulletin");
            }
        }
        refreshUi();
    }
}
