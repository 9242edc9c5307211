/*
 * Holds one quote page as a ParamMap of numbered fields plus a change-tracked list of Quote rows,
 * and converts it to and from a nested delimited string. The constructors build an item from a
 * live QuotePage, from another item, or from its encoded form. encode writes the quote list into
 * field 2 just before encoding the map, so field 2 is only current in encoded output. hasChanges
 * combines an explicit updated flag with the list's dirty state, and updateFromCcp merges an
 * incoming copy field by field, logging each difference.
 */
package atws.shared.persistent;

import app.core.AppLog;
import app.core.ChangeTrackingList;
import app.core.StringUtils;
import data.quote.Quote;
import app.params.Encodable;
import app.params.ParamMap;
import app.prompt.ContractSpec;
import app.request.SubscriptionItem;
import atws.shared.activity.quotes.PageType;
import atws.shared.activity.quotes.QuotePage;
import com.connection.util.DelimitedTokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class QuotePagePersistentItem implements Encodable, SubscriptionItem {
    /**
     * Field layout by index: 1 title, 2 encoded quotes, 3 pinned, 4 hidden, 5 id (returned by
     * getConid), 6 hash (getField), 7 read-only, 8 scanner, 9 page type value, 10 scanner JSON
     * (getParams).
     */
    private final ParamMap data;
    private ChangeTrackingList<Quote> instruments;
    /**
     * Each nesting level adds one separator. With separator s, the quotes in a page are joined by
     * ss, a page's own fields by sss (through ItemStorage), and the pages in a list by ssss.
     */
    public static final String mainDelimiter = StringUtils.concat(ParamMap.separator, ParamMap.separator);
    private static final String innerDelimiter = StringUtils.concat(mainDelimiter, ParamMap.separator);
    private static final String listDelimiter = StringUtils.concat(innerDelimiter, ParamMap.separator);
    @Override public List getRows() {
        return getInstruments();
    }
    /**
     * Set when the page changed outside the quote list; hasChanges ORs it with the list's dirty
     * flag.
     */
    private final AtomicBoolean updated = new AtomicBoolean();

    /**
     * Copies each QuotePage property into its numbered field. The rows are wrapped in a new
     * ChangeTrackingList, and the updated flag starts from page.isChanged().
     */
    public QuotePagePersistentItem(QuotePage page) {
        this.data = new ItemStorage();
        setTitle(page.getName());
        setInstruments(new ChangeTrackingList<Quote>(page.getRows()));
        setPinned(page.isSubscribed());
        setHidden(page.isUpToDate());
        setId(page.getQuoteId());
        setHash(page.getQuery());
        setReadOnly(page.hasMore());
        setType(page.getType());
        setScannerJson(page.getLabel());
        updated.set(page.isChanged());
    }

    /**
     * Shares the source's ParamMap instance rather than copying it, so the title, pinned and
     * hidden setters here, and any later setter on either object, write to the same storage; only
     * the quote list is new.
     */
    public QuotePagePersistentItem(QuotePagePersistentItem copy) {
        this.data = copy.data;
        setTitle(copy.getSymbol());
        setInstruments(new ChangeTrackingList<Quote>(copy.getInstruments()));
        setPinned(copy.isPinned());
        setHidden(copy.isHidden());
        updated.set(copy.updated.get());
    }

    public QuotePagePersistentItem(String encoded) {
        // Decodes with ItemStorage's inner delimiter, then rebuilds the quote list from field 2; a
        // record for which getKind() yields null is typed as WATCHLIST.
        this.data = new ItemStorage(encoded);
        instruments = parseInstruments(data.getString(2));
        if (getKind() == null) {
            setType(PageType.WATCHLIST);
        }
    }

    public boolean hasChanges() {
        return updated.get() || instruments.isDirty();
    }

    public void clearChanges() {
        // Resets both sources that hasChanges reads, so it returns false until the next change.
        instruments.clearDirty();
        updated.set(false);
    }

    public boolean isTransient() {
        return !isReadOnly() && !isValid();
    }

    @Override
    public boolean isValid() {
        return getKind() == PageType.WATCHLIST && AppLog.isEmpty(instruments) && AppLog.isEmpty(getConid());
    }

    public static QuotePagePersistentItem createCopy(QuotePage copy) {
        // Builds an editable watchlist from any page. Non-watchlist pages are retyped to
        // WATCHLIST, read-only is cleared, and id and hash are set to empty. updated is set so
        // that hasChanges reports the new item.
        QuotePagePersistentItem newItem = new QuotePagePersistentItem(copy);
        if (!copy.isWatchlist()) {
            newItem.setType(PageType.WATCHLIST);
            AppLog.info(String.format("QuotePagePersistentItem.createCopy: based on %s page", copy.getType()));
        }
        newItem.setReadOnly(false);
        newItem.setId("");
        newItem.setHash("");
        newItem.updated.set(true);
        return newItem;
    }

    public ChangeTrackingList<Quote> getInstruments() {
        return instruments;
    }

    public boolean isPinned() {
        return data.getBoolean(3);
    }

    public boolean isHidden() {
        return data.getBoolean(4);
    }

    public String getScanner() {
        return data.getString(8);
    }

    public void setInstruments(ChangeTrackingList<Quote> instruments) {
        this.instruments = instruments;
    }

    public void setPinned(boolean pinned) {
        data.setBoolean(3, pinned);
    }

    public void setHidden(boolean hidden) {
        data.setBoolean(4, hidden);
    }

    public void setId(String id) {
        data.setString(5, id);
    }

    public void setHash(String hash) {
        data.setString(6, hash);
    }

    public void setReadOnly(boolean readOnly) {
        data.setBoolean(7, readOnly);
    }

    public void setTitle(String title) {
        data.setString(1, title);
    }

    public void setType(PageType kind) {
        data.setString(9, kind.getValue());
    }

    public void setScannerJson(String params) {
        data.setString(10, params);
    }

    public List<ContractSpec> getConids() {
        List<ContractSpec> contracts = new ArrayList<>();
        for (Quote spec : getInstruments()) {
            contracts.add(spec.getContractSpec());
        }
        return contracts;
    }

    public static ChangeTrackingList<Quote> parseInstruments(String encoded) {
        // Splits on mainDelimiter into one Quote per token, then clears the dirty flag so that a
        // freshly loaded list is not reported by hasChanges.
        ChangeTrackingList<Quote> list = new ChangeTrackingList<>();
        for (DelimitedTokenizer tokenizer = new DelimitedTokenizer(encoded, mainDelimiter); tokenizer.hasMoreTokens(); ) {
            list.add(new Quote(tokenizer.nextToken()));
        }
        list.clearDirty();
        return list;
    }

    public static List<QuotePagePersistentItem> parseItems(String encoded) {
        // Returns null, not an empty list, for null or empty input. The result is a
        // CopyOnWriteArrayList, so it can be iterated while another thread adds or removes pages.
        if (AppLog.isEmpty(encoded)) {
            return null;
        }
        List<QuotePagePersistentItem> list = new CopyOnWriteArrayList<>();
        for (DelimitedTokenizer tokenizer = new DelimitedTokenizer(encoded, listDelimiter); tokenizer.hasMoreTokens(); ) {
            list.add(new QuotePagePersistentItem(tokenizer.nextToken()));
        }
        return list;
    }

    public static String serializeItems(List<QuotePagePersistentItem> items) {
        // Joins the items with listDelimiter through UserPersistentStorage.joinEncoded; parseItems
        // splits on the same delimiter.
        return UserPersistentStorage.joinEncoded(items, listDelimiter);
    }

    @Override
    public String encode() {
        // Refreshes field 2 from the current quote list first. No setter touches field 2, so
        // without this the quotes would be encoded as they were when loaded, or left out entirely.
        data.setString(2, UserPersistentStorage.joinEncoded(instruments, mainDelimiter));
        return data.encode();
    }

    public void copyFrom(QuotePagePersistentItem copy) {
        // Takes over only the id, hash and read-only flag; title, type and quotes stay as they
        // are.
        setId(copy.getConid());
        setHash(copy.getField());
        setReadOnly(copy.isReadOnly());
    }

    @Override
    public String getConid() {
        return data.getString(5);
    }

    @Override
    public String getField() {
        return data.getString(6);
    }

    @Override
    public String getId() {
        return getConid();
    }

    @Override
    public String getSymbol() {
        return data.getString(1);
    }

    @Override
    public String getParams() {
        return data.getString(10);
    }
    
    public boolean isReadOnly() {
        return data.getBoolean(7);
    }

    @Override
    public PageType getKind() {
        return PageType.fromValue(data.getString(9));
    }

    @Override
    public boolean equals(Object o) {
        // Compares by id when both ids are non-empty, otherwise by title: ids "7" and "7" match
        // whatever the titles are, while ids "7" and "" fall back to comparing titles.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QuotePagePersistentItem that = (QuotePagePersistentItem) o;
        String id1 = this.getConid();
        String title1 = this.getSymbol();
        String id2 = that.getConid();
        String title2 = that.getSymbol();
        return AppLog.isNotEmpty(id2) && AppLog.isNotEmpty(id1) ? AppLog.equalsIgnoreEmpty(id2, id1) : AppLog.equalsIgnoreEmpty(title2, title1);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        PageType kind = getKind();
        if (kind != null) {
            builder.append(kind).append("-");
        }
        builder.append(getSymbol());
        String id = getConid();
        String hash = getField();
        if (AppLog.isNotEmpty(id)) {
            builder.append(", ID=").append(id);
        }
        if (AppLog.isNotEmpty(hash)) {
            builder.append(", Hash=").append(hash);
        }
        if (isReadOnly()) {
            builder.append(", Read-Only");
        }
        List<ContractSpec> conids = getConids();
        if (!AppLog.isEmpty(conids)) {
            builder.append(", conids").append(conids);
        }
        return builder.toString();
    }

    public boolean updateFromCcp(QuotePagePersistentItem other, boolean cloudFlash, AtomicBoolean dirty) {
        // update tracks only title and quote changes and is the only thing that sets dirty.
        // Changes to id, hash, read-only and scanner JSON are adopted and logged, which makes the
        // result true, without setting dirty.
        boolean update = false;
        StringBuilder builder = new StringBuilder();
        String kind = getKind() != null ? getKind().getValue() : "watchlist";
        // A blank incoming title never overwrites the local one.
        if (AppLog.isNotEmpty(other.getSymbol()) && !AppLog.equalsIgnoreEmpty(getSymbol(), other.getSymbol())) {
            builder.append(String.format("%s '%s' renamed to '%s'", kind, getSymbol(), other.getSymbol())).append(";");
            update = true;
            setTitle(other.getSymbol());
        }
        // Unlike the title, the incoming id is adopted even when it is empty; the alert is logged
        // only when a non-empty local id is replaced.
        if (!AppLog.areEqual(getConid(), other.getConid())) {
            String msg = String.format("%s with ID=%s changed to ID=%s", kind, getConid(), other.getConid());
            if (AppLog.isNotEmpty(getConid())) {
                AppLog.logAlert("QuotePagePersistentItem.updateFromCcpCloudIfNeeded:" + msg);
            }
            builder.append(msg).append(";");
            setId(other.getConid());
        }
        String otherField = other.getField();
        String field = getField();
        // The hash is adopted only when cloudFlash is true and the incoming hash is non-empty and
        // different.
        if (cloudFlash && AppLog.isNotEmpty(otherField) && !AppLog.equalsIgnoreEmpty(otherField, field)) {
            builder.append(String.format("%s with ID=%s hash changed to =%s", kind, getConid(), otherField)).append(";");
            setHash(otherField);
        }
        ChangeTrackingList<Quote> otherInstruments = other.getInstruments();
        ChangeTrackingList<Quote> instruments = getInstruments();
        // Quote lists count as equal when each contains the other, so order and duplicate
        // counts are ignored. An empty incoming list never replaces the local one.
        if (!AppLog.isEmpty(otherInstruments) && (!instruments.containsAll(otherInstruments) || !otherInstruments.containsAll(instruments))) {
            getInstruments().clear();
            getInstruments().addAll(otherInstruments);
            builder.append(String.format("%s with ID=%s instruments has been changed", kind, getConid())).append(";");
            update = true;
        }
        boolean readOnly = other.isReadOnly();
        if (isReadOnly() != readOnly) {
            builder.append(String.format("%s with ID=%s read-only changed to =%s", kind, getConid(), readOnly)).append(";");
            setReadOnly(readOnly);
        }
        String params = other.getParams();
        // Scanner JSON follows the title rule, so a blank incoming value is ignored.
        if (AppLog.isNotEmpty(params) && !AppLog.equalsIgnoreEmpty(params, getParams())) {
            builder.append(String.format("%s with ID=%s scannerJSON changed to =%s", kind, getConid(), params)).append(";");
            setScannerJson(params);
        }

        if (update && dirty != null) {
            dirty.set(true);
        }

        // Returns true when any field differed, even if dirty was left unset.
        if (builder.length() > 0) {
            AppLog.logWithFlag("QuotePagePersistentItem.updateFromCcpCloudIfNeeded:" + builder, true);
            return true;
        }
        return false;
    }

    /**
     * ParamMap whose pairs are separated by innerDelimiter, which is distinct from the
     * mainDelimiter that joins quotes inside field 2.
     */
    private static class ItemStorage extends ParamMap {
        private ItemStorage(String pairs) {
            super(pairs);
        }

        ItemStorage() {
        }

        @Override
        protected String getSeparator() {
            return QuotePagePersistentItem.innerDelimiter;
        }
    }
}
