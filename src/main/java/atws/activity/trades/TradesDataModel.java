/*
 * Keeps the trades subscription and its filter for a trades screen, passing the binder's subscribe
 * and unsubscribe calls on to a TradesModel. The model shows errors as dialogs and runs UI work on
 * the bound activity, or through Platform.post when none is attached. It takes its key from the
 * current sort order. A filter change may be passed on to a listener, can force a resubscribe and
 * always clears the loaded trades, and table changes and resubscribes reach a bound
 * TradesFragment.
 */
package atws.activity.trades;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import app.orders2.Symbol;
import app.trades.TradeKey;
import app.trades.TradesModel;
import atws.app.Platform;
import atws.app.R;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;
import app.core.AppLog;
import fields.FieldIds;
import fields.FieldSet;

public class TradesDataModel extends ActivityStateBinder implements TradeFilter {
    private TradesModel tradesSubscription = new TradesModel() {
        @Override
        protected void showError(String msg) {
            // Both the fragment binding and the activity are checked for null.
            FragmentActivity activity = getFragment() == null ? null : getFragment().getFragment().getActivity();
            if (activity != null)
                new AlertDialog.Builder(activity).setMessage(msg).setPositiveButton(R.string.CLOSE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
        }

        @Override
        protected void runOnUi(Runnable task) {
            Activity activity = getFragment() == null ? null : getFragment().getFragment().getActivity();
            if (activity == null) {
                // With no activity attached, the task is posted through Platform.post rather than
                // dropped.
                Platform.post(task);
            } else {
                activity.runOnUiThread(task);
            }
        }

        @Override
        protected FieldSet createKey() {
            // The field is read at call time, so a later setSortOrder changes the key used from
            // then on.
            return sortOrder;
        }
    };

    @Override
    public boolean setFilter(Symbol filter, Object origin, boolean force) {
        // Filters passed here must be TradeKey instances, because the value is cast.
        return applyFilter((TradeKey) filter, origin, force);
    }

    @Override
    protected void onSubscribed() {
        AppLog.info("TradesSubscription: subscribing...");
        // Subscribes with the current filter, which may be null.
        tradesSubscription.subscribe(filter);
    }

    @Override
    protected void onUnsubscribe() {
        AppLog.info("TradesSubscription: unsubscribing...");
        tradesSubscription.unsubscribe();
    }

    private BaseSubscription filterListener;

    private TradeKey filter;
    /**
     * Position of the selected filter kind; applyFilter turns it into the kind bit 1 <<
     * filterIndex when it is given a null filter.
     */
    private int filterIndex;
    private FieldSet sortOrder = new FieldSet();

    TradesDataModel(BaseSubscription.SubscriptionKey key, BaseSubscription filterListener) {
        super(key);
        this.filterListener = filterListener;
        // The callback runs when the table changes and only reaches a fragment that is a
        // TradesFragment.
        tradesSubscription.setCallback(new Runnable() {
            @Override
            public void run() {
                AppLog.info("TradesDataModel.TableChanged");
                Fragment f = getFragment() != null ? getFragment().getFragment() : null;
                if (f != null && f instanceof TradesFragment) {
                    ((TradesFragment) f).dataChanged();
                }
            }
        });
    }

    public TradesModel getTradesSubscription() {
        return tradesSubscription;
    }

    public int getFilterIndex() {
        return filterIndex;
    }

    public TradeKey getFilter() {
        return filter;
    }

    public void setFilterIndex(int filterIndex) {
        this.filterIndex = filterIndex;
    }

    public boolean setSortOrder(FieldSet param) {

        FieldSet old = sortOrder;
        sortOrder = param;
        return FieldIds.isSame(old, sortOrder);
    }

    @Override
    public void resubscribeAll() {
        super.resubscribeAll();
        Fragment f = getFragment() != null ? getFragment().getFragment() : null;
        if (f != null && f instanceof TradesFragment) {
            ((TradesFragment) f).resubscribed();
        }
    }

    public boolean applyFilter(TradeKey newFilter, Object origin, boolean force) {
        // A null filter is compared as the kind for the current index; with filterIndex 2 that is
        // TradeKey.ofKind(4).
        TradeKey fil = newFilter == null ? TradeKey.ofKind(1 << filterIndex) : newFilter;
        if (!AppLog.areEqual(filter, fil)) {
            // The stored value is newFilter itself, so it stays null when null was passed.
            filter = newFilter;
            // Only changes that come from this model or from a TradesFragment are passed to the
            // listener, with this model as the origin.
            if (origin == this || origin instanceof TradesFragment) {
                if (filterListener != null && filterListener instanceof TradeFilter) {
                    ((TradeFilter) filterListener).setFilter(newFilter, this, force);
                }
            }
            if (force) {
                if (isSubscribed()) {
                    // If subscribed, the resubscribe leads to resubscribed() on the fragment; if
                    // not, subscribing starts with the new filter.
                    resubscribeAll();
                } else {
                    onSubscribed();
                }
            }

            // The loaded trades are dropped on every accepted change, forced or not.
            tradesSubscription.clearTrades();
            return true;
        }
        // An equal filter changes nothing and returns false.
        return false;
    }
}
