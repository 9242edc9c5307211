/*
 * Builds "WS" watchlist subscription messages and classifies summary-row JSON. Each factory picks
 * a SubscribeAction and optional flags. The main constructor writes the message id, action code,
 * identifier and FLAGS, then one field group per item through addItem, whose content depends on
 * the action. SAVE items also carry their rows, serialized into a DATA field as a JSON array under
 * key "I". The static parse, fromJson and extractField helpers classify upper-cased row JSON by
 * which SummaryRowType key it contains.
 */
package app.request;

import com.connection.util.BaseUtils;

import app.core.AppLog;

import data.summary.SummaryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import messages.Message2;
import messages.fields.MessageFields;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import text.TextTemplates;

public class WatchlistSubscribeRequest extends Message2 {
    /**
     * Exposed through getAction so the sending side can read which action this request carried.
     */
    private final SubscribeAction action;

    public SubscribeAction getAction() {
        return action;
    }

    public static boolean isDashed(SubscriptionItem item) {
        // Tests whether the item's field is "-", using AppLog's empty-tolerant comparison.
        return AppLog.equalsIgnoreEmpty(item.getField(), "-");
    }

    private WatchlistSubscribeRequest(final SubscribeAction action, final SubscriptionItem item) {
        // Wraps the single item in a one-element list and sends flags 0.
        this(action, Arrays.asList(item));
    }

    public static WatchlistSubscribeRequest listWatchlist(List<SubscriptionItem> items) {
        return new WatchlistSubscribeRequest(SubscribeAction.LIST_WATCHLIST, items);
    }

    /**
     * Maps a wire code back to a SubscribeAction, or to null when no action
     * matches.
     */
    public static SubscribeAction actionForCode(String code) {
        for (SubscribeAction action : SubscribeAction.values()) {
            if (AppLog.areEqual(action.getCode(), code)) {
                return action;
            }
        }
        return null;
    }

    /**
     * isNoItems and hasJsonPayload default to false. LIST_WATCHLIST and INIT_SETUP override
     * isNoItems to true, and SAVE and GET_AND_SUBSCRIBE override hasJsonPayload to true.
     */
    public enum SubscribeAction {
        LIST_WATCHLIST {
            @Override
            public String getCode() {
                return "L";
            }

            @Override
            public boolean isNoItems() {
                return true;
            }
        },
        UNSUBSCRIBE {
            @Override
            public String getCode() {
                return "U";
            }
        },
        SAVE {
            @Override
            public String getCode() {
                return "S";
            }

            @Override
            public boolean hasJsonPayload() {
                return true;
            }
        },
        GET_AND_SUBSCRIBE {
            @Override
            public String getCode() {
                return "G";
            }

            @Override
            public boolean hasJsonPayload() {
                return true;
            }
        },
        INIT_SETUP {
            @Override
            public String getCode() {
                return "I";
            }

            @Override
            public boolean isNoItems() {
                return true;
            }
        };

        public abstract String getCode();

        public boolean isNoItems() {
            return false;
        }

        public boolean hasJsonPayload() {
            return false;
        }

        /**
         * The actions that the login sync sends (list, init setup, save on upgrade); their reply ends the sync.
         */
        public boolean isUpgrade() {
            // This makes LIST_WATCHLIST, SAVE and INIT_SETUP return true.
            return this != UNSUBSCRIBE && this != GET_AND_SUBSCRIBE;
        }
    }

    private WatchlistSubscribeRequest(final SubscribeAction action, final List<SubscriptionItem> items) {
        this(action, items, 0);
    }

    private WatchlistSubscribeRequest(final SubscribeAction action, final List<SubscriptionItem> items, long flags) {
        super("WS");
        this.action = action;
        // Header fields come first and FLAGS precedes the items, whereas WatchlistActionRequest
        // appends its flags last.
        addField(MessageFields.MESSAGE_ID.withValue("WS." + Message2.nextMessageId()));
        addField(MessageFields.ACTION.withValue(action.getCode()));
        addIdentifier();
        // Zero flags omits the FLAGS field.
        if (flags != 0) {
            addField(MessageFields.FLAGS.withLong(flags));
        }
        for (SubscriptionItem item : items) {
            addItem(action, item);
        }
    }

    public static WatchlistSubscribeRequest subscribeGet(SubscriptionItem item) {
        // Sends flags 2; subscribeGetOnce differs only in sending 1.
        return new WatchlistSubscribeRequest(SubscribeAction.GET_AND_SUBSCRIBE, Arrays.asList(item), 2L);
    }

    public static WatchlistSubscribeRequest subscribeGetOnce(SubscriptionItem item) {
        return new WatchlistSubscribeRequest(SubscribeAction.GET_AND_SUBSCRIBE, Arrays.asList(item), 1L);
    }

    public static WatchlistSubscribeRequest saveList(List<SubscriptionItem> items) {
        // SAVE with flags 32, whereas save sends no flags.
        return new WatchlistSubscribeRequest(SubscribeAction.SAVE, items, 32L);
    }

    public static WatchlistSubscribeRequest save(List<SubscriptionItem> items) {
        return new WatchlistSubscribeRequest(SubscribeAction.SAVE, items);
    }

    public static WatchlistSubscribeRequest unsubscribe(SubscriptionItem item) {
        return new WatchlistSubscribeRequest(SubscribeAction.UNSUBSCRIBE, item);
    }

    public static WatchlistSubscribeRequest unsubscribeList(List<SubscriptionItem> items) {
        // UNSUBSCRIBE for many items with flags 4, whereas unsubscribe for one item sends none.
        return new WatchlistSubscribeRequest(SubscribeAction.UNSUBSCRIBE, items, 4L);
    }

    public static WatchlistSubscribeRequest initSetup() {
        // With no items, only the header fields are written; the timestamp is then set to 30000
        // through Message2.setTimestamp.
        WatchlistSubscribeRequest ret = new WatchlistSubscribeRequest(SubscribeAction.INIT_SETUP, new ArrayList<SubscriptionItem>(0));
        ret.setTimestamp(30000);
        return ret;
    }

    private void addItem(SubscribeAction action, SubscriptionItem item) {
        String symbol = item.getSymbol();
        String conid = item.getConid();

        // Conid is written only when it is non-empty.
        if (AppLog.isNotEmpty(conid)) {
            addField(MessageFields.CONID.withValue(conid));
        }
        // Symbol is written only for SAVE and INIT_SETUP. For example, a GET_AND_SUBSCRIBE item
        // with both symbol and conid sends just CONID and, if present, FIELD.
        if (action != SubscribeAction.LIST_WATCHLIST && action != SubscribeAction.GET_AND_SUBSCRIBE && action != SubscribeAction.UNSUBSCRIBE && AppLog.isNotEmpty(symbol)) {
            addField(MessageFields.SYMBOL.withValue(symbol));
        }

        String field = item.getField();
        if (AppLog.isNotEmpty(field)) {
            addField(MessageFields.FIELD.withValue(field));
        }

        // Only SAVE serializes rows, and a null or empty row list adds no DATA field.
        if (action == SubscribeAction.SAVE) {
            List<SummaryItem> rows = item.getRows();
            if (!BaseUtils.isEmptyCollection(rows)) {
                JSONObject tempObj = new JSONObject();
                JSONArray tempArry = new JSONArray();
                try {
                    // The array is stored under "I" before the loop fills it, and org.json keeps
                    // the same array object, so the rows added below appear in the output.
                    tempObj.put("I", tempArry);
                    for (SummaryItem row : rows) {
                        String json_str = row.toJsonString();
                        JSONObject json = new JSONObject(json_str);
                        tempArry.put(json);
                    }
                } catch (JSONException e) {
                    AppLog.logException(e);
                }
                addField(MessageFields.DATA.withValue(tempObj.toString()));
            }
        }
    }

    /**
     * The whole text is upper-cased before parsing, so lower-case keys still match. Null or
     * unparseable text is logged and yields UNKNOWN.
     */
    public static SummaryRowType parse(String jsonUpText) {
        JSONObject json = null;
        try {
            json = new JSONObject(jsonUpText.toUpperCase());
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return fromJson(json);
    }

    public static SummaryRowType fromJson(JSONObject json) {
        if (json == null) {
            return SummaryRowType.UNKNOWN;
        }
        // Keys are tried in declaration order and the first present key wins; for example,
        // {"C":1,"H":2} gives CONIDEX.
        for (SummaryRowType type : SummaryRowType.values()) {
            if (json.has(type.getJsonKey())) {
                return type;
            }
        }
        return SummaryRowType.UNKNOWN;
    }

    public static String extractField(SummaryRowType rowType, String jsonUpText) {
        // CONIDEX is the only non-rendered type, so it always yields null.
        if (!rowType.isRendered()) {
            return null;
        }
        String ret = null;
        try {
            JSONObject json = new JSONObject(jsonUpText.toUpperCase());
            // optString gives an empty string for a missing key, so a null result comes only from
            // a non-rendered type or a parse failure.
            ret = json.optString(rowType.getJsonKey());
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return ret;
    }

    /**
     * Kinds of summary row, each marked by a JSON key and labelled by a title.
     */
    public static enum SummaryRowType {
        CONIDEX {
            @Override
            public boolean isRendered() {
                return false;
            }

            @Override
            String getTitle() {
                return null;
            }

            @Override
            public String getJsonKey() {
                return "C";
            }
        },
        HEADER_ROW_JSON {
            @Override
            public String getTitle() {
                return "Header";
            }

            @Override
            public String getJsonKey() {
                return "H";
            }
        },
        BALANCE_ROW_JSON {
            @Override
            public String getTitle() {
                return "Cash Balance";
            }

            @Override
            public String getJsonKey() {
                return "B";
            }
        },
        MKT_STAT_ROW_JSON {
            @Override
            public String getTitle() {
                return "Market Statistics";
            }

            @Override
            public String getJsonKey() {
                return "M";
            }
        },
        NOTES_ROW_JSON {
            @Override
            public String getTitle() {
                return "Notes";
            }

            @Override
            public String getJsonKey() {
                return "N";
            }
        },
        UNKNOWN_CONIDEX {
            @Override
            public String getTitle() {
                return "Non rendered instrument";
            }

            @Override
            public String getJsonKey() {
                return "UC";
            }
        },

        UNKNOWN {
            @Override
            public String getTitle() {
                // The title is read from TextTemplates each time it is asked for.
                return TextTemplates.get(TextTemplates.UNKNOWN_KEY);
            }

            @Override
            public String getJsonKey() {
                return null;
            }
        };

        /**
         * A non-blank field is prefixed to the title, so "X1" on BALANCE_ROW_JSON gives "X1(Cash
         * Balance)". A blank field gives "Blank" for headers and the bare title otherwise, which
         * is null for CONIDEX.
         */
        public String labelFor(String field) {
            if (BaseUtils.isNotBlank(field)) {
                return field + "(" + getTitle() + ")";
            }
            if (this == HEADER_ROW_JSON) {
                return "Blank";
            }
            return getTitle();
        }

        public boolean isRendered() {
            return true;
        }

        abstract String getTitle();

        abstract public String getJsonKey();
    }

    /**
     * Tests bit 0x40: 96 (0x60) gives true and 32 gives false.
     */
    public static boolean hasFlag(long flags) {
        return (flags & 0x40L) == 64L;
    }


}
