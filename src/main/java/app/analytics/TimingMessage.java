/*
 * Builds an outgoing timing message from a caller's JSON object. It stamps the object with a "t"
 * value, an offset in seconds from timingZeroTime formatted with the shared "0.0" pattern. It then
 * stores the serialized JSON and adds it as the message's timing field.
 */
package app.analytics;

import app.core.AppLog;
import app.core.NumberFormats;

import java.text.DecimalFormat;

import messages.Message2;
import messages.fields.MessageFields;

import org.json.JSONException;
import org.json.JSONObject;

public class TimingMessage extends Message2 {

  private final String json;

  public String getJson() {
    return json;
  }

  private static DecimalFormat DECIMAL_FORMAT = NumberFormats.newPatternFormat("0.0");

  public TimingMessage(JSONObject o, Long t, long timingZeroTime) {
    super("mt");

    try {
      // A null or zero t means the current time. Otherwise t is read as milliseconds and turned
      // into seconds, so t=1500 with timingZeroTime=1 gives 0.5 before formatting.
      double timestamp = t == null || t.longValue() == 0L ? System.currentTimeMillis()/1000. : t.longValue()/1000.;
      o.put("t", DECIMAL_FORMAT.format(timestamp - timingZeroTime));
    } catch (JSONException e) {
      // The JSON error is only logged, so the message is still built from o without a new "t".
      AppLog.logException(e);
    }
    
    addIdentifier();
    // Serialized after the put, so the stored text includes "t", and the caller's own object is
    // also left modified.
    json = o.toString();
    addField(MessageFields.TIMING_JSON.create(json));
  }
}
