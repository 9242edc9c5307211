/*
 * Shows scanner results with a panel offering two actions. One saves the current page as a
 * watchlist and reports the outcome in a snack bar. The other opens the scanner in quotes through
 * the navigator subscription, using the extras that QuotesFromScannerActivity packed. The
 * subscription is restored from the fragment arguments, the adapter drops the field-id column and
 * gates row notifications, and opened contract details are marked transparent.
 */
package atws.activity.quotes;

import fields.FieldIds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.control.Control;
import app.control.ContractRecord;
import data.quote.Quote;
import text.TextTemplates;

import atws.activity.base.SharedActivityMenuController;
import atws.app.R;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.activity.quotes.QuotesTableRow;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.localization.AppResources;
import atws.shared.util.ResultCallback;
import atws.shared.util.UiUtils;

import java.util.List;

public class QuotesFromScannerFragment extends QuotesSearchFragment {

    @Override
    public QuotesAdapter createQuotesAdapter(QuotePage page, boolean subscribed) {
        // Row change notifications go through only while getDispatcherOrNull() returns true.
        return new QuotesAdapter(this, page, subscribed, m_tableRowListener, quotesSubscription()) {
            @Override
            public void notifyRowsChanged() {
                if (Control.getInstance().stopAuth().getDispatcherOrNull()) {
                    super.notifyRowsChanged();
                }
            }

            @Override
            public List<Integer> getVisibleRowIndices() {
                List<Integer> columnFieldIds = super.getVisibleRowIndices();
                // The cast to Integer selects remove(Object), so the field id value is removed
                // rather than the element at that index.
                columnFieldIds.remove((Integer) FieldIds.fieldId.intValue());
                return columnFieldIds;
            }
        };
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateViewGuarded(inflater, container, savedInstanceState);

        // The scanner panel is always shown on this screen.
        UiUtils.setVisibleOrGone(view.findViewById(R.id.runned_scanner_panel), true);

        View saveButton = view.findViewById(R.id.save_symbols);
        // Each button is optional in the layout; a missing one simply gets no listener.
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On success the result object is taken as the saved page name and formatted
                    // into the saved message with a check; on failure the error text is shown
                    // without one.
                    QuotesPageTracker.applyPageSettings(pageTracker().getCurrentPage(), new ResultCallback() {
                        @Override
                        public void onResult(Object retObject) {
                            onSaved((String) retObject);
                        }

                        public void onSaved(String pageName) {
                            showSnackBar(TextTemplates.format(AppResources.getString(R.string.SCANNER_SAVED_AS_WATCHLIST), pageName), true);
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            showSnackBar(errorMessage, false);
                        }
                    });
                }
            });
        }

        View addToMonitorButton = view.findViewById(R.id.add_to_monitor);
        if (addToMonitorButton != null) {
            addToMonitorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the extras written by QuotesFromScannerActivity.createStartIntent;
                    // booleans that are absent default to false.
                    Bundle bundle = getArguments();
                    String scannerCode = bundle.getString("atws.activity.QuotesFromScannerActivity.scannerId");
                    String scannerName = bundle.getString("atws.quotes.pageName");
                    boolean readOnly = bundle.getBoolean("atws.activity.QuotesFromScannerActivity.scannerReadOnly");
                    boolean collapseActivityStack = bundle.getBoolean("atws.intent.collapse.stack.on.done");
                    QuotesSubscription quotesSubscription = quotesSubscription();
                    // Only a QuotesNavigator can open quotes; createQuotesSubscription makes one
                    // when none is registered, but if the located subscription is another type the
                    // click does nothing.
                    if (quotesSubscription instanceof QuotesNavigator) {
                        ((QuotesNavigator) quotesSubscription).openQuotes(scannerCode, scannerName, readOnly, collapseActivityStack);
                    }
                }
            });
        }
        return view;
    }

    void showSnackBar(String text, final boolean showCheck) {
        final String messageText = text;
        // Runs on the app thread; falls back to a long toast on the current activity when no
        // coordinator view is found, and shows nothing when there is no activity either.
        UiUtils.runOnAppThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = activity();
                View coordinator = activity != null ? activity.findViewById(R.id.coordinator) : null;
                if (coordinator != null) {
                    UiUtils.showCheckSnackbar(activity, coordinator, messageText, showCheck);
                } else if (SharedActivityMenuController.getCurrentActivity() != null) {
                    Toast.makeText(SharedActivityMenuController.getCurrentActivity(), messageText, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onListItemClick(int position, RecyclerView.Adapter recyclerView) {
        // The click reaches the base handler when getDispatcherOrNull() is false or the row is not
        // selectable; otherwise it is consumed here.
        QuotesTableRow row = ((QuotesAdapter) recyclerView).getSortedRow(position);
        if (!Control.getInstance().stopAuth().getDispatcherOrNull() || !row.isSelectable())
            super.onListItemClick(position, recyclerView);
    }

    @Override
    protected QuotesSubscription createQuotesSubscription() {
        // Reuses a registered subscription when found, or creates a navigator; either way it is
        // restored from the arguments on every creation.
        QuotesPageRestorer qs = locateSubscription();
        if (null == qs) {
            qs = new QuotesNavigator(createSubscriptionKey());
        }
        qs.restoreState(getArguments());
        return qs;
    }

    @Override
    protected Intent createOpenContractDetailsIntent(Quote qc, ContractRecord contactRecord, ContractSelectedParcelable[] openOtherContracts) {
        Intent intent = super.createOpenContractDetailsIntent(qc, contactRecord, openOtherContracts);
        // Contract details open with the same transparent flag that this screen's own start intent
        // carries.
        intent.putExtra("atws.activity.transparent", true);
        return intent;
    }

}
