/*
 * One notification, parsed from the server's JSON keys or built by the app. Every field is
 * nullable, so that an absent value differs from an empty or false one. copyFrom relies on this,
 * overwriting only the fields the other object actually carries, so a partial record can be merged
 * into a held one. The getters turn an absent flag into false and an absent type into
 * ConfigType.NULL, and they convert the stored seconds into a Date.
 */
package app.fyi.lib.model;

import java.util.Date;

import org.json.JSONObject;

import app.fyi.FyiStrings;
import app.fyi.model.ConfigType;

/**
 * One notification as the server sends it: its id and type, when it was published (seconds since
 * the epoch), its summary and expanded text, its disclaimer, and its flags. Texts come encoded as
 * FyiStrings; a flag is true for "1" or "true".
 */
public class NotificationData {

  private String id;
  private String type;
  private Long publishDate;
  private String summary;
  private String expandText;
  private String disclaimer;
  private Boolean dismissed;
  private Boolean pinned;
  private Boolean restricted;
  private Boolean extendedHtml;
  private Boolean sso;

  public NotificationData(JSONObject json) {
    id = text(json, "ID");
    type = text(json, "CT");
    // If PD is present but not a number, optLong gives 0, that is, the epoch.
    publishDate = json.has("PD") ? Long.valueOf(json.optLong("PD")) : null;
    summary = text(json, "SU");
    expandText = text(json, "XT");
    disclaimer = text(json, "DC");
    dismissed = flag(json, "DS");
    pinned = flag(json, "PN");
    restricted = flag(json, "RS");
    extendedHtml = flag(json, "XH");
    sso = flag(json, "SSO");
  }

  /** A notification that the app makes itself. */
  public NotificationData(String id, Date publishDate, String summary, String expandText) {
    this.id = id;
    // Stored in whole seconds, so milliseconds are dropped: 1500 ms becomes 1 s and comes back as
    // 1000 ms.
    this.publishDate = publishDate == null ? null : Long.valueOf(publishDate.getTime() / 1000L);
    this.summary = summary;
    this.expandText = expandText;
  }

  private static String text(JSONObject json, String key) {
    // An absent key gives null, which copyFrom treats as "keep the held value".
    return json.has(key) ? FyiStrings.decode(json.optString(key)) : null;
  }

  private static Boolean flag(JSONObject json, String key) {
    if (!json.has(key)) {
      return null;
    }
    String value = json.optString(key);
    // A present flag is TRUE for "1" or "true" in any case and FALSE otherwise; an absent one is
    // null.
    return Boolean.valueOf("1".equals(value) || "true".equalsIgnoreCase(value));
  }

  private static boolean isSet(Boolean flag) {
    return flag != null && flag.booleanValue();
  }

  public String getId() {
    return id;
  }

  public ConfigType getType() {
    // A null or empty type gives ConfigType.NULL; otherwise the key is used as both key and name.
    return type == null || type.length() == 0 ? ConfigType.NULL : new ConfigType(type, type);
  }

  public Date getPublishDate() {
    return publishDate == null ? null : new Date(publishDate.longValue() * 1000L);
  }

  public String getSummary() {
    return summary;
  }

  public String getExpandText() {
    return expandText;
  }

  public boolean isDismissed() {
    return isSet(dismissed);
  }

  public void setDismissed(boolean dismissed) {
    // Stored as non-null, so copyFrom from this object will now carry it.
    this.dismissed = Boolean.valueOf(dismissed);
  }

  public boolean isPinned() {
    return isSet(pinned);
  }

  public boolean isRestricted() {
    return isSet(restricted);
  }

  public boolean hasExtendedHtml() {
    return isSet(extendedHtml);
  }

  public boolean isSso() {
    return isSet(sso);
  }

  /** Takes the values that data carries; the ones it lacks stay. */
  public void copyFrom(NotificationData data) {
    // data must be non-null; each field is taken only when data has it.
    if (data.id != null) id = data.id;
    if (data.type != null) type = data.type;
    if (data.publishDate != null) publishDate = data.publishDate;
    if (data.summary != null) summary = data.summary;
    if (data.expandText != null) expandText = data.expandText;
    if (data.disclaimer != null) disclaimer = data.disclaimer;
    if (data.dismissed != null) dismissed = data.dismissed;
    if (data.pinned != null) pinned = data.pinned;
    if (data.restricted != null) restricted = data.restricted;
    if (data.extendedHtml != null) extendedHtml = data.extendedHtml;
    if (data.sso != null) sso = data.sso;
  }

  @Override
  public String toString() {
    return "NotificationData[id=" + id + ", type=" + type + ", summary=" + summary + "]";
  }
}
