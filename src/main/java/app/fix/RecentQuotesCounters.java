package app.fix;

import handlers.Checkable;
import handlers.MessageHandler;
import handlers.Typed;
import messages.GroupedFieldMap;
import messages.MessageParser;
import messages.MessageProxy;
import messages.fields.MessageFields;

/**
 * Handler that collects the key/value groups of a message (keys 'o', 't', 'm', 'p', 'e')
 * and passes the values to an {@link UpdateListener}.
 */
public class RecentQuotesCounters extends MessageHandler implements Checkable.Validator, Typed {

  // Values collected from one message.
  private class CounterRecord {
    public String  opened;
    public String  timestamp;
    public String  marketCount;
    public String  price;
    public boolean enabled = false;
  }

  private final UpdateListener target;
  private boolean failed = false;
  private static final int[] FILTER_TAGS = {
      MessageFields.TAG_KEY.getDefinition(), };

  // Creates a handler bound to the optional update listener target.
  public RecentQuotesCounters(UpdateListener target) {
    this.target = target;
  }

  /**
   * Parses the message and pushes the extracted field values to {@link #target}.
   */
  @Override
  protected void handleMessage(MessageProxy msg) {
    // Parsed even without a target, so a malformed "e" value still throws here.
    CounterRecord record = parseCounters(msg);
    if (target != null) {
      target.onUpdate(
          record.opened, record.timestamp, record.marketCount, record.price, record.enabled);
    }
  }

  @Override
  protected void showMessage(String message) {
    if (target != null) {
      target.onNotice(message);
    }
    // Set after the notice so isValid reports the failure from now on.
    failed = true;
  }

  @Override
  public boolean isValid() {
    // Also reports valid when no listener is bound, since there is nobody to deliver results to.
    return failed || target == null;
  }

  // Extracts the five field (opened / timestamp / marketCount / price / enabled)
  // keyed by tag_key from the grouped fields.
  private CounterRecord parseCounters(MessageProxy msg) {
    CounterRecord record = new CounterRecord();
    Iterable<GroupedFieldMap> samples =
        (Iterable<GroupedFieldMap>) MessageParser.parseFiltered(FILTER_TAGS, msg.getDecoded());
    for (GroupedFieldMap field : samples) {
      String key = MessageFields.TAG_KEY.stringFrom(field);
      String val = MessageFields.TAG_VALUE.stringFrom(field);
      // A group without a tag key gives a null key, and switching on null throws
      // NullPointerException.
      switch(key) {
      case "o":
        record.opened = val;
        break;
      case "t":
        record.timestamp = val;
        break;
      case "m":
        record.marketCount = val;
        break;
      case "p":
        record.price = val;
        break;
      case "e":
        // Throws NumberFormatException when the value is not an integer; any non-zero number
        // counts as enabled.
        record.enabled = Integer.parseInt(val) != 0;
        break;
      default:
        break;
      }
    }
    return record;
  }

  @Override
  public String getType() {
    return "RECENT_QUOTES_COUNTERS";
  }

}
