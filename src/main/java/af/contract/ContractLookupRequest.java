/*
 * Builds a contract lookup message with code "CL". The private constructor fixes the code, and the
 * static factory adds the identifier, a fixed request mode of "P", and then one field per
 * argument. isReady always returns true, so a request counts as ready as soon as it is built.
 */
package af.contract;

import messages.Message2;
import messages.fields.MessageFields;

public class ContractLookupRequest extends Message2 {

    private ContractLookupRequest() {
        super("CL");
    }

    public static ContractLookupRequest buildRequest(final Integer id, final String symbol, final String exchange, final String product,
                                                     final Double strike, final String currency, final String group, final String listingExchange,
                                                     final Double limitPrice, final Long minQty, final Long maxQty) {
        final ContractLookupRequest request = new ContractLookupRequest();
        // The identifier goes first, then the fields in argument order. This method does not check
        // any argument for null, so each value goes straight to its field factory as given.
        request.addIdentifier();
        request.addField(MessageFields.REQUEST_MODE.fromString("P"));
        request.addField(MessageFields.LOOKUP_ID.create(id));
        request.addField(MessageFields.SYMBOL.fromString(symbol));
        request.addField(MessageFields.LOOKUP_EXCHANGE.fromString(exchange));
        request.addField(MessageFields.PRODUCT.fromString(product));
        request.addField(MessageFields.STRIKE.create(strike));
        request.addField(MessageFields.CURRENCY.fromString(currency));
        request.addField(MessageFields.GROUP.fromString(group));
        request.addField(MessageFields.LISTING_EXCHANGE.fromString(listingExchange));
        request.addField(MessageFields.LIMIT_PRICE.create(limitPrice));
        request.addField(MessageFields.MIN_QUANTITY.create(minQty));
        request.addField(MessageFields.MAX_QUANTITY.create(maxQty));
        return request;
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
