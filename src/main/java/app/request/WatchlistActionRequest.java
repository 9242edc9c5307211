/*
 * Builds "SS" watchlist action messages. Every factory reaches the constructor that takes only an
 * action, which writes a fresh message id, the action code and the identifier. The other
 * constructors then append either one CONID with an optional FIELD, or field groups per item, and
 * finally a FLAGS field when the flags are non-zero. Fields are sent in the order they are added,
 * so this header always precedes item fields.
 */
package app.request;

import app.core.AppLog;

import java.util.List;

import messages.Message2;
import messages.fields.MessageFields;

public class WatchlistActionRequest extends Message2 {

    public static WatchlistActionRequest get(String symbol_or_cid, String field) {
        return new WatchlistActionRequest(RequestAction.GET, symbol_or_cid, field, 0);
    }

    public static WatchlistActionRequest findUnsafeIndex(String symbol_or_cid) {
        // Same as load, except that it adds FLAGS with the value 128.
        return new WatchlistActionRequest(RequestAction.GET, symbol_or_cid, null, 128L);
    }

    public static WatchlistActionRequest save(List<SubscriptionItem> items) {
        return new WatchlistActionRequest(RequestAction.SAVE, items, 0);
    }

    public static WatchlistActionRequest saveBatch(List<SubscriptionItem> items) {
        // Same as save, except that FLAGS with the value 32 follows the item fields.
        return new WatchlistActionRequest(RequestAction.SAVE, items, 32L);
    }

    public static WatchlistActionRequest close(String symbol_or_cid, String field) {
        return new WatchlistActionRequest(RequestAction.CLOSE, symbol_or_cid, field, 0);
    }

    public static WatchlistActionRequest delete(String symbol_or_cid, String field) {
        // Sends the CLOSE code, so it is identical to close.
        return close(symbol_or_cid, field);
    }

    public static WatchlistActionRequest load(String symbol_or_cid) {
        // A GET with no FIELD and no FLAGS.
        return get(symbol_or_cid, null);
    }

    public static WatchlistActionRequest closeAll(List<SubscriptionItem> items) {
        return new WatchlistActionRequest(RequestAction.CLOSE, items, 0);
    }

    public static WatchlistActionRequest list(List<SubscriptionItem> items) {
        // LIST adds only CONID and FIELD for each item, never SYMBOL or DATA, and no FLAGS.
        final WatchlistActionRequest res = new WatchlistActionRequest(RequestAction.LIST);
        res.addListItems(items);
        return res;
    }

    private WatchlistActionRequest(RequestAction action, String symbol_or_cid, String field, long flgs) {
        this(action);
        addField(MessageFields.CONID.withValue(symbol_or_cid));
        // A null or empty field is left out rather than sent blank.
        if (AppLog.isNotEmpty(field)) {
            addField(MessageFields.FIELD.withValue(field));
        }
        // Zero means no flags, so the FLAGS field is omitted.
        if (flgs != 0) {
            addField(MessageFields.FLAGS.withLong(flgs));
        }
    }

    private WatchlistActionRequest(RequestAction action) {
        super("SS");
        addField(MessageFields.MESSAGE_ID.withValue("SS." + Message2.nextMessageId()));
        addField(MessageFields.ACTION.withValue(action.getCode()));
        addIdentifier();
    }

    private void addListItems(List<SubscriptionItem> items) {
        // Unlike the single-item constructor, FIELD is written for every item, even when it is
        // empty.
        for (SubscriptionItem item : items) {
            addField(MessageFields.CONID.withValue(item.getConid()));
            addField(MessageFields.FIELD.withValue(item.getField()));
        }
    }

    /**
     * SAVE writes all four values for each item, in this fixed order.
     */
    private void addItem(SubscriptionItem item) {
        addField(MessageFields.CONID.withValue(item.getConid()));
        addField(MessageFields.SYMBOL.withValue(item.getSymbol()));
        addField(MessageFields.DATA.withValue(item.getParams()));
        addField(MessageFields.FIELD.withValue(item.getField()));
    }

    private WatchlistActionRequest(RequestAction action, List<SubscriptionItem> items, long flgs) {
        this(action);
        for (SubscriptionItem item : items) {
            // Only SAVE carries symbol and data; CLOSE, GET and any other action send only conid
            // and field.
            switch (action) {
                case SAVE:
                    addItem(item);
                    break;

                case CLOSE:
                case GET:
                default:
                    addField(MessageFields.CONID.withValue(item.getConid()));
                    addField(MessageFields.FIELD.withValue(item.getField()));
                    break;
            }
        }
        // Flags come after all item fields.
        if (flgs != 0) {
            addField(MessageFields.FLAGS.withLong(flgs));
        }
    }
}
