package app.analytics;

import android.app.Activity;

import app.control.Control;
import app.core.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * While telemetry is on, sends the screens that the user opens and closes and the telemetry that
 * web apps report to the server as timing messages, timed from the start of the recorder.
 */
public class TelemetryRecorder {

  private final long m_zeroTime = System.currentTimeMillis() / 1000;
  private boolean m_enabled;

  public boolean isTelemetryEnabled() {
    return m_enabled;
  }

  public void setTelemetryEnabled(Boolean enabled) {
    m_enabled = enabled != null && enabled.booleanValue();
  }

  // The data of a web app's telemetry event, under the key of the screen that shows the app.
  public void recordTelemetry(String activityKey, JSONObject data) {
    if (!m_enabled) {
      return;
    }
    JSONObject o = new JSONObject();
    try {
      o.put("a", activityKey);
      if (data != null) {
        o.put("d", data);
      }
    } catch (JSONException e) {
      AppLog.logException(e);
    }
    send(o);
  }

  public void onActivityAttached(Activity activity) {
    recordEvent("open", activity);
  }

  public void onActivityDetached(Activity activity) {
    recordEvent("close", activity);
  }

  private void recordEvent(String eventId, Activity activity) {
    if (!m_enabled) {
      return;
    }
    JSONObject o = new JSONObject();
    try {
      o.put("e", EventNameMapper.mapEventName(eventId));
      o.put("a", ViewTreeInspector.getClassName(activity));
    } catch (JSONException e) {
      AppLog.logException(e);
    }
    send(o);
  }

  private void send(JSONObject o) {
    Control.getInstance().sendMessage(new TimingMessage(o, null, m_zeroTime), null);
  }
}
