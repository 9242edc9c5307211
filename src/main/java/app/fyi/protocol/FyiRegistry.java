package app.fyi.protocol;

import java.util.HashMap;
import java.util.Map;

import app.fyi.message.MessageKind;

/**
 * Message subtypes: each entry names a kind of message that travels as one of the commands.
 */
public class FyiRegistry {

  public static class FyiRegistryEntry implements MessageKind {

    private static final Map<String, FyiRegistryEntry> entries = new HashMap<String, FyiRegistryEntry>();

    private final String name;
    private final MessageKind command;

    public FyiRegistryEntry(String name, MessageKind command) {
      this.name = name;
      this.command = command;
      synchronized (entries) {
        entries.put(name, this);
      }
    }

    public static FyiRegistryEntry lookup(String name) {
      synchronized (entries) {
        return entries.get(name);
      }
    }

    /** The entry of the subtype, else the type itself. */
    public static MessageKind resolve(MessageKind type, String subtype) {
      FyiRegistryEntry entry = lookup(subtype);
      return entry != null ? entry : type;
    }

    public MessageKind getCommand() {
      return command;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public int getVersion() {
      return command.getVersion();
    }

    @Override
    public String toString() {
      return name + "/" + command;
    }
  }
}
