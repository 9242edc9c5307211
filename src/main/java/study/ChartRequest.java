/*
 * Builds the outgoing chart messages. One is an empty message that carries only an identifier. The
 * other is a full subscription request whose fields come from a time-series key, a subscriber, a
 * bar limit and an optional pan start date. The class also formats a replay id string from a
 * contract class, an adjusted flag, keys and values.
 */
package study;

import app.core.AppLog;

import chart.ChartType;
import chart.TimeSeriesKey;

import messages.Message2;
import messages.fields.MessageFields;

import java.util.List;

public class ChartRequest extends Message2 {
  public ChartRequest() {
    super("w");
  }

  /**
   * The manager sends this identifier-only message as its unsubscribe request.
   */
  public static ChartRequest createEmpty() {
    ChartRequest req = new ChartRequest();
    req.addIdentifier();
    return req;
  }

  public static ChartRequest buildRequest(TimeSeriesKey key, Subscriber id, int maxBars) {
    return buildRequestAt(key, id, maxBars, null);
  }

  /**
   * Fields are added in this order: identifier, subscriber, source, optional label and bar type,
   * pan fields, symbol, adjusted flag, bar limit, then one modifier field per list entry.
   */
  public static ChartRequest buildRequestAt(TimeSeriesKey key, Subscriber id, int maxBars, String dt) {
    ChartRequest result = new ChartRequest();
    result.addIdentifier();
    result.addField(MessageFields.SUBSCRIBER_ID.withValue(id.getId()));
    result.addField(MessageFields.SOURCE.withString(key.getSource().getSpecString()));
    if (key.getLabel() != null) {
      result.addField(MessageFields.LABEL.withString(key.getLabel()));
    }
    // An explicit bar count wins, and the "l" bar type is sent only when there is none and the
    // period is LINE.
    if (key.getBarCount() != null) {
      result.addField(MessageFields.BAR_TYPE.withString(key.getBarCount()));
    }
    else if (key.getPeriod() == ChartType.LINE) {
      result.addField(MessageFields.BAR_TYPE.withString("l"));
    }
    // Both pan fields need a non-empty date. With an empty or null date an alert is logged and the
    // request goes out without pan fields.
    if (key.getPanMode().isActive()) {
      if (AppLog.isEmpty(dt)) {
        AppLog.logAlert("Attempt to pan without date value! key:" + key);
      }
      else {
        result.addField(MessageFields.PAN_DIRECTION.withValue(key.getPanMode().getValue()));
        result.addField(MessageFields.START_DATE.withString(dt));
      }
    }

    result.addField(MessageFields.SYMBOL.withString(key.getSymbol()));

    if (key.getAdjusted() != null) {
      result.addField(MessageFields.ADJUSTED.withValue(key.getAdjusted()));
    }

    // Zero or a negative value, such as the -1 passed by subscribe, leaves the bar limit out.
    if (maxBars > 0) {
      result.addField(MessageFields.MAX_BARS.withValue(maxBars));
    }
    List<String> modifiers = key.getModifiers(); 
    if (modifiers != null) {
      int size = modifiers.size();
      for (int i = 0; i < size; i++) {
        String mod = modifiers.get(i);
        result.addField(MessageFields.MODIFIER.withString(mod));
      }
    }
    return result;
  }

  /**
   * Example: class X, adjusted true, keys {k1} and values {v1, v2} give "#X%b/%k1/%t#a/v1/v2". A
   * null array just skips its loop.
   */
  public static String buildReplayId(String contractClass, boolean adjusted, String[] keys, String[]
      values) {
    StringBuilder buffer = new StringBuilder();
    buffer.append("#");
    buffer.append(contractClass);
    buffer.append(adjusted ? "%b" : "%c");
    buffer.append("/");
    if (keys != null) {
      for (int i = 0; i < keys.length; i++) {
        buffer.append("%");
        buffer.append(keys[i]);
        buffer.append("/");
      }
    }
    buffer.append("%t");
    buffer.append("#");
    buffer.append("a");
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        buffer.append("/");
        buffer.append(values[i]);
      }
    }
    return buffer.toString();
  }

}
