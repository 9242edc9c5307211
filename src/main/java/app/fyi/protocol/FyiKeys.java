/*
 * Declares the shared field descriptors of the notification messages, each wrapping the short JSON
 * name under which one value is stored. Each is typed as a string, integer, boolean, object or
 * array field, so callers use the matching put or get. The constants are grouped by use: the
 * message envelope, notification groups, setting changes, and requests with per-notification
 * flags.
 */
package app.fyi.protocol;

import app.fyi.message.MessageField.ArrayField;
import app.fyi.message.MessageField.BooleanField;
import app.fyi.message.MessageField.IntegerField;
import app.fyi.message.MessageField.ObjectField;
import app.fyi.message.MessageField.StringField;

/**
 * The JSON field names of the notification messages.
 */
public class FyiKeys {

  /**
   * Two constants built with the same name string would read and write the same JSON member, so
   * each name needs to stay distinct among fields used in one message.
   */
  public static final StringField TYPE = new StringField("T");
  public static final StringField SUBTYPE = new StringField("ST");
  public static final IntegerField VERSION = new IntegerField("V");
  public static final IntegerField TIMESTAMP = new IntegerField("TS");
  public static final ObjectField DESCRIPTOR = new ObjectField("D");
  public static final ObjectField CONTENT = new ObjectField("C");

  public static final StringField GROUP = new StringField("G");
  public static final ArrayField ENTRIES = new ArrayField("E");
  public static final IntegerField BADGE = new IntegerField("B");
  public static final BooleanField MORE = new BooleanField("M");

  public static final StringField CONFIG_TYPE = new StringField("CT");
  public static final BooleanField ENABLED = new BooleanField("EN");
  public static final BooleanField MTA = new BooleanField("MTA");
  public static final StringField PROPERTY_TYPE = new StringField("PT");
  public static final StringField PROPERTY_BOUNDS = new StringField("PB");
  /**
   * Filled by ConfigUpdate.Update from its ConfigChange objects each time its payload is built.
   */
  public static final ArrayField CHANGES = new ArrayField("CH");
  public static final ArrayField TYPES = new ArrayField("TY");

  public static final IntegerField COUNT = new IntegerField("CNT");
  public static final StringField LAST_ID = new StringField("LID");
  public static final StringField DEVICE_URL = new StringField("URL");
  public static final StringField USER_ID = new StringField("U");
  /**
   * Carries the Channel enum names as strings; Request writes it only when it has at least one
   * channel.
   */
  public static final ArrayField CHANNELS = new ArrayField("CHN");
  public static final BooleanField TEST_MODE = new BooleanField("TM");
  public static final StringField NOTIFICATION_ID = new StringField("ID");
  public static final BooleanField SEEN = new BooleanField("SN");
  public static final ArrayField DISCLAIMERS = new ArrayField("DCS");
  public static final BooleanField CAN_DISABLE = new BooleanField("CD");
  public static final BooleanField MTA_DEFAULT = new BooleanField("MD");
  public static final StringField SSO = new StringField("SSO");

  /**
   * The channels a device takes notifications on.
   */
  public enum Channel {
    /**
     * Request sends each constant's name(), so renaming a constant changes the text sent to the
     * server.
     */
    MTA
  }
}
