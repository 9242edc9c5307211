/*
 * Builds outgoing market data requests of message type "v" through static factories, each starting
 * with an identifier field. fromPayload copies a scanner profile's instrument, type, filters and
 * exclusion, fromSymbol sends a symbol with side "B", and both finish with addCommonFields, which
 * adds a size of 14 and a filter over symbol, underlying and account types. createEmpty carries
 * only the identifier.
 */
package app.control;

import fields.FieldIds;
import request.RequestFilter;
import alerts.ParamUtils;
import alerts.ScannerProfile;
import app.core.AppLog;
import messages.Message2;
import messages.fields.MessageFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MarketDataRequest extends Message2 {

    private static final List<Integer> SUPPORTED_TYPES =
            new ArrayList<Integer>(Arrays.asList(FieldIds.SYMBOL, FieldIds.UNDERLYING, FieldIds.ACCOUNT));

    public MarketDataRequest() {
        super("v");
    }

    public static MarketDataRequest createEmpty() {
        MarketDataRequest result = new MarketDataRequest();
        result.addIdentifier();
        return result;
    }

    public static MarketDataRequest fromPayload(ScannerProfile profile) {
        MarketDataRequest result = new MarketDataRequest();
        result.addIdentifier();
        result.addField(MessageFields.INSTRUMENT_FIELD.create(profile.getInstrument()));
        result.addField(MessageFields.TYPE_FIELD.create(profile.getType()));
        StringBuffer strSub = ParamUtils.appendParams(profile.getFilters(), new StringBuffer());
        String filterTagValue = strSub.toString();
        // The filters field is added only when the profile's filters produce non-empty text.
        if (AppLog.isNotEmpty(filterTagValue)) {
            result.addField(MessageFields.FILTERS_FIELD.create(filterTagValue));
        }
        result.addField(MessageFields.EXCLUSION_FIELD.create(profile.getExclusion()));
        addCommonFields(result);
        return result;
    }

    public static MarketDataRequest fromSymbol(String symbol) {
        MarketDataRequest result = new MarketDataRequest();
        result.addIdentifier();
        result.addField(MessageFields.SIDE_FIELD.create("B"));
        result.addField(MessageFields.SYMBOL_FIELD.create(symbol));
        addCommonFields(result);
        return result;
    }

    private static void addCommonFields(MarketDataRequest result) {
        // Added after the type-specific fields, so these come last in the message.
        result.addField(MessageFields.SIZE_FIELD.createNumeric(14));
        RequestFilter filter = RequestFilter.fromTypes(SUPPORTED_TYPES);
        result.addField(MessageFields.FILTER_FIELD.create(RequestFilter.toTagValue(filter)));
    }
}
