/*
 * Relays quotes-table row callbacks to the bound quotes fragment. When a row reports a data
 * availability code, it may post the fragment's availability check to the UI thread. For delayed
 * or frozen data whose source key and value are both non-empty, it detaches itself from the row
 * and, on first run with no stored entry for that pair, asks the fragment to show the availability
 * dialog. The fragment is swapped through setFragment and checked for null before each use, since
 * it can be cleared while posted work is pending.
 */
package atws.activity.quotes;

import alerts.FilterOption;
import app.core.AppLog;
import app.control.MktDataAvailability;
import atws.app.ClientManager;
import atws.shared.activity.quotes.QuotesListener;
import atws.shared.activity.quotes.QuotesTableRow;
import atws.shared.persistent.AppPersistentStorage;

/**
 * Holder for quotes listener callback implementation.
 */
public class QuotesRowListener implements QuotesListener {
    private BaseQuotesFragment fragment;

    /**
     * One instance serves every row; it reads the fragment field when it runs, so it uses whatever
     * fragment is bound at that moment rather than at posting time.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (fragment != null) {
                fragment.checkDataAvailability();
            }
        }
    };

    /**
     * Creates listener object.
     *
     * @param fragment - fragment with any of quotes.
     */
    QuotesRowListener(BaseQuotesFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Sets fragment associated with listener.
     *
     * @param fragment - Fragment with quotes table.
     */
    public void setFragment(BaseQuotesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRowSelected(final QuotesTableRow row) {
        // A null code means availability is not known yet, so nothing happens and the row keeps
        // this listener for a later callback.
        String dauStr = row.getRecord().getDataAvailabilityCode();
        if (dauStr != null) {
            // The availability check runs only while the alert service is visible and a fragment
            // is bound.
            if (ClientManager.initAlertService().isVisible() && fragment != null) {
                fragment.getActivity().runOnUiThread(refreshRunnable);
            }

            if (MktDataAvailability.isDelayedOrFrozen(dauStr)) {
                final String availabilityCode = row.getSource().getKey();
                final String suffix = row.getSource().getValue();
                if (AppLog.isNotEmpty(availabilityCode) && AppLog.isNotEmpty(suffix)) {
                    // Detached before the dialog decision, so later updates of this row no longer
                    // reach this listener even when no dialog is shown.
                    row.clearListener();
                    // The dialog is offered only on the alert service's first run and only when
                    // storage holds no availability entry for this key and suffix pair.
                    if (ClientManager.initAlertService().isFirstRun() && AppPersistentStorage.getInstance().findDataAvailability(availabilityCode, suffix) == null && fragment != null) {
                        fragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread because setFragment(null) may run
                                // between posting and execution.
                                if (fragment != null) {
                                    fragment.showDataAvailabilityDialog(String.valueOf(row.getContractKey()), new FilterOption(suffix, availabilityCode));
                                }
                            }
                        });
                    }
                }
            } else {
                // Data that is neither delayed nor frozen needs no dialog, so the row is detached
                // at once.
                row.clearListener();
            }
        }
    }

    @Override
    public void onQuotesChanged() {
        if (fragment != null) {
            fragment.onQuotesAdapterChanged();
        }
    }
}
