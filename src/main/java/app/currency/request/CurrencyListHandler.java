/*
 * Parses a reply whose JSON_DATA field holds JSON, reads the object under the CONTENT key into
 * expiry groups with StrategyParser.ExpiriesParser, and passes them to the listener. A JSON error
 * goes through showMessage, so parse failures reach the listener's onError the same way server
 * errors do.
 */
package app.currency.request;

import app.fyi.protocol.FyiKeys;
import handlers.MessageHandler;
import messages.MessageProxy;
import messages.fields.MessageFields;
import app.strategy.parse.StrategyParser;
import app.strategy.model.ExpiryGroup;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyListHandler extends MessageHandler {

	private CurrencyListListener listener;

	public CurrencyListHandler(CurrencyListListener listener) {
		this.listener = listener;
	}

	@Override
	protected void handleMessage(MessageProxy decoded) {
		// parse the FIX message
		String jsonStr = MessageFields.JSON_DATA.extract(decoded.getFieldMap());

		try {
			JSONObject json = new JSONObject(jsonStr);
			List<ExpiryGroup> currencies = new StrategyParser.ExpiriesParser(1, json.getJSONObject(FyiKeys.CONTENT.getName())).toModel();
			listener.onCurrencies(currencies);
		} catch (JSONException e) {
			showMessage(e.getMessage());
		}
	}

	@Override
	protected void showMessage(String errorMessage) {
		listener.onError(errorMessage);
	}
}
