/*
 * Builds the handshake payload that starts the bot from an order context. Under BOT it records the
 * origin id and, when order data is present, an ORDER object holding the filled-in order fields;
 * the contract id is added separately as CEX. Text fields are copied only when non-blank, and
 * numeric fields only when they parse as numbers, so unset fields are left out rather than sent
 * empty. SIDE is the one field always written once order data exists.
 */
package atws.activity.ibbot;

import app.core.AppLog;
import app.core.NumberFormats;

import atws.shared.activity.orderparam.OrderData;
import atws.shared.util.MobileTool;

import messages.fields.FixTag;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import web.request.HandshakePayload;

public class BotOrderRequest extends HandshakePayload {

    private final String originId;
    private final String conid;
    private final OrderData orderData;

    public BotOrderRequest(String serverId, String winId, String originId, String conId, OrderData data) {
        super(serverId, winId);
        this.originId = originId;
        this.conid = conId;
        this.orderData = data;
    }

    @Override
    protected void writeExtras(JSONObject payload) throws JSONException {
        // Without an origin id no BOT section is written, even if order data is set; CEX is still
        // added.
        if (originId != null) {
            JSONObject bot = new JSONObject();
            bot.put("ORIGIN_ID", originId);
            if (orderData != null) {
                final JSONObject json = new JSONObject();
                final Object size = orderData.size();
                final Boolean isDollar = orderData.isCashSize();
                if (hasText(size)) {
                    // A null cash-size flag counts as false, so the size then goes out as a
                    // quantity under SIZE.
                    if (isDollar != null && isDollar) {
                        json.put("CASH_SIZE", size.toString());
                    } else {
                        json.put("SIZE", size.toString());
                    }
                }
                final Object tif = orderData.timeInForce();
                if (hasText(tif)) {
                    json.put("TIF", tif.toString());
                }
                final Object lp = orderData.limitPrice();
                // Numeric fields are put as the original object, not as the parsed value.
                if (isNumber(lp)) {
                    json.put("LP", lp);
                }
                final Object dsz = orderData.displaySize();
                if (hasText(dsz)) {
                    json.put("DSZ", dsz);
                }
                final Object sp = orderData.stopPrice();
                if (isNumber(sp)) {
                    json.put("SP", sp);
                }
                final Object ta = orderData.trailingAmount();
                if (isNumber(ta)) {
                    json.put("TA", ta);
                }
                final Object tu = orderData.trailingUnit();
                if (hasText(tu)) {
                    json.put("TU", tu);
                }
                final Object orth = orderData.outsideRth();
                if (hasText(orth)) {
                    // The text goes through Boolean.parseBoolean, so anything other than a
                    // case-insensitive "true" maps to the same flag as false.
                    json.put("ORTH", FixTag.toFlag(Boolean.parseBoolean(orth.toString())));
                }
                final Object tt = orderData.trailingType();
                if (isNumber(tt)) {
                    json.put("TT", tt);
                }
                final Object roa = orderData.relativeOffsetAmount();
                if (isNumber(roa)) {
                    json.put("ROA", roa);
                }
                final Object ot = orderData.orderType();
                if (hasText(ot)) {
                    json.put("OT", ot);
                }
                final Object rop = orderData.relativeOffsetPercent();
                if (isNumber(rop)) {
                    json.put("ROP", rop);
                }
                final Object alloc_id = orderData.allocationId();
                if (hasText(alloc_id)) {
                    json.put("ALLOC_ID", alloc_id);
                }
                final Object alloc_mth = orderData.allocationMethod();
                if (hasText(alloc_mth)) {
                    json.put("ALLOC_MTH", alloc_mth);
                }
                final Object alloc_pct = orderData.allocationPercent();
                if (hasText(alloc_pct)) {
                    json.put("ALLOC_PCT", alloc_pct);
                }
                // Concatenating with an empty string sends the side as its string form, whatever
                // type side() returns.
                json.put("SIDE", orderData.side() + "");
                bot.put("ORDER", json);
            }
            payload.put("BOT", bot);
            // The log line prints the whole BOT object, including the order fields, along with the
            // contract id.
            AppLog.info("IBot startup: conid: " + conid + " params: " + bot.toString());
        }
        if (conid != null) {
            payload.put("CEX", conid);
        }
    }


    /**
     * A value counts as text only if it is non-null and its toString passes AppLog.hasText.
     */
    private static boolean hasText(Object o) {
        return o != null && AppLog.hasText(o.toString());
    }

    // a value that does not parse as a number comes back as Double.MAX_VALUE
    private static boolean isNumber(Object o) {
        return o != null && NumberFormats.parseFormatted(o.toString()).doubleValue() != Double.MAX_VALUE;
    }

    @Override
    protected JSONArray getTabItems() {
        return MobileTool.toJsonArray();
    }

}
