/*
 * Writes a value of type T into a target JSON object.
 */
package app.fyi.message;

import org.json.JSONObject;

public interface JsonFieldWriter<T> {

  void write(JSONObject target, T value);

}
