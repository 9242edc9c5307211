/*
 * Keeps the ordered list of quote pages and the index of the current one. Pages are loaded from
 * persistent settings when the tracker is built, and at least one page is guaranteed.
 * saveIfChanged writes them back only when the list is dirty or a page has pending rows, then
 * clears that state; the current index is saved separately. New pages are limited to MAX_PAGES and
 * get numbered default titles that skip titles used by stored watchlist pages. needsReload
 * compares the stored items with the pages in memory and reloads when they differ. Static helpers
 * edit or search a single page's rows, matching quotes by contract.
 */
package atws.shared.activity.quotes;

import app.core.AppLog;
import app.core.ChangeTrackingList;

import atws.shared.localization.AppResources;
import atws.shared.activity.watchlist.QuotesPageManager;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.scanner.WatchlistToCcpStorageMgr;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.RowMatcher;
import atws.shared.util.ResultCallback;

import data.quote.Quote;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class QuotesPageTracker {

    /**
     * The list's dirty flag, together with each page's pending rows, decides whether saveIfChanged
     * writes anything.
     */
    private final ChangeTrackingList<QuotePage> pages = new ChangeTrackingList<QuotePage>();
    /**
     * Index of the current page in pages; clampCurrentIndex and setCurrentPage keep it inside the
     * list.
     */
    private int currentIndex = 0;
    private final PersistentSettings store;

    /**
     * Page limit checked by addPage, setCurrentPage and findQuoteIndex.
     */
    public static int MAX_PAGES = 50;

    public List<QuotePage> getPages() {
        return pages;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getPageCount() {
        return pages.size();
    }

    /**
     * Relies on currentIndex being a valid position; an empty list makes get throw.
     */
    public QuotePage getCurrentPage() { return pages.get(currentIndex); }

    /**
     * Returns null past the end; a negative pageNum reaches pages.get and throws there.
     */
    public QuotePage getPage(int pageNum) {
        return pageNum < getPageCount() ? pages.get(pageNum) : null;
    }

    /**
     * Assumes at least one page, which the constructor, reset and reload provide.
     */
    public QuotePage getLastPage() {
        return pages.get(getPageCount() - 1);
    }

    public boolean hasNext() {
        return getCurrentIndex() < getPageCount() - 1;
    }

    public boolean hasPrevious() {
        return getCurrentIndex() > 0;
    }

    protected PersistentSettings getStore() {
        return store;
    }

    /**
     * The store must be set before loadPages reads it. addPage(null) runs only when nothing was
     * stored, and the final clamp replaces the index that addPage set with the stored one, fitted
     * to the page count.
     */
    public QuotesPageTracker() {
        store = QuotesPageManager.currentSettings();
        loadPages();
        if (pages.isEmpty()) {
            addPage(null);
        }
        clampCurrentIndex();
    }

    public static String getTitlePrefix() {
        return AppResources.getString(AppResources.StringIds.QUOTES) + " - ";
    }

    // builds the default page title "<title> - num"; when a stored watchlist page already
    // has that title the next number is tried
    public static String buildPageTitle(final int num) {
        List<QuotePagePersistentItem> items = QuotesPageManager.currentSettings().getQuotePages();
        String defTitle;
        if (num >= 1) {
            defTitle = getTitlePrefix() + num;
        } else {
            defTitle = AppResources.getString(AppResources.StringIds.QUOTES);
        }

        // Only stored pages of kind WATCHLIST are compared, by their symbol. For num 2, if such a
        // page already has the symbol "<Quotes> - 2", the recursion tries 3, and so on until a
        // free number is found. Num 0 gives the plain title with no number.
        boolean skipped = false;
        for (QuotePagePersistentItem item : items) {
            if (item.getKind() == PageType.WATCHLIST) {
                if (AppLog.areEqual(item.getSymbol(), defTitle)) {
                    skipped = true;
                    break;
                }
            }
        }
        if (skipped) {
            return buildPageTitle(num + 1);
        } else {
            return defTitle;
        }
    }

    private void clampCurrentIndex() {
        // Fits the stored index into [0, size-1]. A stored 7 with 3 pages gives 2, and -1 gives 0.
        // With no pages the inner min is -1, so the result is 0.
        currentIndex = Math.max(0, Math.min(pages.size() - 1, getStore().getQuotePageIndex()));
    }

    /**
     * A null or empty name gets a numbered default from the current count: with 2 pages it tries
     * number 2. The new page becomes current and is saved at once. At MAX_PAGES nothing changes
     * and false is returned.
     */
    public boolean addPage(String name) {
        if (pages.size() < MAX_PAGES) {
            QuotePage page = new QuotePage(AppLog.isEmpty(name) ? buildPageTitle(getPageCount()) : name, false);
            pages.add(page);
            currentIndex = pages.size() - 1;
            saveIfChanged();
            return true;
        }
        return false;
    }

    public int findQuoteIndex(Quote quote) {
        int i;
        // Only the current page and the pages after it are scanned. When none accepts the quote, i
        // ends at pages.size(), so the result below compares the page count with MAX_PAGES.
        for (i = currentIndex; i < pages.size(); i++) {
            QuotePage page = pages.get(i);
            if (page.canAddRow(quote)) {
                return i;
            }
        }
        // -1: another page may still be added, -2: the page limit is reached
        return i < MAX_PAGES ? -1 : -2;
    }

    /**
     * A stored name wins. Otherwise the title is derived from the position: index 0 gives the
     * plain title, and index 3 gives the prefix followed by 3.
     */
    public String getPageTitle(QuotePage page) {
        int index = pages.indexOf(page);
        return AppLog.isNotEmpty(page.getName()) ?
            page.getName() :
            (index == 0 ? AppResources.getString(AppResources.StringIds.QUOTES) : getTitlePrefix() + String.valueOf(index));
    }

    /**
     * Works on a copy of the page list. After a successful save, resetPageState clears the dirty
     * and pending markers, so a repeated call skips the write. The current index is written
     * whether or not pages changed.
     */
    public final void saveIfChanged() {
        if (canStore()) {
            PersistentSettings store = getStore();
            if (hasChanges(pages)) {
                ChangeTrackingList<QuotePagePersistentItem> items = toPersistable(new ChangeTrackingList<QuotePage>(pages));
                store.saveQuotePages(items, null);
                resetPageState();
            } else {
                if (AppLog.isEnabled()) {
                    AppLog.info("QuotesPageTracker.store: skipped since NO change found");
                }
            }
            saveCurrentIndex();
        }
    }

    public void saveCurrentIndex() {
        if (canStore()) {
            getStore().setQuotePageIndex(currentIndex);
        }
    }

    /**
     * After this, hasChanges reports false until the list or a page's rows are modified again.
     */
    private void resetPageState() {
        pages.clearDirty();
        for (QuotePage page: pages) {
            page.clearRowsState();
        }
    }

    /**
     * The list's own dirty flag is checked first; the per-page scan runs only when it is clean and
     * stops at the first page with pending rows.
     */
    private static boolean hasChanges(ChangeTrackingList<QuotePage> pages) {
        boolean hasChange = pages.isDirty();
        if (!hasChange) {
            for (QuotePage quotePage : pages) {
                if (quotePage.hasPendingRows()) {
                    hasChange = true;
                    break;
                }
            }
        }
        return hasChange;
    }

    /**
     * Appends to pages without clearing it; reload clears it first. The state is reset so that
     * freshly loaded pages do not count as changes.
     */
    protected void loadPages() {
        for (QuotePagePersistentItem item: getStore().getQuotePages()) {
            pages.add(new QuotePage(item));
        }
        resetPageState();
    }

    /**
     * Accepts 0 through size inclusive while staying below MAX_PAGES. With 3 pages, 3 appends an
     * empty page and selects it, and 4 throws. Only the index is saved here, not the appended
     * page.
     */
    public QuotePage setCurrentPage(int pageNum) {
        if (pageNum >= MAX_PAGES || pageNum < 0 || pageNum > pages.size()) {
            throw new IllegalArgumentException("QuotesPageTracker: attempt to set illegal pageIndex=" + pageNum + "; pageCount=" + pages.size());
        }
        if (pageNum == pages.size()) {
            pages.add(new QuotePage("", false, false));
        }
        currentIndex = pageNum;
        saveCurrentIndex();
        return pages.get(currentIndex);
    }

    /**
     * Adds a numbered page whose sort spec comes from the WATCHLIST layout stored under its title.
     * It then restores the previous current index, so the new page is added without being
     * selected.
     */
    public boolean addDefaultPage() {
        int oldIndex = currentIndex;
        if (addPage(buildPageTitle(getPageCount()))) {
            QuotePage page = getLastPage();
            page.setSortSpec(BaseLayoutManager.getInstance().getLayout("WATCHLIST", page.getName()));
            currentIndex =  oldIndex;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Like addDefaultPage, but the given name is set on the page again and used as the layout key.
     */
    public boolean addNamedPage(String name) {
        int oldIndex = currentIndex;
        if (addPage(name)) {
            QuotePage page = getLastPage();
            page.setName(name);
            page.setSortSpec(BaseLayoutManager.getInstance().getLayout("WATCHLIST", name));
            currentIndex =  oldIndex;
            return true;
        } else {
            return false;
        }
    }

    public int countQuotes() {
        int rowCount = 0;
        for (QuotePage page: pages) {
            rowCount = rowCount + page.getRows().size();
        }
        return rowCount;
    }

    /**
     * The single fresh page is made current and saved by addPage.
     */
    public void reset() {
        pages.clear();
        addPage(null);
    }

    /**
     * Exact, case-sensitive match on the first page with that name; -1 when none matches.
     */
    public int findPageIndexByName(String name) {
        for (int i = 0; i < pages.size(); i++) {
            QuotePage page = pages.get(i);
            if (page.getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public static void addQuoteToPage(QuotePage page, final Quote quote) {
        page.addRow(quote);
    }

    public static boolean pageContainsQuote(QuotePage page, final Quote quote) {
        return findQuoteInPage(page, quote) != -1;
    }

    /**
     * Rows match by equal contracts, not by quote identity. pageContainsQuote treats -1 as not
     * found.
     */
    public static int findQuoteInPage(QuotePage page, final Quote quote) {
        return page.indexOfRowMatching(new RowMatcher<Quote>() {
            @Override
            public boolean matches (Quote currentQuote) {
                return AppLog.areEqual(currentQuote.getContract(), quote.getContract());
            }
        });
    }

    /**
     * The subscribed flag is set together with the new name before the change is saved.
     */
    public void renameCurrentPage(String newName) {
        QuotePage currPage = getCurrentPage();
        AppLog.info("QuotesPageTracker.renameCurrentPage newName=" + newName + "; currPage=" + currPage);
        currPage.setName(newName);
        currPage.setSubscribedFlag(true);
        saveIfChanged();
    }

    public static boolean removeQuoteFromPage(QuotePage page, final Quote quote) {
        return page.removeRow(quote);
    }

    public static void applyPageSettings(QuotePage page, ResultCallback settings) {
        WatchlistToCcpStorageMgr.addWatchlistFromLibrary(page, settings);
    }

    /**
     * The resulting list carries over the dirty flag of the pages, and each page becomes one
     * persistent item in the same order.
     */
    private static ChangeTrackingList<QuotePagePersistentItem> toPersistable(ChangeTrackingList<QuotePage> pages) {
        ChangeTrackingList<QuotePagePersistentItem> items = new ChangeTrackingList<QuotePagePersistentItem>();
        for (QuotePage page: pages) {
            page.getRows().isEmpty();
            items.add(new QuotePagePersistentItem(page));
        }
        items.setDirty(pages.isDirty());
        return items;
    }

    /**
     * The current page is skipped by identity, so keeping its own name counts as free.
     */
    public boolean isNameFreeExceptCurrent(String name) {
        boolean isNameFree = true;
        QuotePage currPage = getCurrentPage();
        for (QuotePage page : pages) {
            if (currPage != page && AppLog.areEqual(name, page.getName())) {
                isNameFree = false;
                break;
            }
        }
        return isNameFree;
    }

    /**
     * Unlike isNameFreeExceptCurrent, every page is checked, including the current one, and names
     * are compared with AppLog.equalsIgnoreEmpty.
     */
    public boolean isNameFree(String name) {
        boolean isNameFree = true;
        for (QuotePage page : pages) {
            if (AppLog.equalsIgnoreEmpty(name, page.getName())) {
                isNameFree = false;
                break;
            }
        }
        return isNameFree;
    }

    /**
     * Replaces the pages with the stored ones. With resetIndex the first page is selected, and a
     * default page is appended when the last page holds rows. Otherwise the stored index is
     * clamped.
     */
    public void reload(boolean resetIndex) {
        pages.clear();
        loadPages();
        if (pages.isEmpty()) {
            addDefaultPage();
        }
        if (resetIndex) {
            currentIndex = 0;
            if (getLastPage().getRows().size() > 0) {
                addDefaultPage();
            }
        } else {
            clampCurrentIndex();
        }
    }

    public boolean needsReload() {
        List<QuotePagePersistentItem> items = getStore().getQuotePages();
        // The AtomicBoolean serves as a mutable flag that updateFromCcp can set. A different page
        // count alone forces a reload.
        AtomicBoolean needsReload = new AtomicBoolean(items.size() != pages.size());
        if (!needsReload.get()) {
            for (QuotePage page : pages) {
                QuotePagePersistentItem item = new QuotePagePersistentItem(page);
                int index = items.indexOf(item);
                QuotePagePersistentItem ccpItem = index >= 0 ? items.get(index) : null;
                // Each page is looked up by the equality of QuotePagePersistentItem; a page with
                // no stored counterpart forces a reload.
                if (ccpItem == null) {
                    needsReload.set(true);
                    break;
                } else if (item.updateFromCcp(ccpItem, true, needsReload)) {
                    // updateFromCcp reported a difference. If it also set the flag a full reload
                    // is needed; otherwise the stored item is copied into the page in place.
                    if (needsReload.get()) {
                        break;
                    } else {
                        page.copyFrom(ccpItem);
                    }
                }
            }
        }
        // A reload keeps the current index, clamped, and the caller learns through the return
        // value that the pages were replaced.
        if (needsReload.get()) {
            reload(false);
        }
        return needsReload.get();
    }

    /**
     * Gate for every write in saveIfChanged and saveCurrentIndex; here it always allows storing.
     */
    public boolean canStore() {
        return true;
    }
}
