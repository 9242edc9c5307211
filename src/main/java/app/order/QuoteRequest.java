/*
 * Builds an outgoing request message of type "c". Each message carries an identifier, the account
 * and a side code; a JSON payload, a filter derived from a FieldSet and a flag are added only when
 * those arguments are non-null. isReady always reports true, and signBody returns the debug string
 * of the body.
 */
package app.order;

import fields.FieldSet;
import request.RequestFilter;
import messages.Message2;
import messages.fields.MessageFields;
import org.json.JSONObject;

public class QuoteRequest extends Message2 {

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public String signBody(String body) {
		return buildDebugString(body);
	}

	public QuoteRequest() {
		super("c");
	}

	public static QuoteRequest buildRequest(String accountId, char code, JSONObject json, FieldSet fields, Boolean flag) {
		QuoteRequest message = new QuoteRequest();
		message.addIdentifier();
		message.addField(MessageFields.ACCOUNT_ID.withValue(accountId));
		message.addField(MessageFields.SIDE_CODE.withValue(code));
		if(json != null)
			message.addField(MessageFields.JSON_PAYLOAD.withValue(json.toString()));
		if(fields != null) {
			RequestFilter filter = RequestFilter.fromFieldSet(fields);
			message.addField(MessageFields.FILTER_TYPE.withValue(RequestFilter.toValue(filter)));
		}
		if(flag != null)
			message.addField(MessageFields.FLAG.withValue(flag.booleanValue() ? 1L : 0L));
		return message;
	}

}
