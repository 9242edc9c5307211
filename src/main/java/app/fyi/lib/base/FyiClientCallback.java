package app.fyi.lib.base;

import app.fyi.message.JsonFieldWriter;
import app.fyi.message.Message2;

/**
 * What the notification client needs of its host: a way to send its messages, a place to hand the
 * writer that takes the replies, and an error sink.
 */
public interface FyiClientCallback<T> {

  void sendMessage(Message2 message);

  void onHandle(JsonFieldWriter<T> handle);

  void onError(String message, T msg);

  boolean canSend();
}
