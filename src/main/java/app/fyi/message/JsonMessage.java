package app.fyi.message;

import app.fyi.model.JsonSerializable;

/**
 * A notification message as the session sends it: its version and its JSON text in an encoding.
 */
public interface JsonMessage {

  int getVersion();

  String getString(JsonSerializable.JsonKey encoding);
}
