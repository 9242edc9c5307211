/*
 * Notification client over a host transport. Each request method puts its callback on one of four
 * FIFO queues and then sends the message. Replies that the host writes back through the
 * JsonFieldWriter handed over in the constructor go to dispatch and reach the processors
 * registered here, which pop the oldest callback from the matching queue. Matching is by order
 * alone, so replies of one kind must come back in request order. Notification and badge pushes go
 * instead to the single subscribed listener, and close stops sending and drops every waiting
 * callback.
 */
package app.fyi.lib.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.fyi.config.ConfigurationsListener;
import app.fyi.config.ConfigurationsReceiver;
import app.fyi.config.FyiConfiguration;
import app.fyi.config.FyiPropertyBounds;
import app.fyi.config.FyiPropertyType;
import app.fyi.lib.base.FyiClientCallback;
import app.fyi.lib.base.FyiResponseCallback;
import app.fyi.lib.base.FyiResultCallback;
import app.fyi.message.JsonFieldWriter;
import app.fyi.message.Message2;
import app.fyi.message.MessageHandler;
import app.fyi.model.ConfigType;
import app.fyi.model.ConfigUpdate;
import app.fyi.model.NotificationGroup;
import app.fyi.protocol.FyiCommands.FyiCommand;
import app.fyi.protocol.FyiKeys;

/**
 * The notification client: sends the requests through its host and reads the replies that the host
 * writes back into it. Replies carry no request id, so each kind of reply answers the oldest request
 * still waiting for that kind: configuration lists, type disclaimers, notification details, and the
 * plain acknowledgements (ACK with the server's version) of all other requests. A reply's fields are
 * under its descriptor.
 */
public class FyiClient<T> extends MessageHandler<T> {

  /**
   * The host: it sends messages and hears of every reply error.
   */
  private final FyiClientCallback<T> callback;
  private final String userId;
  private NotificationsListener listener;
  /**
   * Copied into each ConfigUpdate.Request at the moment it is sent, so a change affects only later
   * requests.
   */
  private boolean testMode;
  /**
   * Set by close and never reset; send checks it.
   */
  private boolean closed;

  /**
   * Callbacks of requests answered by a plain ACK: sendRequest, sendUpdate, sendConfigUpdate,
   * setState and updateDevice. handleError also pops from this queue.
   */
  private final LinkedList<FyiResponseCallback> acks = new LinkedList<FyiResponseCallback>();
  /**
   * Holds ConfigurationsListener or ConfigurationsReceiver objects, hence Object; onConfigurations
   * tells them apart with instanceof.
   */
  private final LinkedList<Object> configurationRequests = new LinkedList<Object>();
  /**
   * Holds TypeCallback or FyiResponseCallback objects, resolved with instanceof when a TYPES reply
   * arrives.
   */
  private final LinkedList<Object> typeRequests = new LinkedList<Object>();
  private final LinkedList<FyiResultCallback> detailRequests = new LinkedList<FyiResultCallback>();

  /** A request without own fields beside those put into it. */
  private static class Command extends Message2 {
    Command(FyiCommand kind) {
      // The message version is taken from the command kind.
      super(kind, kind.getVersion());
    }
  }

  public FyiClient(FyiClientCallback<T> callback, String userId) {
    this.callback = callback;
    this.userId = userId;
    // Pushes do not answer a queued request; they go to whichever listener is subscribed when they
    // arrive and are dropped if there is none.
    register(FyiCommand.NOTIFICATION, new MessageProcessor<T>() {
      @Override
      public boolean process(JSONObject json, int version, T context) {
        // Reads the listener once into a local, so a close or subscribe on another thread cannot
        // null it between the check and the call.
        NotificationsListener l = listener;
        if (l != null) {
          NotificationGroup group = new NotificationGroup(version, descriptor(json));
          l.onNotifications(group.getActionType(), group.getEntries());
        }
        return true;
      }
    });
    register(FyiCommand.BADGE_NUMBER, new MessageProcessor<T>() {
      @Override
      public boolean process(JSONObject json, int version, T context) {
        NotificationsListener l = listener;
        if (l != null) {
          NotificationGroup group = new NotificationGroup.BadgeNotificationGroup(version, descriptor(json));
          Integer unread = group.getBadgeNumber();
          // Reports the entry count as the total; a missing badge number, or Integer.MAX_VALUE, is
          // reported as 0 unread.
          l.onTotal(NotificationsListener.Section.ALL, group.getActionType(), group.getEntries().size(),
              unread == null || unread.intValue() == Integer.MAX_VALUE ? 0 : unread.intValue());
        }
        return true;
      }
    });
    register(FyiCommand.CONFIGURATIONS, new MessageProcessor<T>() {
      @Override
      public boolean process(JSONObject json, int version, T context) {
        onConfigurations(version, FyiKeys.DESCRIPTOR.readNestedObject(json));
        return true;
      }
    });
    register(FyiCommand.TYPES, new MessageProcessor<T>() {
      @Override
      public boolean process(JSONObject json, int version, T context) {
        // Pops even when the reply is unusable, which keeps the queue in step with the replies.
        Object request = poll(typeRequests);
        JSONObject d = FyiKeys.DESCRIPTOR.readNestedObject(json);
        // A TypeCallback gets the parsed disclaimers and a FyiResponseCallback only the version;
        // with nothing waiting, the reply is ignored.
        if (request instanceof TypeCallback) {
          ((TypeCallback) request).onDisclaimers(new Disclaimers(d == null ? null : d.optJSONArray(FyiKeys.DISCLAIMERS.getName())));
        } else if (request instanceof FyiResponseCallback) {
          ((FyiResponseCallback) request).onVersion(version);
        }
        return true;
      }
    });
    register(FyiCommand.DETAILS, new MessageProcessor<T>() {
      @Override
      public boolean process(JSONObject json, int version, T context) {
        FyiResultCallback request = poll(detailRequests);
        JSONObject d = FyiKeys.DESCRIPTOR.readNestedObject(json);
        // A reply with no waiting request is dropped; a waiting request whose reply has no
        // descriptor gets an error instead of a result.
        if (request != null) {
          if (d != null) {
            request.onResult(new NotificationData(d));
          } else {
            request.onError("notification details missing");
          }
        }
        return true;
      }
    });
    register(FyiCommand.ACK, new MessageProcessor<T>() {
      @Override
      public boolean process(JSONObject json, int version, T context) {
        FyiResponseCallback ack = poll(acks);
        if (ack != null) {
          ack.onVersion(version);
        }
        return true;
      }
    });
    // Done last, after every processor is registered, so a reply written as soon as the host holds
    // the writer finds its processor.
    callback.onHandle(new JsonFieldWriter<T>() {
      @Override
      public void write(JSONObject target, T value) {
        dispatch(target, value);
      }
    });
  }

  /** The fields of a reply, under its descriptor. */
  private static JSONObject descriptor(JSONObject json) {
    JSONObject d = FyiKeys.DESCRIPTOR.readNestedObject(json);
    // A reply with no descriptor yields an empty object, so NotificationGroup never receives null.
    return d != null ? d : new JSONObject();
  }

  private static <E> E poll(LinkedList<E> queue) {
    // Locks the queue itself, the same lock that add and close use, so reply and caller threads
    // can share a queue; an empty queue gives null.
    synchronized (queue) {
      return queue.isEmpty() ? null : queue.removeFirst();
    }
  }

  private static <E> void add(LinkedList<E> queue, E item) {
    synchronized (queue) {
      queue.addLast(item);
    }
  }

  private void send(Message2 message) {
    // After close, messages are dropped without any error.
    if (!closed) {
      callback.sendMessage(message);
    }
  }

  private void onConfigurations(int version, JSONObject descriptor) {
    // Pops first, so every CONFIGURATIONS reply uses up one waiting request. A missing descriptor
    // or CHANGES array gives an empty list, and entries that are not objects are skipped.
    Object request = poll(configurationRequests);
    List<FyiConfiguration> list = new ArrayList<FyiConfiguration>();
    JSONArray changes = descriptor == null ? null : descriptor.optJSONArray(FyiKeys.CHANGES.getName());
    for (int i = 0; changes != null && i < changes.length(); i++) {
      JSONObject c = changes.optJSONObject(i);
      if (c != null) {
        list.add(toConfiguration(c));
      }
    }
    // The listener check comes first, so an object implementing both interfaces is answered only
    // as a listener.
    if (request instanceof ConfigurationsListener) {
      ((ConfigurationsListener) request).onConfigurations(version, list);
    } else if (request instanceof ConfigurationsReceiver) {
      ((ConfigurationsReceiver) request).onConfigurations(version, list);
    }
  }

  private static FyiConfiguration toConfiguration(JSONObject c) {
    String key = c.optString(FyiKeys.CONFIG_TYPE.getName());
    // The type key serves as both key and name; SSO is null when absent rather than the empty
    // string.
    FyiConfiguration configuration = new FyiConfiguration(new ConfigType(key, key),
        flag(c, FyiKeys.CAN_DISABLE.getName()), flag(c, FyiKeys.MTA_DEFAULT.getName()),
        c.has(FyiKeys.SSO.getName()) ? c.optString(FyiKeys.SSO.getName()) : null);
    configuration.setCanDisable(flag(c, FyiKeys.CAN_DISABLE.getName()));
    configuration.setEnabled(flag(c, FyiKeys.ENABLED.getName()));
    configuration.setMta(flag(c, FyiKeys.MTA.getName()));
    // Property bounds are set only when both the type and the bounds keys are present, giving a
    // map with a single entry.
    if (c.has(FyiKeys.PROPERTY_TYPE.getName()) && c.has(FyiKeys.PROPERTY_BOUNDS.getName())) {
      String code = c.optString(FyiKeys.PROPERTY_TYPE.getName());
      Map<FyiPropertyType, FyiPropertyBounds> bounds = new LinkedHashMap<FyiPropertyType, FyiPropertyBounds>();
      bounds.put(FyiPropertyType.getOrCreate(code, code), FyiPropertyBounds.parse(c.optString(FyiKeys.PROPERTY_BOUNDS.getName())));
      configuration.putPropertyBounds(bounds);
    }
    return configuration;
  }

  private static boolean flag(JSONObject json, String key) {
    String value = json.optString(key);
    // Example: "1", "true" and "TRUE" give true; "yes" or a missing key, which reads as "", give
    // false.
    return "1".equals(value) || "true".equalsIgnoreCase(value);
  }

  public void subscribe(NotificationsListener listener) {
    this.listener = listener;
  }

  public void setTestMode(boolean testMode) {
    this.testMode = testMode;
  }

  public void sendRequest(ConfigUpdate.Request request, FyiResponseCallback callback) {
    // Stamps the test mode before queueing, and queues before sending, so a reply that arrives at
    // once still finds its callback.
    request.setTestMode(testMode);
    add(acks, callback);
    send(request);
  }

  /** Asks for a page of notifications; they come back as a notification group. */
  public void sendUpdate(ConfigUpdate.Request request, FyiResponseCallback callback) {
    sendRequest(request, callback);
  }

  public void sendConfigUpdate(ConfigUpdate.Update update, FyiResponseCallback callback) {
    add(acks, callback);
    send(update);
  }

  public void listConfigurations(ConfigurationsListener listener) {
    add(configurationRequests, listener);
    // No subtype is set, which is what separates this request from loadConfigurations; both share
    // one reply queue.
    send(new Command(FyiCommand.CONFIGURATIONS));
  }

  /** Asks for the full list of configurations (each property's range), told apart from the user's list by its subtype. */
  public void loadConfigurations(ConfigurationsReceiver receiver) {
    Command request = new Command(FyiCommand.CONFIGURATIONS);
    request.putString(FyiKeys.SUBTYPE, "ALL");
    add(configurationRequests, receiver);
    send(request);
  }

  private Command typesRequest(List<ConfigType> types) {
    Command request = new Command(FyiCommand.TYPES);
    // Only the type keys are sent.
    List<String> keys = new ArrayList<String>(types.size());
    for (ConfigType type : types) {
      keys.add(type.getKey());
    }
    request.putCollection(FyiKeys.TYPES, keys);
    return request;
  }

  public void requestTypes(List<ConfigType> types, TypeCallback callback) {
    // requestTypes and requestTypesListener share one queue, so a TYPES reply goes to whichever
    // was queued first, whatever its kind.
    add(typeRequests, callback);
    send(typesRequest(types));
  }

  public void requestTypesListener(List<ConfigType> types, FyiResponseCallback callback) {
    add(typeRequests, callback);
    send(typesRequest(types));
  }

  public void requestWithCallback(String id, FyiResultCallback callback) {
    Command request = new Command(FyiCommand.DETAILS);
    request.putString(FyiKeys.NOTIFICATION_ID, id);
    add(detailRequests, callback);
    send(request);
  }

  public void setState(String id, boolean seen, FyiResponseCallback callback) {
    Command request = new Command(FyiCommand.STATE);
    request.putString(FyiKeys.NOTIFICATION_ID, id);
    request.putBoolean(FyiKeys.SEEN, seen);
    add(acks, callback);
    send(request);
  }

  public void updateDevice(String id, FyiResponseCallback callback) {
    Command request = new Command(FyiCommand.DEVICE);
    request.putString(FyiKeys.DEVICE_URL, id);
    // The constructor's user id is sent along with the id passed under DEVICE_URL.
    request.putString(FyiKeys.USER_ID, userId);
    add(acks, callback);
    send(request);
  }

  /** Stops sending; the requests still waiting get no answer. */
  public void close() {
    // Each queue is cleared under its own lock; a reply that arrives afterwards finds no callback.
    closed = true;
    listener = null;
    synchronized (acks) {
      acks.clear();
    }
    synchronized (configurationRequests) {
      configurationRequests.clear();
    }
    synchronized (typeRequests) {
      typeRequests.clear();
    }
    synchronized (detailRequests) {
      detailRequests.clear();
    }
  }

  /** A reply that failed: the host hears of it, and so does the oldest request waiting for an acknowledgement. */
  @Override
  protected void handleError(String error, T callersMessage) {
    // The host is told first; then only the acks queue is popped, so waiting configuration, type
    // and detail requests keep their places.
    callback.onError(error, callersMessage);
    FyiResponseCallback ack = poll(acks);
    if (ack != null) {
      ack.onError(error);
    }
  }
}
