/*
 * Turns a reply's grouped symbol, name and code lists into two lists of link items and passes both
 * to the listener. The lists are matched by index: each symbol takes the non-empty name at its
 * position, otherwise the non-empty code there, and is dropped if neither exists. Failures go to
 * the listener's error callback.
 */
package app.marketdata;

import app.core.AppLog;
import app.core.ExpiryData;
import app.core.ObjectList;
import handlers.MessageHandler;
import links.LinkItem;
import messages.MessageParser;
import messages.MessageProxy;
import messages.fields.MessageFields;

import java.util.Hashtable;

/**
 * Handler that splits the symbols of a reply into items with a name and items with a code.
 */
public class PairListParser extends MessageHandler {

  private final QuoteListener listener;

  // Binds the listener that receives parsed result lists.
  public PairListParser(QuoteListener listener) {
    this.listener = listener;
  }

  @Override
  protected void handleMessage(MessageProxy msg) {
    // Groups are keyed by field definition number; an absent group comes back null and is treated
    // as empty.
    Hashtable groups = MessageParser.parseGroups(msg.getDecoded());
    ExpiryData symbols = (ExpiryData) groups.get(Integer.valueOf(MessageFields.SYMBOLS.getDefinition()));
    ExpiryData names = (ExpiryData) groups.get(Integer.valueOf(MessageFields.NAMES.getDefinition()));
    ExpiryData codes = (ExpiryData) groups.get(Integer.valueOf(MessageFields.CODES.getDefinition()));
    ObjectList paired = new ObjectList();
    ObjectList codeSymbols = new ObjectList();
    if (symbols != null) {
      for (int i = 0; i < symbols.size(); i++) {
        String symbol = symbols.get(i);
        if (i < symbols.size()) {
          // A shorter names list gives null for later indexes: with 3 symbols and 2 names, symbol
          // 2 falls through to the code lookup.
          String name = names != null && names.size() > i ? names.get(i) : null;
          if (AppLog.isNotEmpty(name)) {
            paired.add(LinkItem.withName(symbol, name));
          } else {
            String code = codes != null && codes.size() > i ? codes.get(i) : null;
            if (AppLog.isNotEmpty(code)) {
              codeSymbols.add(LinkItem.withCode(symbol, code));
            }
          }
        }
      }
    }
    // Runs even without a symbols group, delivering two empty lists.
    listener.onResult(paired, codeSymbols);
  }

  @Override
  protected void showMessage(String message) {
    listener.onError(message);
  }

}
