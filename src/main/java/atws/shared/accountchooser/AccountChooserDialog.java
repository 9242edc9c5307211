/*
 * Shows a dialog in which the user picks an account or allocation from an expandable tree held in
 * a RecyclerView. The options come from the Bundle passed to the constructor: whether to switch
 * accounts, whether to send a change request, which allocation is preselected, whether privacy
 * mode applies, and which ChooserMode to use. buildItems creates one ModelGroupNode per allocation
 * details holder from the Control's allocation holder, and the adapter shows those nodes. Picking
 * a different account switches to it, tells the ChooserCallback, and then closes the dialog. While
 * allocations are still loading, a progress view is shown and an AllocationDataListener reloads
 * the tree as data arrives. Expanded groups are saved per mode on dismiss and restored when the
 * tree is built.
 */
package atws.shared.accountchooser;

import account.Account;
import account.AccountChangeListener;
import account.AllocationDataHolder;
import account.AllocationDataListener;
import account.AllocationDetailsHolder;
import app.control.Control;
import app.core.AppLog;
import atws.app.R;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.SafeAlertDialog;
import atws.shared.localization.AppResources;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.util.UiUtils;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.WindowManager;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides tree used as account chooser
 */
public class AccountChooserDialog extends SafeAlertDialog {
    /**
     * Used without a null check in the constructor and in reloadItems (getAccountCodes), but
     * null-checked where selection and close are reported.
     */
    private final ChooserCallback listener;
    /**
     * The bundle keys below are read only in the constructor; each boolean defaults to true when
     * the bundle or the key is absent.
     */
    public static String sendAccountChangeRequestKey = "send_account_change_request";
    private final boolean sendAccountChangeRequest;

    public static String changeAccountKey = "change_account";
    private final boolean changeAccount;

    public static String selectedAllocationIdKey = "selected_allocation_id";

    /**
     * Null unless the bundle held selectedAllocationIdKey and AllocationDataHolder resolved it.
     */
    private final Account selectedAccount;
    /**
     * Shared by all instances and used only to measure the height of a sample row in
     * computeVisibleRows.
     */
    private static TextPaint textPaint = new TextPaint();
    public static String respectPrivacyModeKey = "respect_privacy_mode";

    private final ExpandableAllocationListAdapter adapter;
    private final SearchView searchView;
    private final RecyclerView recyclerView;
    private final View progressView;
    private final ChooserMode displayMode;

    /**
     * Set only when allocations were still loading at construction; dismiss and onLoadingFinished
     * check it for null.
     */
    private AllocationDataListener allocationDataListener;

    /**
     * The possibly null preselection is resolved through AccountChoicerView, and the result is
     * both the adapter's initial selection and the reference for "same account" checks.
     */
    protected Account getSelectedAccount() {
        return AccountChoicerView.getSelectedAccountOrGlobal(selectedAccount);
    }

    private static Control getUserAccount() {
        return Control.getInstance();
    }

    /**
     * After any full data change while a search filter is active and rows remain, every group is
     * expanded so that matches inside groups can be seen.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            ExpandableAllocationListAdapter.AllocationFilter provider = adapter.getAllocationFilter();
            if (adapter.getItemCount() > 0 && provider != null && provider.isFiltering()) {
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    adapter.getGroup(i).setExpanded(true);
                }
            }
        }
    };

    private final AccountChangeListener accountListener = new AccountChangeListener() {
        @Override
        public void onAccountChanged(Account account) {
            // The adapter is refreshed from a posted runnable rather than inside the listener
            // callback itself.
            BaseTwsPlatform.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    private final ExpandableAllocationListAdapter.ItemSelectListener selectionListener = new ExpandableAllocationListAdapter.ItemSelectListener() {
        @Override
        public void onItemSelected(AccountNode accountNode) {
            // A null node, a node without an account, or the already current account skips both
            // the switch and the callback, but the dialog still closes.
            final Account current = AccountChooserDialog.this.getSelectedAccount();
            final Account selectedAccount = accountNode != null ?  accountNode.getAccount() : null;
            if (selectedAccount != null && !AppLog.isSameAccount(current, selectedAccount)) {
                switchAccount(selectedAccount);
                if (listener != null) {
                    listener.onAccountSelected(selectedAccount);
                }
            }
            closeAndNotify();
        }
    };

    /**
     * Rebuilds the tree from the current account codes and mode, then applies the search-box rule
     * and the saved expansion again; it runs from updateRunnable, which the adapter holds, and
     * from onLoadingFinished.
     */
    private void reloadItems() {
        List<ModelGroupNode> items = buildItems(listener.getAccountCodes(), displayMode);
        adapter.replaceItems(items);
        // The search box appears only above 10 visible rows: 11 rows show it and 10 hide it.
        searchView.setVisibility(adapter.getVisibleItemCount() > 10 ? View.VISIBLE : View.GONE);
        restoreExpandedState();
    }

    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            reloadItems();
        }
    };

    public AccountChooserDialog(Context context, Bundle savedInstanceState, ChooserCallback listener) {
        super(context);
        this.listener = listener;

        // Only an explicit false in the bundle turns this off; a null bundle or a missing key
        // gives true.
        sendAccountChangeRequest = savedInstanceState == null || savedInstanceState.getBoolean(sendAccountChangeRequestKey, true);
        changeAccount = savedInstanceState == null || savedInstanceState.getBoolean(changeAccountKey, true);
        selectedAccount = savedInstanceState == null || !savedInstanceState.containsKey(selectedAllocationIdKey)
                ? null
                : AllocationDataHolder.findAllocationByKeyOrName(savedInstanceState.getString(selectedAllocationIdKey));

        // The mode stays PRIMARY_CHOOSER for a null bundle. It also stays so when valueOf fails,
        // because a missing key passes null and an unknown name is rejected; in both cases the
        // exception is logged.
        ChooserMode d = ChooserMode.PRIMARY_CHOOSER;
        try {
            d = savedInstanceState != null
                    ? ChooserMode.valueOf(savedInstanceState.getString("expandable_allocation_display_mode")) : ChooserMode.PRIMARY_CHOOSER;
        } catch (Exception e) {
            AppLog.logError("Failed to parse", e);
        }
        displayMode = d;

        setView(getLayoutInflater().inflate(R.layout.expandable_list_container, null));

        recyclerView = (RecyclerView) getDialogView().findViewById(R.id.expandable_list_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        progressView = getDialogView().findViewById(R.id.list_progress_loading_container);

        List<ModelGroupNode> items = buildItems(listener.getAccountCodes(), displayMode);
        boolean respectPrivacyMode = savedInstanceState == null || savedInstanceState.getBoolean(respectPrivacyModeKey, true);
        // The adapter gets updateRunnable so it can trigger reloadItems itself.
        adapter = new ExpandableAllocationListAdapter(context, items, getSelectedAccount(), updateRunnable, listener.getAccountCodes(), respectPrivacyMode);
        recyclerView.setAdapter(adapter);
        // The observer is registered before restoreExpandedState runs, so the expansion made there
        // already reaches it.
        adapter.registerAdapterDataObserver(dataObserver);
        adapter.setSelectListener(selectionListener);

        restoreExpandedState();

        searchView = (SearchView) getDialogView().findViewById(R.id.expandable_list_search_view);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String text) {
                // A null query is treated as empty and surrounding spaces are trimmed before
                // filtering.
                adapter.getAllocationFilter().filter(AppLog.nullToEmpty(text).trim());
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering already happens on each change, so submitting the query is left to the
                // SearchView's default handling.
                return false;
            }
        });

        searchView.setVisibility(adapter.getVisibleItemCount() > 10 ? View.VISIBLE : View.GONE);

        // -1 means nothing is selected, so the list keeps its first row at the top.
        int position = adapter.getSelectedPosition();
        if (position > -1) {
            recyclerView.scrollToPosition(position);
        }

        // Makes the keyboard resize the dialog window when the search box is used.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Only checked once here; if loading finishes before this point, no listener is created
        // and the progress view stays hidden.
        boolean loadingAllocations = getUserAccount().stopAuth().isLoadingAllocations();

        progressView.setVisibility(loadingAllocations ? View.VISIBLE : View.GONE);
        if (loadingAllocations) {
            // to handle transition from loading allocations and back
            allocationDataListener = new AllocationDataListener("ExpandableAllocationDialog") {
                @Override
                protected void onAllDataReceived() {
                    onLoadingFinished();
                }
            };
            allocationDataListener.subscribe();
        }
    }

    /**
     * Either part arriving rebuilds the tree, but the progress view is hidden only when both have
     * arrived; for example, global models first rebuild the list while the spinner keeps running
     * until groups and profiles come in.
     */
    private void onLoadingFinished() {
        if (allocationDataListener != null) {
            if (allocationDataListener.isGlobalModelsReceived() || allocationDataListener.isGroupsAndProfilesReceived()) {
                reloadItems();
                adapter.notifyDataSetChanged();
            }
            if (allocationDataListener.isGlobalModelsReceived() && allocationDataListener.isGroupsAndProfilesReceived()) {
                progressView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void dismiss() {
        // Runs from closeAndNotify as well as from outside callers; the expansion state is stored
        // on every dismiss.
        super.dismiss();
        if (allocationDataListener != null) {
            allocationDataListener.unsubscribe();
        }
        if (adapter != null) {
            adapter.registerUpdateListener();
        }
        // The mode decides which of the two stored expansion entries is written.
        saveExpandedGroups(displayMode.hasSubAccounts());
    }

    /**
     * Tries to restore previously expanded groups, otherwise limits the number of visible rows
     * Supports per-mode settings
     */
    private void restoreExpandedState() {
        String savedGroups = loadSavedExpandedGroups(displayMode.hasSubAccounts());

        if (AppLog.isNullOrEmpty(savedGroups) || !adapter.selectByNames(savedGroups)) {
            // Without a usable saved state, the screen-based row estimate minus 3 is passed to
            // expandGroup; for example, 20 rows give expandGroup(17).
            adapter.expandGroup(computeVisibleRows() - 3 /*some slack*/);
        }
    }

    /**
     * @return a number of full rows which could be showed on the current screen, that is used for lists pre-laying
     */
    private int computeVisibleRows() {
        // Measures one line of a short sample string laid out 300 px wide, then adds twice
        // component_gap for padding. The real display height divided by that row height,
        // truncated, is the result. For example, 19 px text plus 2×8 px gap is 35 px, and a 1920
        // px display gives 54.
        Layout l = new StaticLayout("100000", textPaint, 300, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        int h = l.getHeight() + AppResources.getDimensionPixels(R.dimen.component_gap) * 2 /*padding*/;
        return UiUtils.getRealDisplayMetrics(getContext()).heightPixels / h;
    }

    protected void switchAccount(Account account) {
        // With changeAccount false, a selection is only reported to the listener and the account
        // is not switched.
        if (changeAccount) {
            AccountChoicerView.switchAccount(account, sendAccountChangeRequest, getContext());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Added on start and removed in onStop, so account changes refresh the list only while the
        // dialog is started.
        getUserAccount().addAccountListener(accountListener);
    }

    private void saveExpandedGroups(boolean hasSubAccounts) {
        PersistentStore persistentStore = UserPersistentStorage.getStore();
        if (persistentStore != null) {
            // Modes with sub-accounts and all other modes keep separate stored expansion strings.
            if (hasSubAccounts) {
                persistentStore.setAllocationGroupsExpandState(adapter.getExpandedNames());
            } else {
                persistentStore.setAllocationGroupsSecondaryExpandState(adapter.getExpandedNames());
            }
        }
    }

    private static String loadSavedExpandedGroups(boolean hasSubAccounts) {
        // Stays null when no user store is available, which makes restoreExpandedState fall back
        // to the row estimate.
        String savedExpandedGroups = null;

        PersistentStore persistentStore = UserPersistentStorage.getStore();
        if (persistentStore != null) {
            if (hasSubAccounts) {
                savedExpandedGroups = persistentStore.getAllocationGroupsExpandState();
            } else {
                savedExpandedGroups = persistentStore.getAllocationGroupsSecondaryExpandState();
            }
        }

        if (AppLog.isEnabled()) {
            if (!AppLog.isNullOrEmpty(savedExpandedGroups)) {
                AppLog.info(String.format("ExpandableAllocationDialog.getSavedExpandedGroups: restoring from %s to Allocations", savedExpandedGroups));
            } else {
                AppLog.info(String.format("ExpandableAllocationDialog.getSavedExpandedGroups: failed to restore from %s.", savedExpandedGroups));
            }
        }

        return savedExpandedGroups;
    }

    private void closeAndNotify() {
        // Dismisses first, then tells the listener the dialog was closed.
        dismiss();
        if (listener != null) {
            listener.onClosed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        getUserAccount().removeAccountListener(accountListener);
    }

    public static List<ModelGroupNode> buildItems(List<String> accountCodes, ChooserMode mode) {
        AllocationDataHolder allocationHolder = getUserAccount().getAllocationHolder();
        // The sub-account mode lists all current details, while other modes ask the holder to
        // filter them by the given account codes.
        List<AllocationDetailsHolder> modelDetailsList = mode.hasSubAccounts() ? allocationHolder.getCurrentDetails()
                                                                               : allocationHolder.filterDetails(accountCodes);
        List<ModelGroupNode> nodes = new ArrayList<>();
        // Only the order-placement mode passes the codes down to the nodes; every other mode
        // passes an empty list, which AccountNode treats as "no restriction".
        List<String> codes = mode == ChooserMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT ? accountCodes : Collections.<String>emptyList();
        for (AllocationDetailsHolder details : modelDetailsList) {
            nodes.add(new ModelGroupNode(details, mode, codes));
        }

        return nodes;
    }
}
