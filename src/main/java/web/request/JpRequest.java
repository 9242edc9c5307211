/*
 * Builds a Message2 of type "JP" carrying an identifier, referer, symbols and an optional port.
 * The encrypted flag given to create is what isReady returns. When it is true, signBody passes the
 * body through buildDebugString; otherwise the body comes back unchanged.
 */
package web.request;

import messages.Message2;
import messages.fields.MessageFields;

public class JpRequest extends Message2 {

	private final boolean encrypted;

	@Override
	public boolean isReady() {
		return encrypted;
	}

	@Override
	public String signBody(String body) {
		return isReady() ? buildDebugString(body) : body;
	}

	private JpRequest(boolean encrypted) {
		super("JP");
		this.encrypted = encrypted;
	}

	public static JpRequest create(String port, String symbols, String referer, boolean encrypted) {
		JpRequest ret = new JpRequest(encrypted);
		ret.addIdentifier();
		ret.addField(MessageFields.REFERER.withValue(referer));
		ret.addField(MessageFields.SYMBOLS.withValue(symbols));
		if (port != null)
			ret.addField(MessageFields.PORT.withValue(port));
		return ret;
	}

}
