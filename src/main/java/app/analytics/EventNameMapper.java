/*
 * Translates analytics event ids through a fixed lookup table. Any id without a non-empty table
 * entry passes through unchanged.
 */
package app.analytics;

import app.core.AppLog;

import java.util.HashMap;
import java.util.Map;

public class EventNameMapper {
  @Deprecated
  private static final Map<String, String> EVENT_NAMES = new HashMap<String, String>();
  static {
    EVENT_NAMES.put("open", "open");
    EVENT_NAMES.put("close", "close");
    EVENT_NAMES.put("click", "c");
    EVENT_NAMES.put("type", "k");
    EVENT_NAMES.put("play", "play");
    EVENT_NAMES.put("pause", "pause");
  }

  public static String mapEventName(String eventId) {
    // For example, "click" maps to "c", while "scroll" has no entry and comes back as "scroll". A
    // null id comes back as null either way.
    String eventName = EVENT_NAMES.get(eventId);
    return !AppLog.isEmpty(eventName) ? eventName : eventId;
  }
}
