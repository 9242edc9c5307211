/*
 * Turns decoded scanner messages into listener calls: text messages become a symbol array, and
 * full messages become a ScannerMessage holding every field with a known parser.
 */
package alerts;

import handlers.MessageHandler;

import messages.FixToken;
import messages.MessageProxy;
import messages.TokenReader;
import messages.fields.MessageFields;

import java.util.ArrayList;
import java.util.List;

public class ScannerMessageHandler extends MessageHandler {

    private final ScannerResultListener listener;

    public ScannerMessageHandler(ScannerResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void showMessage(String msg) {
        // Plain status text is delivered through the symbol callback as a one-element array.
        listener.onSymbols(new String[]{msg});
    }

    @Override
    protected void dispatchText(String msg, MessageProxy proxy) {
        final List<String> symbols = new ArrayList<String>();
        // Tokens are read in order and only NAME-field values are kept; if none appear, an empty
        // array is still sent.
        for (TokenReader reader = new TokenReader(proxy.getDecoded()); reader.hasNext(); ) {
            FixToken token = reader.next();
            // Tokens with tag 35 are skipped before any field lookup, both here and in
            // handleMessage.
            if (token.getTag() == 35) continue;
            MessageFields.FieldValueParser f = MessageFields.fieldFor(token.getTag());
            if (f.equals(MessageFields.NAME)) {
                symbols.add(token.getValue());
            }
        }
        listener.onSymbols(symbols.toArray(new String[symbols.size()]));
    }

    @Override
    protected void handleMessage(MessageProxy proxy) {
        ScannerMessage msg = new ScannerMessage();
        for (TokenReader reader = new TokenReader(proxy.getDecoded()); reader.hasNext(); ) {
            FixToken token = reader.next();
            if (token.getTag() == 35) continue;
            MessageFields.FieldValueParser f = MessageFields.fieldFor(token.getTag());
            // Tags with no known parser are dropped, so the result holds only recognised fields.
            if (f != null) {
                msg.addField(f.parse(token.getValue()));
            }
        }
        listener.onResult(msg);
    }
}
