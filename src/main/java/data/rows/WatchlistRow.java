package data.rows;

import app.prompt.ContractSpec;
import app.request.WatchlistSubscribeRequest;
import app.request.WatchlistSubscribeRequest.SummaryRowType;

import data.quote.Quote;

import org.json.JSONObject;

/**
 * Reads one row of a watchlist's "I" items array: {"C": conidEx} for an instrument, or a row of another
 * summary row type ("H" header, "B" balance, "M" market statistics, "N" notes, ...) whose text becomes the label.
 */
public class WatchlistRow {

    public static Quote fromJson(JSONObject json) {
        SummaryRowType type = WatchlistSubscribeRequest.fromJson(json);
        if (type == SummaryRowType.CONIDEX) {
            return new Quote(new ContractSpec(json.optString(type.getJsonKey())));
        }
        Quote quote = new Quote((ContractSpec) null);
        if (type.getJsonKey() != null) {
            quote.setLabel(json.optString(type.getJsonKey()));
        }
        return quote;
    }
}
