package app.fyi.protocol;

import app.fyi.message.MessageKind;

/**
 * The notification message types.
 */
public class FyiCommands {

  public enum FyiCommand implements MessageKind {
    NOTIFICATION,
    BADGE_NUMBER,
    CONFIG_CHANGE,
    CONFIG_UPDATE,
    REQUEST,
    CONFIGURATIONS,
    TYPES,
    DETAILS,
    STATE,
    DEVICE,
    ACK;

    @Override
    public String getName() {
      return name();
    }

    @Override
    public int getVersion() {
      return 1;
    }

    /** The command of the type name, null for an unknown one. */
    public static FyiCommand lookup(String name) {
      for (FyiCommand c : values()) {
        if (c.name().equals(name)) {
          return c;
        }
      }
      return null;
    }
  }
}
