/*
 * Lets the user manage the watchlist tabs stored in QuotesPageManager settings. The user can check
 * rows and delete them, and reorder them through the base editor. Rows are built from page names
 * that are matched back to persisted pages, and saving writes the displayed list back and resets
 * the "changed" baseline. Deletions set m_dataEdited, and isChanged combines that flag with the
 * base class's order tracking; both the flag and the last saved result survive activity
 * recreation. Leaving with unsaved changes goes through navigateAway, which parks the pending
 * action and shows the save prompt. Either button of that prompt then runs m_finishNavigate.
 */
package atws.activity.quotes.edit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import app.core.AppLog;

import app.control.Control;

import atws.activity.base.ActivityCollapser;
import atws.activity.base.Describable;
import atws.activity.ccpcloud.WatchlistLibraryWebAppActivity;
import atws.activity.ccpcloud.WatchlistLibraryWebAppSubscription;
import atws.activity.menu.NavigateAwayListener;
import atws.activity.quotes.QuotesSubscription;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.activityhelper.ActivityHelper;
import atws.shared.activity.base.ActivityCallback;
import atws.shared.activity.scanner.row.ScannerRow;
import atws.shared.activity.watchlist.QuotesPageManager;
import atws.shared.localization.AppResources;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.table.RowListTableAdapter;
import atws.shared.ui.table.CheckBoxColumn;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class QuoteTabEditActivity extends BasePageEditActivity<WatchlistEditRow> implements NavigateAwayListener {

    private static final String TITLE = AppResources.getString(R.string.MANAGE_TABS);
    private static final String SELECTED_TITLE = AppResources.getString(R.string.SELECTED);
    private TabEditAdapter m_adapter;
    private View m_deleteTool;
    /**
     * Set only when checked rows are actually removed, and cleared after a save. It is restored
     * from saved state or extras, so an order-only change also comes back as edited after
     * recreation.
     */
    private boolean m_dataEdited;

    /**
     * Page names read from the save result intent. They are returned to the caller on back and
     * forwarded to the watchlist library.
     */
    private String[] m_resultData;

    /**
     * Pending navigation held while dialog 4 (the save prompt) is open, run at most once by
     * m_finishNavigate.
     */
    private Runnable m_navigateAway;

    /**
     * Shared by the Save and Discard buttons of dialog 4. Clearing m_navigateAway stops a later
     * dismissal from repeating the action. removeDialog discards the cached dialog so the next
     * showDialog(4) builds a fresh one.
     */
    private final Runnable m_finishNavigate = new Runnable() {
        @Override
        public void run() {
            if (m_navigateAway != null) {
                m_navigateAway.run();
                m_navigateAway = null;
            }
            removeDialog(4);
        }
    };

    /** {@inheritDoc} */
    @Override
    protected void onCreateGuarded(final Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        // Saved state wins over intent extras, so edits made before recreation are not replaced by
        // the launch values. A missing flag defaults to false.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (bundle != null) {
            m_dataEdited = bundle.getBoolean("atws.form.quotes.quotesPageContentModifiedFlag", false);
            m_resultData = bundle.getStringArray("atws.form.quotes.quotesPageContentModified");
        }

        TwsToolbar twsToolbar = getTwsToolbar();
        if (twsToolbar != null) {
            // The delete tool lives in the custom title layout, so it is looked up through the
            // toolbar and may be absent.
            m_deleteTool = twsToolbar.findViewById(R.id.deleteTool);
            if (m_deleteTool != null) {
                m_deleteTool.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleDeleteClick();
                    }
                });
            }
        }

        FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.add_button);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving for the library loses the current checkbox selection, so a checked row
                // triggers confirmation dialog 160 first.
                if (isMarkedToDelete()) {
                    showDialog(160);
                } else {
                    navigateToWatchListLibrary();
                }
            }
        });
        // The button and the extra list footer both depend on the same flag, so the footer exists
        // only when the button is shown. The footer is added as not selectable.
        UiUtils.setVisibleOrGone(floatingActionButton, Control.getInstance().stopAuth().getDefaultAppName());

        if (Control.getInstance().stopAuth().getDefaultAppName()) {
            View view = getLayoutInflater().inflate(R.layout.fab_placeholder, null);
            list().addFooterView(view, null, false);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);

        // Stores isChanged() rather than m_dataEdited, so a pending reorder is kept as an edit
        // across recreation.
        outState.putBoolean("atws.form.quotes.quotesPageContentModifiedFlag", isChanged());
        if (m_resultData != null) {
            outState.putStringArray("atws.form.quotes.quotesPageContentModified", m_resultData);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Returning from the library rebuilds the list from current settings, which drops any
        // unsaved local reorder or deletion.
        if (requestCode == RequestCodes.WATCHLIST_LIBRARY) {
            reloadAdapter();
        } else {
            super.onActivityResultGuarded(requestCode, resultCode, data);
        }
    }

    /**
     * Builds a new adapter from the stored pages with nothing checked, then makes that order the
     * baseline so isOrderChanged reports false.
     */
    private void reloadAdapter() {
        String[] names = constructPageListItems();
        fillAdapter(null, null, names, null);
        list().setAdapter(adapter());
        originalOrder(names); // to reset order changed indicator
    }

    private void handleDeleteClick() {
        // With nothing checked the click does nothing. Otherwise unchecked rows are kept in their
        // order and each removed row marks the data as edited.
        if (getSelectedRowCount() > 0) {
            ArrayList<WatchlistEditRow> editRows = m_adapter.getRows3();
            ArrayList<WatchlistEditRow> newEditRows = new ArrayList<>();

            for (int i = 0; i < editRows.size(); i++) {
                WatchlistEditRow row = editRows.get(i);
                if (!row.isChecked()) {
                    newEditRows.add(row);
                } else {
                    m_dataEdited = true;
                }
            }
            notifyWithRows(newEditRows);
        }
    }

    /**
     * Refills the adapter's existing row list in place rather than replacing the adapter.
     * notifyActivity then recounts the selection, which is zero after a delete because only
     * unchecked rows remain.
     */
    private void notifyWithRows(ArrayList<WatchlistEditRow> rows) {
        m_adapter.getRows3().clear();
        m_adapter.getRows3().addAll(rows);
        m_adapter.notifyRowsChanged();
        notifyActivity();
    }

    @Override
    protected void onSaveAndExit(Intent result) {
        // The base class receives a non-null intent even when the caller passes none.
        if (result == null) {
            result = new Intent();
        }
        saveWatchlists();
        super.onSaveAndExit(result);
    }

    private void saveWatchlists() {
        List<QuotePagePersistentItem> watchlists = new ArrayList<>();

        // Collects rows in displayed order, which becomes the new tab order, and clears every
        // checkbox so saved state starts unselected.
        for (int i = 0, n = adapter().getCount(); i < n; i++) {
            WatchlistEditRow watchlistRow = adapter().getRowAt(i);
            watchlists.add(watchlistRow.getWatchlist());
            // reset checked state
            getRow(i).setChecked(false);
        }

        List<QuotePagePersistentItem> items = QuotesPageManager.currentSettings().getQuotePages();
        int selectedPageIndex = QuotesPageManager.currentSettings().getQuotePageIndex();

        // Moves the selected index to where the previously selected page now sits. Example: pages
        // [A,B,C] with index 2 (C) reordered to [C,A] gives index 0; if C was deleted, indexOf
        // returns -1 and the index falls back to 0. The quote pages are reloaded only in this
        // branch.
        if (selectedPageIndex < items.size()) {
            // keep the previously selected tab selected at its new position
            int sindex = watchlists.indexOf(items.get(selectedPageIndex));
            QuotesPageManager.currentSettings().setQuotePageIndex(sindex != -1 ? sindex : 0);
            QuotesSubscription quoteSubs = SubscriptionManager.getQuotes();
            if (quoteSubs != null) {
                quoteSubs.reloadPages(false);
            }
        }

        // After writing the pages, the saved names become the new order baseline and the edited
        // flag is cleared, so isChanged is false until the next edit.
        QuotesPageManager.currentSettings().saveQuotePages(watchlists, null);
        final String[] names = constructPageListItems(watchlists);
        originalOrder(names); // to reset order changed indicator
        m_dataEdited = false;
    }

    /** {@inheritDoc} */
    @Override
    protected RowListTableAdapter<WatchlistEditRow> adapter() {
        return m_adapter;
    }

    /** {@inheritDoc} */
    @Override
    protected void fillAdapter(Bundle savedInstanceState, String ignored, String[] pageNames, boolean[] statuses) {
        // Ignores the bundle and the second argument. Null names are skipped, statuses is indexed
        // in step with pageNames, and a null statuses array leaves every row unchecked.
        ArrayList<WatchlistEditRow> rows;
        if (pageNames != null) {
            rows = new ArrayList<>(pageNames.length);
            for (int i = 0; i < pageNames.length; i++) {
                String item = pageNames[i];
                if (item != null) {
                    rows.add(new WatchlistEditRow(constructFromPageName(item), statuses != null && statuses[i]));
                }
            }
        } else {
            rows = new ArrayList<>();
        }
        m_adapter = new TabEditAdapter(this, rows);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isChanged() {
        // True after a deletion or any reorder relative to the last baseline set by originalOrder.
        return m_dataEdited || isOrderChanged();
    }

    protected boolean isMarkedToDelete() {
        for (int i = 0, n = adapter().getCount(); i < n; i++) {
            ScannerRow row = getRow(i);
            if (row != null && row.isChecked()) {
                return true;
            }
        }
        return false;
    }

    private int getSelectedRowCount() {
        int cnt = 0;
        for (CheckBoxColumn.CheckableRow row : m_adapter.fetchRows()) {
            if (row.isChecked()) {
                cnt++;
            }
        }
        return cnt;
    }

    @Override
    public final void notifyActivity() {
        notifyActivityInt(getSelectedRowCount());
    }

    private void notifyActivityInt(int selectedRowCount) {
        // Example: two checked rows show "2 " followed by the SELECTED text and reveal the delete
        // tool; zero restores the MANAGE_TABS title and hides the tool.
        getTwsToolbar().setTitleText(selectedRowCount > 0 ? selectedRowCount + " " + SELECTED_TITLE : TITLE);
        m_deleteTool.setVisibility(selectedRowCount > 0 ? View.VISIBLE : View.GONE);
        handleToolBarUIForSelection(selectedRowCount > 0);
    }

    /**
     * Resolves a displayed name back to a stored page. A symbol match is preferred over an id
     * match, and the method returns null when neither matches.
     */
    private static QuotePagePersistentItem constructFromPageName(String pageName) {
        List<QuotePagePersistentItem> items = QuotesPageManager.currentSettings().getQuotePages();
        // look up by title first, then by id
        QuotePagePersistentItem itemByTitle = null;
        for (QuotePagePersistentItem item : items) {
            if (AppLog.equalsIgnoreEmpty(item.getSymbol(), pageName)) {
                itemByTitle = item;
                break;
            }
        }

        if (itemByTitle == null) {
            for (QuotePagePersistentItem item : items) {
                if (AppLog.equalsIgnoreEmpty(item.getId(), pageName)) {
                    return item;
                }
            }
        }
        return itemByTitle;
    }

    public static String[] constructPageListItems() {
        return constructPageListItems(QuotesPageManager.currentSettings().getQuotePages());
    }

    /**
     * Each name is the page symbol, falling back to the id when the symbol is empty. This mirrors
     * the lookup order in constructFromPageName so names map back to their pages.
     */
    public static String[] constructPageListItems(List<QuotePagePersistentItem> items) {
        String[] names = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            QuotePagePersistentItem item = items.get(i);
            String name = item.getSymbol();
            if (AppLog.isEmptyCharSequence(name)) {
                name = item.getId();
            }
            names[i] = name;
        }
        return names;
    }

    @Override
    protected void onBackPressedSecured() {
        // The caller gets RESULT_OK with the saved names only if a save produced result data.
        // Otherwise the activity finishes without setting a result here.
        navigateAway(new Runnable() {
            @Override
            public void run() {
                if (m_resultData != null) {
                    Intent intent = new Intent();
                    intent.putExtra("atws.form.quotes.quotesPageContentModified", m_resultData);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });
    }

    /** {@inheritDoc} */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 160) {
            return ActivityHelper.createConfirmDialog(this, R.string.TABS_SELECTION_RESET_CONFIRM, new Runnable() {
                @Override
                public void run() {
                    // Resets the toolbar to the unselected state before leaving.
                    // navigateToWatchListLibrary may still show the save prompt first.
                    notifyActivityInt(0);
                    navigateToWatchListLibrary();
                }
            }, null);
        } else if (id == 4) {
            // Save writes the pages and records the result before running the pending action.
            // Discard runs the pending action directly, leaving settings untouched.
            return ActivityHelper.createDialogWithButtons(this, AppResources.getString(R.string.SAVE_CHANGES), R.string.SAVE, R.string.DISCARD, new Runnable() {
                @Override
                public void run() {
                    saveWatchlists();
                    setResultIntentOnSave(new Intent());
                    m_finishNavigate.run();
                }
            }, m_finishNavigate);
        } else {
            return super.onCreateDialog(id);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void navigateAway(Runnable navigateAway) {
        // The prompt appears only when there are changes and the base class asks for confirmation.
        // Otherwise the action runs immediately, and a null action means nothing happens.
        if (isChanged() && needSaveConfirmation()) {
            m_navigateAway = navigateAway;
            showDialog(4);
        } else if (navigateAway != null) {
            navigateAway.run();
        }
    }

    private void navigateToWatchListLibrary() {
        navigateAway(new Runnable() {
            @Override
            public void run() {
                // Collapses the activity stack toward the library. Only on the first collapse is
                // the library started for a result, carrying any saved names, and its return
                // triggers reloadAdapter.
                ActivityCollapser.getInstance().collapseToClassWithListener(QuoteTabEditActivity.this, WatchlistLibraryWebAppActivity.class, new ActivityCallback() {
                    @Override
                    public void onCollapsed(Activity activity, boolean firstTime) {
                        if (firstTime) {
                            Intent intent = WatchlistLibraryWebAppActivity.createIntent(QuoteTabEditActivity.this, WatchlistLibraryWebAppSubscription.EntryPoint.FROM_MANAGE_TABS, null);
                            if (m_resultData != null) {
                                intent.putExtra("atws.form.quotes.quotesPageContentModified", m_resultData);
                            }
                            startActivityForResult(intent, RequestCodes.WATCHLIST_LIBRARY);
                        }
                    }

                    @Override
                    public boolean handleDone(Activity activity) {
                        // Collapsing stops at the library itself or at any Describable activity.
                        return activity instanceof WatchlistLibraryWebAppActivity || activity instanceof Describable;
                    }
                });
            }
        });
    }

    @Override
    protected void setResultIntentOnSave(Intent result) {
        super.setResultIntentOnSave(result);
        // Read after the base class fills the result, so it picks up the names the base class put
        // in.
        m_resultData = result.getStringArrayExtra("atws.form.quotes.quotesPageContentModified");
    }

    public static void openTabEditPage(Activity from) {
        final Intent intent = new Intent(from, QuoteTabEditActivity.class);
        // Launches with the current names as the initial content. SINGLE_TOP reuses an instance
        // already on top instead of stacking another.
        intent.putExtra("atws.form.quotes.quotesPageContent", constructPageListItems());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        from.startActivityForResult(intent, RequestCodes.TAB_EDIT);
    }

    @Override
    protected int contentRes() {
        return R.layout.tab_editor;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_quote_edit_tools;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    /**
     * Rows carry their own checked state, so the adapter's rows are the only record of the
     * selection.
     */
    private static class TabEditAdapter extends RowListTableAdapter<WatchlistEditRow> {

        public TabEditAdapter(Activity activity, ArrayList<WatchlistEditRow> rows) {
            super(activity, R.layout.quote_tab_edit_row_layout, new WatchlistRowFactory(), new CheckBoxColumn());
            getRows3().addAll(rows);
        }

        /** {@inheritDoc} */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled, so the checkbox is re-synced with the row's checked state on
            // every bind.
            View inner = super.getView(position, convertView, parent);
            if (inner != null) {
                CheckBox cb = (CheckBox) inner.findViewById(R.id.check_id);
                CheckBoxColumn.CheckableRow row = getRowAt(position);
                if (cb != null) {
                    cb.setChecked(row.isChecked());
                }
            }
            return inner;
        }
    }
}
