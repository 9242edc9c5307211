/*
 * Builds the outgoing messages that change notification-type settings or ask the server for
 * notifications, each a Message2 tagged with its FyiCommand and that command's version.
 * ConfigChange writes its fields as soon as it is constructed or its setters are called. Update
 * keeps its ConfigChange objects and writes them as one list only when its payload is built.
 * Request writes the count and an optional last id when constructed, and the device, user and
 * test-mode fields only when their setters are called. Its channels are written when the payload
 * is built.
 */
package app.fyi.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.fyi.config.FyiPropertyBounds;
import app.fyi.config.FyiPropertyType;
import app.fyi.message.Message2;
import app.fyi.protocol.FyiCommands.FyiCommand;
import app.fyi.protocol.FyiKeys;

/**
 * The messages that change the notification settings or ask for notifications.
 */
public class ConfigUpdate {

  /**
   * A change of one notification type's settings: enabled, MTA, and the bounds of one property.
   */
  public static class ConfigChange extends Message2 {

    /**
     * The property type and bounds are kept as objects beside the strings already written, so the
     * getters return them without parsing; both stay null when the one-argument constructor is
     * used.
     */
    private final ConfigType configType;
    private FyiPropertyType propertyType;
    private FyiPropertyBounds bounds;

    public ConfigChange(ConfigType configType) {
      super(FyiCommand.CONFIG_CHANGE, FyiCommand.CONFIG_CHANGE.getVersion());
      this.configType = configType;
      putString(FyiKeys.CONFIG_TYPE, configType.getKey());
    }

    public ConfigChange(ConfigType configType, boolean mta, FyiPropertyType propertyType, FyiPropertyBounds bounds, boolean enabled) {
      // Chains to the one-argument constructor so the type key is written first; propertyType and
      // bounds must not be null here, since getCode and getEncoded are called on them.
      this(configType);
      putBoolean(FyiKeys.MTA, mta);
      setEnabled(enabled);
      this.propertyType = propertyType;
      this.bounds = bounds;
      putString(FyiKeys.PROPERTY_TYPE, propertyType.getCode());
      putString(FyiKeys.PROPERTY_BOUNDS, bounds.getEncoded());
    }

    public ConfigType getConfigType() {
      return configType;
    }

    public boolean getEnabled() {
      // Reads back from the message fields and yields false for a field never written, so a change
      // built from a type alone reports both getEnabled and getMta as false.
      return getBoolean(FyiKeys.ENABLED, false);
    }

    public void setEnabled(boolean enabled) {
      putBoolean(FyiKeys.ENABLED, enabled);
    }

    public boolean getMta() {
      return getBoolean(FyiKeys.MTA, false);
    }

    public FyiPropertyType getPropertyType() {
      return propertyType;
    }

    public FyiPropertyBounds getBounds() {
      return bounds;
    }
  }

  /**
   * A set of setting changes, sent together.
   */
  public static class Update extends Message2 {

    /**
     * Held here and written only in getPayloadJson, so changes added after construction are still
     * sent, and every payload build writes the list as it stands then.
     */
    private final List<ConfigChange> changes = new ArrayList<ConfigChange>();
    private JsonSerializable.JsonKey encoding = JsonSerializable.JsonKey.FIX_ECONDING;

    public Update() {
      super(FyiCommand.CONFIG_UPDATE, FyiCommand.CONFIG_UPDATE.getVersion());
    }

    /** Enables or disables each of the types. */
    public static Update create(boolean enabled, ConfigType[] types) {
      // Example: create(true, {A, B}) gives one Update with two changes, each carrying its type
      // key and enabled true but no MTA, property type or bounds; an empty array gives an Update
      // with an empty change list.
      Update update = new Update();
      for (ConfigType type : types) {
        ConfigChange change = new ConfigChange(type);
        change.setEnabled(enabled);
        update.addChange(change);
      }
      return update;
    }

    public void addChange(ConfigChange change) {
      changes.add(change);
    }

    public JsonSerializable.JsonKey getEncoding() {
      return encoding;
    }

    public void setEncoding(JsonSerializable.JsonKey encoding) {
      this.encoding = encoding;
    }

    @Override
    protected JSONObject getPayloadJson() {
      putList(FyiKeys.CHANGES, changes);
      return toJson();
    }
  }

  /**
   * Asks for notifications: how many, after which one, and for a device registration its URL, user
   * and channels.
   */
  public static class Request extends Message2 {

    /**
     * getChannels returns this list itself, so callers add channels to it directly before the
     * payload is built.
     */
    private final List<FyiKeys.Channel> channels = new ArrayList<FyiKeys.Channel>();

    public Request(int count) {
      super(FyiCommand.REQUEST, FyiCommand.REQUEST.getVersion());
      putInt(FyiKeys.COUNT, count);
    }

    public Request(int count, String lastId) {
      this(count);
      putString(FyiKeys.LAST_ID, lastId);
    }

    public void setDeviceUrl(String url) {
      putString(FyiKeys.DEVICE_URL, url);
    }

    public void setUserId(String userId) {
      putString(FyiKeys.USER_ID, userId);
    }

    public void setTestMode(boolean testMode) {
      putBoolean(FyiKeys.TEST_MODE, testMode);
    }

    public List<FyiKeys.Channel> getChannels() {
      return channels;
    }

    @Override
    protected JSONObject getPayloadJson() {
      // Each channel is sent by its enum name, and the channels field is written only when at
      // least one channel was added, so a request without channels carries no such field.
      List<String> names = new ArrayList<String>(channels.size());
      for (FyiKeys.Channel channel : channels) {
        names.add(channel.name());
      }
      if (!names.isEmpty()) {
        putCollection(FyiKeys.CHANNELS, names);
      }
      return toJson();
    }
  }
}
