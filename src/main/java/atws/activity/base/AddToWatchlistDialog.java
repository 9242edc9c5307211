/*
 * Shows a multi-select list of the user's writable watchlists, plus a row for a new watchlist when
 * under the limit, and adds the instruments given to setPages to every chosen list. Pressing Add
 * collects the checked rows and creates the server watchlist first if the new row is chosen. It
 * then saves the chosen pages and merges the instruments into each stored page on the app thread.
 * insertPages and addPagesToWatchlist do the merge and the count, and subclasses report the
 * outcome through showMessage or showMessageForPage. The merge reads the instruments list, so
 * setPages is expected before Add is pressed.
 */
package atws.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.core.AppLog;

import data.quote.Quote;

import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.quotes.QuotesSubscription;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.ActivityCallback;
import atws.shared.activity.quotes.PageType;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.activity.watchlist.QuotesPageManager;
import atws.shared.app.SafeAlertDialog;
import atws.shared.localization.AppResources;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.scanner.WatchlistToCcpStorageMgr;
import atws.shared.util.ResultCallback;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Dialog allows to add selected instruments to any watch list by selecting them, or to a new watch list.
 */
public abstract class AddToWatchlistDialog extends SafeAlertDialog {

    /**
     * The list whose checked positions pick the target watchlists; it runs in multiple-choice
     * mode.
     */
    private final ListView pagesList;
    protected final Activity activity;
    /**
     * Instruments to add, set by setPages; the first entry names the instrument in the success
     * message.
     */
    private List<Quote> pages;

    protected static PersistentSettings getPersistentStore() {
        return QuotesPageManager.getSettings();
    }

    /**
     * Builds the unsaved new-watchlist row from a page titled by buildPageTitle with the current
     * number of stored pages; that page's symbol is the name passed to createWatchlist.
     */
    private static WatchlistItem createNewWatchlistItem() {
        return new WatchlistItem(new QuotePagePersistentItem(
                new QuotePage(
                        QuotesPageTracker.buildPageTitle(QuotesPageManager.getSettings().getQuotePages().size()),
                        false)),
                true);
    }


    /**
     * Watchlist row entry used by watchlist ListView
     */
    public static class WatchlistItem {
        private final QuotePagePersistentItem m_page;
        /**
         * True only for the appended new-watchlist row; it changes the row label and makes Add
         * create a watchlist first.
         */
        private final boolean m_newItem;

        private WatchlistItem(final QuotePagePersistentItem page) {
            this(page, false);
        }

        private WatchlistItem(QuotePagePersistentItem page, boolean newItem) {
            m_page = page;
            m_newItem = newItem;
        }

        private QuotePagePersistentItem getPage() {
            return m_page;
        }

        /**
         * ArrayAdapter shows this text for each row, so existing pages show their symbol and the
         * new row shows the localized new-watchlist label.
         */
        @Override
        public String toString() {
            return !m_newItem ? m_page.getSymbol() : AppResources.getString(R.string.NEW_WATCHLIST);
        }
    }

    /**
     * Method initializes watchlists from user account and
     * Dialog itself
     *
     * @param activity current activity holding dialog
     */
    public AddToWatchlistDialog(Activity activity) {
        super(activity);
        final View dlgLayout = LayoutInflater.from(getContext()).inflate(R.layout.pages_dlg, null);
        pagesList = (ListView) dlgLayout.findViewById(R.id.pages_list);
        pagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long packedPosition) {
                // Add is enabled only while at least one row is checked; the count is read after
                // the click has toggled the row.
                getButton(BUTTON_POSITIVE).setEnabled(pagesList.getCheckedItemCount() > 0);
            }
        });
        pagesList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        this.activity = activity;
        setTitle(AppResources.getString(R.string.ADD_TO_WATCH_LIST));
        setButton(BUTTON_POSITIVE, AppResources.getString(R.string.ADD), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Add is disabled at once so a second tap cannot start the flow again while the
                // asynchronous save runs.
                getButton(BUTTON_POSITIVE).setEnabled(false);
                final ListAdapter adapter = pagesList.getAdapter();

                final List<WatchlistItem> selected = new ArrayList<WatchlistItem>();
                // Works on a copy of the checked-state array; entries can hold false for rows that
                // were checked and then unchecked, hence the valueAt test.
                SparseBooleanArray checkedPositions = pagesList.getCheckedItemPositions().clone();
                for (int i = 0; i < checkedPositions.size(); ++i) {
                    int key = checkedPositions.keyAt(i);
                    if (checkedPositions.valueAt(i)) {
                        selected.add((WatchlistItem) adapter.getItem(key));
                    }
                }

                // Runs after the optional watchlist creation: it maps each chosen row to its
                // stored page, saves the pages in order, then merges instruments and closes the
                // dialog.
                ResultCallback callback = new ResultCallback() {
                    @Override
                    public void onResult(Object list) {

                        final ArrayList<QuotePagePersistentItem> preparedForSaving = new ArrayList<QuotePagePersistentItem>();
                        for (WatchlistItem watchlistItem : selected) {
                            // Each row's page is replaced by the store's matching instance, found
                            // by equals, so the identity lookup in indexOfPage can find it later.
                            preparedForSaving.add(findStoredPage(watchlistItem.getPage()));
                        }

                        WatchlistToCcpStorageMgr.saveWatchlistsSequentially(preparedForSaving, new Runnable() {
                            @Override
                            public void run() {
                                // The merge and the dialog updates are moved onto the app thread.
                                UiUtils.runOnAppThread(new Runnable() {
                                    public void run() {

                                        final List<QuotePagePersistentItem> pagesToAdd = new ArrayList<QuotePagePersistentItem>();

                                        // Pages are looked up in the store again after the save,
                                        // and any no longer found are dropped.
                                        for (QuotePagePersistentItem item : preparedForSaving) {
                                            final QuotePagePersistentItem storedPage = findStoredPage(item);
                                            if (storedPage != null) {
                                                pagesToAdd.add(storedPage);
                                            }
                                        }

                                        addPagesToWatchlist(pagesToAdd);
                                        // The dialog is dismissed only once the persistent store
                                        // reports ready, again switching to the app thread for the
                                        // dialog calls.
                                        getPersistentStore().runWhenReady(new Runnable() {
                                            @Override
                                            public void run() {
                                                UiUtils.runOnAppThread(new Runnable() {
                                                    public void run() {
                                                        AddToWatchlistDialog.this.dismiss();
                                                        activity.removeDialog(127);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onError(String errMsg) {
                        // When creating the watchlist fails, nothing is added and the dialog just
                        // closes.
                        AppLog.logAlert("BasePageDialog. Can't create empty wathlist");
                        AddToWatchlistDialog.this.dismiss();
                        activity.removeDialog(127);
                    }
                };

                // Checked positions are visited in ascending order and the new row is appended
                // last, so if it was chosen it is the last selected item. That is the only case
                // needing createWatchlist. Example: rows A, B and the new row at 2; checking 0 and
                // 2 gives selected [A, new].
                int size = selected.size();
                if (size > 0) {
                    QuotePagePersistentItem lastSelected = selected.get(size - 1).getPage();

                    // The "new watchlist" row needs a server-side watchlist created first; the
                    // rest of the flow runs in the callback once that succeeds.
                    if (selected.get(size - 1).m_newItem) {
                        WatchlistToCcpStorageMgr.createWatchlist(lastSelected.getSymbol(), callback);
                    } else {
                        callback.onResult(null);
                    }
                } else {
                    // With nothing selected the callback still runs on an empty list, which ends
                    // in showMessage with both counts 0.
                    callback.onResult(null);
                }

                // Checks are cleared right away; the selection already gathered above is what the
                // asynchronous callback uses.
                pagesList.clearChoices();
            }
        });
        setButton(BUTTON_NEGATIVE, AppResources.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes the dialog, clears the checks and disables Add, so the list starts
                // with no rows checked the next time it is shown.
                dismiss();
                pagesList.clearChoices();
                getButton(BUTTON_POSITIVE).setEnabled(false);
            }
        });
        populateList();
        setView(dlgLayout);
    }


    /**
     * Sets the instruments to add to the chosen watchlists.
     */
    public void setPages(List<Quote> pageRows) {
        pages = pageRows;
        // Re-syncs Add with any existing checked positions; only checked rows are counted.
        getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(pagesList.getCheckedItemCount() > 0);
    }


    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Checked positions come back from saved state, so Add's enabled state is recomputed to
        // match them.
        getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(pagesList.getCheckedItemCount() > 0);
    }


    protected void populateList() {
        // When the store holds no pages at all, no adapter is set, so the list stays empty and has
        // no new-watchlist row either.
        if (getPageItems().size() == 0) {
            return;
        }
        List<WatchlistItem> list = new ArrayList<WatchlistItem>();
        final List<QuotePagePersistentItem> from = getPersistentStore().getQuotePages();
        for (QuotePagePersistentItem quotePage : from) {
            // Only writable watchlist pages are offered; read-only pages and other page kinds are
            // skipped.
            if (!quotePage.isReadOnly() && quotePage.getKind() == PageType.WATCHLIST) {
                list.add(new WatchlistItem(quotePage));
            }
        }
        // Sorts case-insensitively by page symbol, so "alpha" comes before "Beta".
        Collections.sort(list, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareItems((WatchlistItem) o1, (WatchlistItem) o2);
            }

            public int compareItems(WatchlistItem l, WatchlistItem t) {
                return l.getPage().getSymbol().compareToIgnoreCase(t.getPage().getSymbol());
            }
        });

        // The new-watchlist row is appended after sorting, so it is the last row; the Add handler
        // relies on that.
        if (WatchlistToCcpStorageMgr.isBelowWatchlistLimit()) list.add(createNewWatchlistItem());
        ArrayAdapter<WatchlistItem> adapter = new ArrayAdapter<WatchlistItem>(
                getContext(),
                android.R.layout.simple_list_item_multiple_choice,
                list);

        pagesList.setAdapter(adapter);
    }


    /**
     * Merges the instruments into each page, counts the pages that changed, and keeps the store
     * index of the first changed page for navigation. Example: of three pages, if the first is
     * full and the other two change, added is 2 and lastPage is the second page's index.
     */
    private void addPagesToWatchlist(final List<QuotePagePersistentItem> pagesToAdd) {
        int added = 0;
        int lastPage = -1;
        for (final QuotePagePersistentItem page : pagesToAdd) {
            final int curPage = insertPages(page);
            if (curPage != -1) {
                added++;
                // When added to several pages only first change page is remembered
                if (lastPage == -1) {
                    lastPage = curPage;
                }
            }
        }

        // Once any page has changed, the quotes subscription, if one exists, is switched to
        // watchlist mode.
        if (added != 0) {
            final QuotesSubscription quotes = SubscriptionManager.getQuotes();
            if (quotes != null) {
                quotes.setWatchlistMode(true);
            }
        }

        String message = String.format(
                AppResources.getString(R.string.ADDED_TO_COUNT_WATCHLIST),
                added,
                pagesToAdd.size());
        if (added > 0) {
            // The first instrument's display name is passed on, or null when no instruments are
            // set.
            showMessageForPage(message, pages != null && !pages.isEmpty() ? pages.get(0).getDisplayName() : null, lastPage);
        } else {
            showMessage(message);
        }
    }


    /**
     * Reports success with the first instrument's name and the index of the first changed page.
     */
    protected abstract void showMessageForPage(final String errMessage, final String instrumentName, int page);


    protected abstract void showMessage(final String errMessage);


    /**
     * Wraps every stored page, of any kind, in a QuotePage; populateList uses only the size to
     * tell whether any pages exist.
     */
    public List<QuotePage> getPageItems() {
        List<QuotePage> rv = new ArrayList<QuotePage>();
        final List<QuotePagePersistentItem> from = getPersistentStore().getQuotePages();
        for (QuotePagePersistentItem quotePage : from) {
            rv.add(new QuotePage(quotePage));
        }
        return rv;
    }


    /**
     * Appends each instrument whose key is not already on the page, and returns the page's store
     * index if anything was added, otherwise -1.
     */
    private int insertPages(QuotePagePersistentItem page) {
        final List<Quote> rows = page.getInstruments();

        // The limit counts every incoming row, including ones already on the page, so a page one
        // short of maxRows rejects two incoming rows even if one of them is a duplicate.
        if (rows.size() + pages.size() > QuotePage.maxRows) {
            return -1;
        }

        boolean changed = false;
        List<Quote> curPageRows = page.getInstruments();

        for (final Quote quoteRow : pages) {
            boolean found = false;
            for (Quote curPageRow : curPageRows) {
                // Matching is by instrument key, not by row object.
                if (AppLog.equalsNullSafe(curPageRow.getKey(), quoteRow.getKey())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                final Quote newRow = quoteRow;

                // The same Quote object, not a copy, is added to the list returned by
                // getInstruments.
                curPageRows.add(newRow);
                changed = true;
            }
        }
        if (changed) {
            int index = indexOfPage(page);
            // A changed page whose index cannot be found is logged and reported as -1, so it is
            // not counted as added.
            if (index < 0) {
                AppLog.logAlert("Page index is wrong. page=" + page);
                index = -1;
            }
            return index;
        } else {
            return -1;
        }
    }

    /**
     * Returns the store's own instance equal to the given page, or null when none matches.
     */
    private static QuotePagePersistentItem findStoredPage(final QuotePagePersistentItem page) {
        final List<QuotePagePersistentItem> pages = getPersistentStore().getQuotePages();
        for (QuotePagePersistentItem pageItem : pages) {
            if (pageItem.equals(page)) {
                return pageItem;
            }
        }
        return null;
    }


    /**
     * Matches by identity, not equals, so the page must be the store's own instance, such as one
     * returned by findStoredPage.
     */
    protected int indexOfPage(final QuotePagePersistentItem page) {
        final PersistentSettings store = getPersistentStore();
        List<QuotePagePersistentItem> items = store.getQuotePages();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == page) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Collapses the activity stack to NavMenuBlankActivity and from there opens the navigation
     * activity, optionally passing an instrument id and switching the quote page.
     */
    protected void openPageActivity(final String showInstrumentId, final int pageNumber) {
        final ActivityCallback listener = new ActivityCallback() {
            private boolean done = false;

            @Override
            public boolean handleDone(Activity activity) {
                return false;
            }

            @Override
            public void onCollapsed(final Activity activity, final boolean collapsed) {
                // The done flag makes only the first onCollapsed call start the activity.
                if (done) {
                    return;
                }
                done = true;
                final Intent i = new Intent(
                        activity,
                        atws.shared.connection.Providers.getNavigation().getActivityClass());
                if (showInstrumentId != null) {
                    // With an instrument id, the id is sent as an extra and the quotes
                    // subscription gets propagateSubscribed(false) before launch.
                    i.putExtra("atws.quotes.addedquoteconidex", showInstrumentId);
                    final QuotesSubscription quotes = SubscriptionManager.getQuotes();
                    if (quotes != null) {
                        quotes.propagateSubscribed(false);
                    }
                }

                // A pageNumber of -1 leaves the current page alone; any other value is stored as
                // the quote page index before the activity starts.
                if (pageNumber != -1) {
                    getPersistentStore().setQuotePageIndex(pageNumber);
                }

                activity.startActivity(i);
            }
        };

        ActivityCollapser.getInstance().collapseToClassWithListener(
                activity,
                NavMenuBlankActivity.class,
                listener);
    }
}
