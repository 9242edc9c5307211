/*
 * Builds an identified request for the given conidEx with fixed SEC_TYPE, LEG_SEC_TYPE and
 * REQUEST_MODE values; only the conidEx differs between calls.
 */
package app.currency.request;

import messages.Message2;
import messages.fields.MessageFields;

public class CurrencyListRequest extends Message2 {

	public CurrencyListRequest() {
		super("Q");
	}

	public static CurrencyListRequest create(String conidEx) {
		CurrencyListRequest request = new CurrencyListRequest();
		request.addIdentifier();

		request.addField(MessageFields.CONID_EX.withValue(conidEx));

		request.addField(MessageFields.SEC_TYPE.withValue("BAG"));
		request.addField(MessageFields.LEG_SEC_TYPE.withValue("FUT"));

		request.addField(MessageFields.REQUEST_MODE.withInt(2));

		return request;
	}
}
