/*
 * Drives the saved-scanner list screen. initialize wires up the list view, the add button, the
 * adapter and a footer that is shown only once, and it reuses the host's subscription or creates a
 * new one. Tapping an item row, or coming back from the add flow, opens the scanner activity with
 * extras taken from a search item or an entry. Removal takes two steps: requestRemove stores the
 * row and shows dialog 24, and that dialog's confirm task removes the item. The pending row
 * survives a state save and restore, and every change goes through the table's ScannerListBuilder
 * before the shared store is saved.
 */
package atws.shared.activity.scanner;

import alerts.FilterOption;
import alerts.ParamUtils;
import alerts.ScannerCategory;
import alerts.ScannerEntry;
import alerts.ScannerProfile;
import alerts.ScannerSearchItem;
import alerts.SettingsStore;
import alerts.TitledItem;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import app.core.AppLog;

import atws.shared.localization.AppResources;
import atws.shared.connection.Providers;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.table.BindableTableAdapter;
import atws.shared.ui.table.Codec;
import atws.shared.ui.table.LabelColumn;
import atws.shared.ui.table.PausableTableModel;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;

import app.table.Row;

import text.TextTemplates;

import java.util.List;

public class ScannerListController {

    private ScannersListHost host;
    private View view;
    private ScannerListAdapter adapter;

    private ScannerSubscription subscription;
    /**
     * -1 means no removal is pending. requestRemove and restoreState set this field, and
     * removeScanner always resets it.
     */
    private int selectedRow = -1;

    private ListView listView;

    private View addButton;

    /**
     * Run by the confirm button of the dialog that createDialog builds.
     */
    private final Runnable removeTask = new Runnable() {
        @Override
        public void run() {
            removeScanner();
        }
    };

    public ScannerListAdapter getAdapter() {
        return adapter;
    }

    public ScannerSubscription getSubscription() {
        return subscription;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * The builder belongs to the ScannerTable2 that the adapter holds as its helper, so it is only
     * reachable after initialize has created the adapter.
     */
    private ScannerListBuilder getBuilder() {
        return adapter.getTable().getBuilder();
    }

    // returns the shared scanner model
    public SettingsStore getModel() {
        return ScannerManager.getInstance();
    }

    public void initialize(ScannersListHost _host, final View _view) {
        host = _host;
        view = _view;

        // An existing subscription supplies its table as the adapter's model. This local variable
        // hides the field until the final assignment.
        ScannerSubscription subscription = host.locateSubscription();
        ScannerTable2 model = subscription == null ? null : subscription.getModel();

        listView = (ListView) findView(AppResources.ViewIds.scanners_list);
        addButton = findView(AppResources.ViewIds.scanners_add_button);
        addButton.setVisibility(View.VISIBLE);

        adapter = new ScannerListAdapter(getActivity(), model);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(itemClickListener);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addScanner();
            }
        });

        // Registers the list with the activity so that long presses can open a context menu.
        getActivity().registerForContextMenu(listView);

        UiUtils.bindEmptyView(getActivity(), listView, adapter);

        // The footer stays until its button is tapped. The tap stores the seen flag, removes the
        // footer and refreshes the adapter. The footer is added as non-selectable, so tapping it
        // does not reach the item click listener.
        if (!UserPersistentStorage.getInstance().isScannerMsgSeen()) {
            LayoutInflater inflater = LayoutInflater.from(listView.getContext());
            final View footer = inflater.inflate(AppResources.LayoutIds.scanner_footer, null);
            ((Button) footer.findViewById(AppResources.ViewIds.gotItBtn))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PersistentStore store = UserPersistentStorage.getInstance();
                            if (store != null) {
                                store.setScannerMsgSeen(true);
                            }
                            listView.removeFooterView(footer);
                            getAdapter().refresh();
                        }
                    });
            listView.addFooterView(footer, null, false);
        }

        // Assigned last, so that a new subscription is created from the adapter's table after the
        // adapter exists.
        this.subscription = subscription == null ? host.createScannersListSubscription(adapter.getTable()) : subscription;
    }

    private Activity getActivity() {
        return host.getActivity();
    }

    private View findView(int id) {
        return view.findViewById(id);
    }

    /**
     * Heading and status rows are created selected, so only item rows open a scanner. Any
     * exception thrown while handling the click is logged and the click is ignored.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                ScannerItem scanner = (ScannerItem) adapter.getItem(position);
                if (!scanner.isSelected()) {
                    openScanner(scanner.getScanner());
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    };

    /**
     * For ADD_SCANNER, the result carries the instrument code, the scanner type code, the filter
     * extras and an EditFilterResult holding a name and an exchange code. These are used to build
     * a ScannerProfile inside a new ScannerSearchItem, which is appended, saved and opened
     * straight away. data must not be null for this request code.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.ADD_SCANNER) {
            String instrument = data.getStringExtra("INSTRUMENT_CODE");
            EditScannerLogic.EditFilterResult alertDetails;
            alertDetails = data.getParcelableExtra(EditScannerLogic.EditFilterResult.INTENT_EXTRA_KEY);

            List<FilterOption> filters = ScannerManager.parseScanners(data);
            // The instrument code must be among the store's groups, because the index found here
            // is used directly.
            int index = ParamUtils.indexOfName(getModel().getGroups(), instrument);
            ScannerCategory group = getModel().getGroups().get(index);
            String scannerCode = data.getStringExtra("SCANNER_TYPE_CODE");

            ScannerProfile scannerQuote = new ScannerProfile(group.getCode());
            ScannerSearchItem scanner = new ScannerSearchItem(scannerQuote, group);
            scannerQuote.setType(scannerCode);
            scannerQuote.setName(alertDetails.getName());
            scanner.refreshTitle();
            scannerQuote.setExclusion(alertDetails.getExchangeCode());

            scannerQuote.setFilters(filters);
            // Adding the item schedules a list rebuild; save then persists the store before the
            // new scanner opens.
            getBuilder().addItem(scanner);
            getModel().save();
            openScanner(scanner);
        }
        // REFRESH_SCANNERS only re-posts a rebuild from what the store currently holds.
        if (requestCode == RequestCodes.REFRESH_SCANNERS) {
            getBuilder().scheduleRefresh();
        }
    }

    /**
     * Id 24 is the removal confirmation that requestRemove shows. The cancel button has no action.
     */
    public Dialog createDialog(int id) {
        if (id == 24) {
            return UiUtils.createDialogWithButtons(getActivity(),
                    AppResources.getString(AppResources.StringIds.ARE_YOU_SURE_TO_REMOVE_SCANNER),
                    AppResources.StringIds.REMOVE, AppResources.StringIds.CANCEL, removeTask, null);
        }
        return null;
    }

    /**
     * The row is written only when a removal is pending, so restoreState falls back to -1 if
     * nothing was stored.
     */
    public void saveState(Bundle outState) {
        if (selectedRow > -1) {
            outState.putInt("ROW_TO_REMOVE", selectedRow);
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        selectedRow = savedInstanceState.getInt("ROW_TO_REMOVE", -1);
    }

    public void resumeList() {
        adapter.bind();
    }

    public void pauseList() {
        adapter.unbind();
    }

    /**
     * A non-selectable item is cast to ScannerSearchItem and passes its group code and profile
     * name. A selectable item is cast to ScannerEntry and passes its name as BLOB and its symbol
     * as the scanner name.
     */
    public void openScanner(TitledItem filter) {
        Intent intent = new Intent(getActivity(), Providers.getNavigation().getScannerActivity());
        if (!filter.isSelectable()) {
            ScannerSearchItem scannerQuote = (ScannerSearchItem) filter;
            intent.putExtra("INSTRUMENT_CODE", scannerQuote.getGroup().getCode());
            intent.putExtra("SCANNER_NAME", scannerQuote.getProfile().getName());
        } else {
            ScannerEntry scannerResult = (ScannerEntry) filter;
            intent.putExtra("BLOB", scannerResult.getName());
            intent.putExtra("SCANNER_NAME", scannerResult.getSymbol());
        }
        getActivity().startActivityForResult(intent, RequestCodes.OPEN_SCANNER);
    }

    /**
     * Does nothing until the store's groups have loaded, because the add flow begins by choosing
     * one of them.
     */
    public void addScanner() {
        if (ScannerManager.getInstance().getGroups() != null) {
            Intent intent = new Intent(getActivity(), Providers.getNavigation().getAddScannerActivity());
            getActivity().startActivityForResult(intent, RequestCodes.ADD_SCANNER);
        }
    }

    /**
     * The row index is kept until the dialog's confirm runs removeScanner, including across a save
     * and restore.
     */
    public void requestRemove(int row) {
        selectedRow = row;
        host.showDialog(24);
    }

    /**
     * Only stored search items are removed: heading rows are selected and entries are selectable,
     * so both are skipped. The store is saved only after a removal.
     */
    public void removeScanner() {
        // The bound keeps selectedRow below the size, so getRow is only asked for existing rows.
        if (selectedRow > -1 && adapter.getRows2().size() > selectedRow) {
            ScannerItem element = (ScannerItem) adapter.getRows2().getRow(selectedRow);
            if (!element.isSelected() && !element.getScanner().isSelectable()) {
                getBuilder().removeItem((ScannerSearchItem) element.getScanner());
                getModel().save();
            }
        }
        selectedRow = -1;
    }

    /**
     * Adapter with a single label column that shows each ScannerItem's getLabel text, backed by a
     * ScannerTable2 helper.
     */
    public static class ScannerListAdapter extends BindableTableAdapter {

        ScannerTable2 getTable() {
            return (ScannerTable2) getHelper();
        }

        ScannerListAdapter(Activity activity, ScannerTable2 model) {
            super(activity, model, AppResources.LayoutIds.scanner_row,
                    new TableColumn[]{new LabelColumn(
                            TextTemplates.resolve(TextTemplates.SCANNER_COLUMN),
                            new Codec() {
                        @Override
                        public String getText(Row row) {
                            ScannerItem scanner = (ScannerItem) row;
                            return scanner.getLabel();
                        }
                    }
                    )});
        }

        @Override
        protected PausableTableModel createHelper(BindableTableAdapter adapter) {
            return new ScannerTable2(adapter);
        }
    }
}
