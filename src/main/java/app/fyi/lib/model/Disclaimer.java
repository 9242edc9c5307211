/*
 * Built from one JSON object: "CT" supplies the type key, used as both key and name, and "DC" the
 * URL-decoded text. A missing key reads as an empty string through optString.
 */
package app.fyi.lib.model;

import org.json.JSONObject;

import app.fyi.FyiStrings;
import app.fyi.model.ConfigType;

/**
 * The disclaimer text of one notification type.
 */
public class Disclaimer {

  private final ConfigType type;
  private final String text;

  public Disclaimer(JSONObject json) {
    String key = json.optString("CT");
    type = new ConfigType(key, key);
    text = FyiStrings.decode(json.optString("DC"));
  }

  public ConfigType getType() {
    return type;
  }

  public String getText() {
    return text;
  }
}
