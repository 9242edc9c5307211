/*
 * Routes incoming JSON messages to processors registered per message kind. dispatch requires a
 * version, finds the command from the type name either directly or through the registry, and calls
 * that command's processor with the source, the version and the caller's context. Every failure,
 * including a thrown exception, is logged and passed to the subclass's handleError with a text
 * reason.
 */
package app.fyi.message;

import static app.fyi.protocol.FyiKeys.DESCRIPTOR;
import static app.fyi.protocol.FyiKeys.SUBTYPE;
import static app.fyi.protocol.FyiKeys.TYPE;
import static app.fyi.protocol.FyiKeys.VERSION;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.fyi.Fyi;
import app.fyi.FyiLogger;
import app.fyi.protocol.FyiCommands.FyiCommand;
import app.fyi.protocol.FyiRegistry.FyiRegistryEntry;

public abstract class MessageHandler<T> {

  private final Map<MessageKind, MessageProcessor<T>> processors = new HashMap<>();

  private static FyiLogger logger() {
    return Fyi.getInstance().getLogger();
  }

  public interface MessageProcessor<T> {

    boolean process(JSONObject json, int messageVersion, T externalContext);

  }

  /**
   * A second registration for the same kind replaces the first.
   */
  protected void register(MessageKind type, MessageProcessor<T> processor) {
    logger().debug("json message handler, registering processor type " + type.getName() + "/" + processor.getClass());
    processors.put(type, processor);
  }

  public void dispatch(JSONObject source, T callersMessage) {
    try {
      if (logger().isDebug()) {
        logger().debug("json message handler, object received: " + source);
      }

      int version;
      if (source.has(VERSION.getName())) {
        version = source.getInt(VERSION.getName());
      } else {
        String error = "json message handler, message doesn't have a version " + source;
        logger().warn(error);
        handleError(error, callersMessage);
        return;
      }
      // A missing type key makes getString throw, which the outer catch sends to handleError.
      String type = source.getString(TYPE.getName());
      FyiCommand cmd = type != null ? FyiCommand.lookup(type) : null;
      // When the type is a registry name, the entry's name is written as SUBTYPE into the source's
      // own descriptor object. Message2.getKind later reads that field to resolve the specific
      // kind.
      if (cmd == null && type != null) {
        FyiRegistryEntry result = FyiRegistryEntry.lookup(type);
        if (result != null) {
          cmd = (FyiCommand) result.getCommand();
          JSONObject descriptor = DESCRIPTOR.readNestedObject(source);
          if (descriptor != null) {
            descriptor.put(SUBTYPE.getName(), result.getName());
          }
        }
      }
      if (cmd != null) {
        MessageProcessor<T> processor = processors.get(cmd);
        if (processor != null) {
          // The processor's boolean result is not used.
          processor.process(source, version, callersMessage);
        } else {
          String error = "json message handler, unknown type received: " + type + ", message " + source;
          logger().warn(error);
          handleError(error, callersMessage);
        }
      } else {
        String error = "json message handler, empty message type received " + source;
        logger().warn(error);
        handleError(error, callersMessage);
      }
    } catch (Exception err) {
      logger().error(err);
      // The message of a caught exception may be null.
      handleError(err.getMessage(), callersMessage);
    }
  }


  protected abstract void handleError(String error, T callersMessage);


}
