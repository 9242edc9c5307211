/*
 * Shared base for scanner list screens; each subclass supplies the adapter, the row click handling
 * and the view setup. init must run first: it picks a scanner from the launching intent, binds a
 * ScannerTable adapter to the host's list view, hands the scanner to the adapter's model, and
 * reuses or creates a quote subscription. handleScannerResult later relies on the adapter and
 * subscription set there. It writes edited filters into the stored scanner, saves the store and
 * resubscribes.
 */
package atws.shared.activity.scanner;

import alerts.FilterOption;
import alerts.ParamUtils;
import alerts.ScannerEntry;
import alerts.ScannerProfile;
import alerts.ScannerSearchItem;
import alerts.SettingsStore;
import alerts.TitledItem;
import app.core.AppLog;
import atws.shared.localization.AppResources;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

abstract public class ScannerBaseActivity<T extends ScannerTable> {

    /**
     * Store holding the saved scanner list, read by init and updated by handleScannerResult.
     */
    private static SettingsStore getManager() {
        return ScannerManager.getInstance();
    }

    protected ScannerListHost activity;
    protected TitledItem scanner;
    private T adapter;
    private ScannerQuoteSubscription subscription;
    private View view;

    public T getAdapter() {
        return adapter;
    }

    public TitledItem getScanner() {
        return scanner;
    }

    public ScannerQuoteSubscription getSubscription() {
        return subscription;
    }

    public void init(ScannerListHost activity, View view) {
        this.activity = activity;
        this.view = view;

        // obtain a scanner
        Bundle extras = activity.getIntent().getExtras();
        // getExtras() is dereferenced directly, so the host must be launched with an extras
        // bundle.
        String instrumentCode = extras.getString("INSTRUMENT_CODE");
        String blob = extras.getString("BLOB");
        String scannerName = extras.getString("SCANNER_NAME");
        List<TitledItem> scanners = getManager().getItems();

        // A BLOB extra takes priority: the scanner is built straight from the name and blob, and
        // the stored list and instrument code are not consulted.
        if (blob != null) {
            scanner = new ScannerEntry(scannerName, blob);
        } else {
            int recordIndex = -1;
            // The lookup runs only on a non-empty list. An empty list or a failed match both end
            // init here, before setupViews, which leaves adapter and subscription null.
            if (scanners.size() > 0) {
                recordIndex = ParamUtils.indexOfRecord(scanners, scannerName, instrumentCode);
            }
            if (scanners.size() == 0 || recordIndex < 0) {
                AppLog.logAlert(recordIndex < 0 ? "Open scanner not found! name=" + scannerName + " instrument=" + instrumentCode : "Scanners model is empty.");
                onScannerNotFound();
                return;
            }
            scanner = scanners.get(recordIndex);
        }

        setupViews();

        // restore previous subscription
        ScannerQuoteSubscription oldSubscription = activity.locateScannerQuoteSubscription();
        // The instrument of a subscription the host already holds is passed to createAdapter as
        // the previous model, or null when there is none.
        ScannerTableRow2 bid = oldSubscription == null ? null : oldSubscription.getInstrument();
        ListView list = this.activity.getListView();
        // The adapter is created only once per object, so a repeated init keeps the first one.
        if (adapter == null) {
            adapter = createAdapter(bid);
        }
        this.activity.addOrRemoveFabPlaceHolder();
        list.setAdapter(adapter);
        list.setOnItemClickListener(createItemClickListener());

        UiUtils.bindEmptyViewToView(view, list, adapter);

        ScannerTableRow2 model = adapter.getModel();
        // The model is given the scanner only after the adapter is attached to the list and bound
        // to the empty view.
        model.setScanner(scanner);

        // An existing subscription is kept as is. Only when the host has none is a new one created
        // for this model.
        subscription = oldSubscription == null ? activity.createScannerQuoteSubscription(model) : oldSubscription;
    }

    protected Activity getActivity() {
        return activity.getActivity();
    }

    public void handleScannerResult(int requestCode, Intent data) {
        // Only EDIT_SCANNER results are handled. The stored item is found by the result's name and
        // the instrument code, its exclusion and filters are replaced and the store is saved. That
        // same item then becomes the current scanner before every quote is resubscribed.
        if (requestCode == RequestCodes.EDIT_SCANNER) {
            String instrument = data.getStringExtra("INSTRUMENT_CODE");
            EditScannerLogic.EditFilterResult result = data.getParcelableExtra(EditScannerLogic.EditFilterResult.INTENT_EXTRA_KEY);
            List<FilterOption> scanners = ScannerManager.parseScanners(data);
            int indexToSave = ParamUtils.indexOfRecord(getManager().getItems(), result.getName(), instrument);
            ScannerSearchItem selectedItem = (ScannerSearchItem) getManager().getItems().get(indexToSave);
            ScannerProfile profile = selectedItem.getProfile();
            profile.setExclusion(result.getExchangeCode());
            profile.setFilters(scanners);
            getManager().save();

            this.scanner = selectedItem;
            this.adapter.getModel().setScanner(this.scanner);
            subscription.resubscribeAll();
        }
    }

    public void hideTableHeader(final String[] labels) {
        // Posted to the UI thread because view visibility has to be changed there.
        activity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.findViewById(AppResources.ViewIds.table_header).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds a fresh profile from the same extras that handleScannerResult reads, plus
     * SCANNER_TYPE_CODE, without touching the store.
     */
    public static ScannerProfile parseScannerModel(Intent data) {
        String instrument = data.getStringExtra("INSTRUMENT_CODE");
        EditScannerLogic.EditFilterResult result = data.getParcelableExtra(EditScannerLogic.EditFilterResult.INTENT_EXTRA_KEY);
        List<FilterOption> scanners = ScannerManager.parseScanners(data);
        String typeCode = data.getStringExtra("SCANNER_TYPE_CODE");
        
        return new ScannerProfile(result.getName(), instrument, typeCode, result.getExchangeCode(), scanners);
    }

    /**
     * createAdapter receives the previous subscription's instrument, or null.
     */
    abstract protected T createAdapter(ScannerTableRow2 oldModel);
    /**
     * Called when init cannot resolve a scanner. Nothing after that point in init runs.
     */
    abstract protected void onScannerNotFound();
    abstract protected AdapterView.OnItemClickListener createItemClickListener();
    /**
     * Runs before the adapter is created and bound.
     */
    abstract protected void setupViews();
}
