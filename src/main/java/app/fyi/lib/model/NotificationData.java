package app.fyi.lib.model;

import java.util.Date;

import org.json.JSONObject;

import app.fyi.message.Message2;
import app.fyi.message.MessageField;
import app.fyi.message.MessageField.BooleanField;
import app.fyi.message.MessageField.LongField;
import app.fyi.message.MessageField.StringField;
import app.fyi.model.ConfigType;
import app.fyi.protocol.FyiCommands.FyiCommand;

/**
 * One notification as the server sends it: its id and type, when it was published, its summary and
 * expanded text, and its flags.
 */
public class NotificationData extends Message2 {

  public static final StringField ID = new StringField("ID");
  public static final StringField CONFIG_TYPE = new StringField("CT");
  public static final LongField PUBLISH_DATE = new LongField("PD");
  public static final StringField SUMMARY = new StringField("SU");
  public static final StringField EXPAND_TEXT = new StringField("XT");
  public static final StringField DISCLAIMER = new StringField("DC");
  public static final BooleanField DISMISSED = new BooleanField("DS");
  public static final BooleanField PINNED = new BooleanField("PN");
  public static final BooleanField RESTRICTED = new BooleanField("RS");
  public static final BooleanField EXTENDED_HTML = new BooleanField("XH");
  public static final BooleanField SSO = new BooleanField("SSO");

  private static final MessageField<?>[] FIELDS = { ID, CONFIG_TYPE, PUBLISH_DATE, SUMMARY, EXPAND_TEXT, DISCLAIMER,
      DISMISSED, PINNED, RESTRICTED, EXTENDED_HTML, SSO };

  public NotificationData(int version, JSONObject json) {
    super(FyiCommand.NOTIFICATION, version);
    writeFields(json, FIELDS);
  }

  public String getId() {
    return ID.getValueOrDefault(this, null);
  }

  public ConfigType getType() {
    String key = CONFIG_TYPE.getValueOrDefault(this, "");
    return key.length() == 0 ? ConfigType.NULL : new ConfigType(key, key);
  }

  /** The publish time, sent in seconds since the epoch; null when it is not sent. */
  public Date getPublishDate() {
    Long seconds = PUBLISH_DATE.getValueOrDefault(this);
    return seconds == null || seconds.longValue() == Long.MAX_VALUE ? null : new Date(seconds.longValue() * 1000L);
  }

  public String getSummary() {
    return SUMMARY.getValue(this);
  }

  public String getExpandText() {
    return EXPAND_TEXT.getValue(this);
  }

  public String getDisclaimerText() {
    return DISCLAIMER.getValue(this);
  }

  public boolean isDismissed() {
    return DISMISSED.getValueOrDefault(this).booleanValue();
  }

  public void setDismissed(boolean dismissed) {
    putBoolean(DISMISSED, dismissed);
  }

  public boolean isPinned() {
    return PINNED.getValueOrDefault(this).booleanValue();
  }

  public boolean isRestricted() {
    return RESTRICTED.getValueOrDefault(this).booleanValue();
  }

  public boolean hasExtendedHtml() {
    return EXTENDED_HTML.getValueOrDefault(this).booleanValue();
  }

  public boolean isSso() {
    return SSO.getValueOrDefault(this).booleanValue();
  }

  /** Takes the fields that data carries; the ones it lacks stay. */
  public void copyFrom(NotificationData data) {
    for (MessageField<?> field : FIELDS) {
      if (!data.hasField(field)) {
        continue;
      }
      if (field instanceof StringField) {
        putString((StringField) field, data.getString((StringField) field));
      } else if (field instanceof LongField) {
        putLong((LongField) field, data.getLongOrDefault((LongField) field, Long.MAX_VALUE).longValue());
      } else if (field instanceof BooleanField) {
        putBoolean((BooleanField) field, data.getBoolean((BooleanField) field, false));
      }
    }
  }
}
