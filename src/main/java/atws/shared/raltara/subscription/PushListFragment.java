/*
 * Keeps the push message table in step with PushManager while it is attached. onAttach registers a
 * listener and reloads every stored subscription as a PushItem; onDetach unregisters the listener.
 * Rows stay sorted newest first by subscription date. A new subscription is added unless an equal
 * one is already shown, and clear-all triggers a full reload. After a reload, the selected row, or
 * the latest active subscription if selectLatest was set, is found and expanded through the
 * attached PushListAdapter. Row changes run in Runnables passed to post.
 */
package atws.shared.raltara.subscription;

import app.table.Row;

import atws.shared.localization.AppResources;
import atws.shared.ui.table.PausableTableModel;
import atws.shared.ui.table.RowMatcher;

import com.raltara.service.PushSubscription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PushListFragment extends PausableTableModel {
    /**
     * Built once, when the class loads, with the literal ${companyName} text as the format
     * argument; getHeader returns this same string for every instance.
     */
    public static final String noMessagesText = AppResources.getFormattedString(AppResources.StringIds.NO_IB_PUSH_MESSAGES_AVAILABLE, "${companyName}");

    /**
     * A one-shot flag: selectSubscription clears it once it is used.
     */
    private boolean selectLatest;

    private final static Comparator<PushItem> newestFirst = new Comparator<PushItem>() {
        @Override
        public int compare(PushItem t1, PushItem t2) {
            // The same-reference check skips the date lookup. Otherwise the arguments are reversed
            // so that later dates sort first: a row dated 10:05 comes before one dated 09:30.
            if (t1 == t2) {
                return 0;
            } else {
                return t2.getSubscription().getDate().compareTo(t1.getSubscription().getDate());
            }
        }
    };

    public PushListFragment() {
        super(null);
    }

    /**
     * The text shown while there are no rows.
     */
    @Override
    public String getHeader() {
        return noMessagesText;
    }

    public void setSelectLatest(boolean selectLatest) {
        this.selectLatest = selectLatest;
    }

    private void reloadSubscriptions() {
        post(new Runnable() {
            @Override
            public void run() {
                // The new rows are built from the manager's copy before clearRows runs. The table
                // is then refilled, sorted and announced once. Selection is restored last because
                // it searches the new rows.
                final List<Row<?, ?>> list = new ArrayList<Row<?, ?>>();
                for (PushSubscription sub : PushManager.getInstance().getSubscriptions()) {
                    list.add(new PushItem(sub));
                }
                clearRows();
                getRows().addAll(list);
                Collections.sort(getRows(), newestFirst);
                fireTableChanged();
                selectSubscription();
            }
        });
    }

    public void selectSubscription() {
        // The listener must be a PushListAdapter or null; any other type throws
        // ClassCastException.
        PushListAdapter list = (PushListAdapter) getListener();
        PushItem item = list != null ? list.getSelectedRow() : null;
        PushSubscription selectedSubscription = null;

        if (item != null) {
            selectedSubscription = item.getSubscription();
        } else if (selectLatest && list != null) {
            selectedSubscription = PushManager.getInstance().latestSubscription();
            selectLatest = false;
        }

        if (selectedSubscription != null) {
            final PushSubscription target = selectedSubscription;
            int index = list.indexOfRow(new RowMatcher<PushItem>() {
                @Override
                public boolean matches(PushItem row) {
                    return row.getSubscription().equals(target);
                }
            });

            // An index of -1 means no row holds an equal subscription, for example after a clear,
            // so the expand state is left alone.
            if (index >= 0) {
                list.resetRows();
                list.canExpand(index);
            }
        }
    }

    private final PushManager.PushListener pushListener = new PushManager.PushListener() {
        @Override
        public void onAdded(final PushSubscription s) {
            post(new Runnable() {
                @Override
                public void run() {
                    // This is a linear scan comparing with equals, so a subscription reported
                    // twice, whether by this listener or by a reload, still gets only one row.
                    for (Object row : getRows()) {
                        if (row instanceof PushItem && ((PushItem) row).getSubscription().equals(s)) {
                            return;
                        }
                    }
                    final PushItem item = new PushItem(s);
                    getRows().add(item);
                    Collections.sort(getRows(), newestFirst);
                    fireTableChanged();
                }
            });
        }

        @Override
        public void onAllCleared() {
            // A clear-all rebuilds the table from the manager rather than just emptying it, so the
            // rows match what the manager holds when the posted reload runs.
            reloadSubscriptions();
        }
    };

    @Override
    public void onAttach() {
        super.onAttach();
        // Registering before the reload is safe because onAdded drops any subscription the reload
        // has already added.
        PushManager.getInstance().addListener(pushListener);
        reloadSubscriptions();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        PushManager.getInstance().removeListener(pushListener);
    }
}
