/*
 * Process-wide store of feature states and SSO values, filled from a features response requested
 * through Control. loadFeatures sends the request until a JSON reply has been handled, and after
 * that calls back at once. The reply handler marks the store loaded and then parses the reply into
 * two maps. reset drops the singleton, so the next getInstance starts empty and fetches again.
 */
package atws.shared.util;

import app.core.AppLog;

import java.util.HashMap;

import app.control.Control;
import messages.MessageProxy;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import web.request.MessageSink;

/**
 * Holds feature states and SSO values parsed from the features response.
 */
public final class FeatureToggles
{
  private static FeatureToggles instance;
  private HashMap<String, Integer> featureStates = new HashMap<>();
  private HashMap<String, String> ssoValues = new HashMap<>();
  private boolean featuresLoaded = false;

  public static FeatureToggles getInstance()
  {
    if (instance == null)
    {
      instance = new FeatureToggles();
    }
    return instance;
  }

  public static void reset()
  {
    instance = null;
  }

  private void parseFeatures(String json)
  {
    if (json == null)
    {
      return;
    }
    try
    {
      // A JSONException stops parsing where it happens and keeps the entries already stored.
      // Missing fields take the optString and optInt defaults, so an entry without "state" is
      // stored as 0.
      JSONObject obj = new JSONObject(json);
      JSONArray features = obj.optJSONArray("features");
      if (features != null)
      {
        for (int i = 0; i < features.length(); i++)
        {
          JSONObject feature = features.getJSONObject(i);
          featureStates.put(feature.optString("id"), feature.optInt("state"));
        }
      }
      JSONArray sso = obj.optJSONArray("SSO");
      if (sso != null)
      {
        for (int i = 0; i < sso.length(); i++)
        {
          JSONObject entry = sso.getJSONObject(i);
          ssoValues.put(entry.optString("id"), entry.optString("value"));
        }
      }
    }
    catch (JSONException e)
    {
      // ignore malformed response
    }
  }

  private void onFeaturesReceived(JSONObject jsonObject)
  {
    // Set before parsing, so a reply that fails to parse still counts as loaded and is not
    // requested again.
    featuresLoaded = true;
    parseFeatures(jsonObject.toString());
  }

  private boolean needsFetch()
  {
    return !featuresLoaded;
  }

  public boolean isFeatureEnabled(String featureId)
  {
    return !AppLog.isNullOrZero(featureStates.get(featureId));
  }

  public String getSsoValue(String key)
  {
    return AppLog.notNull(ssoValues.get(key));
  }

  public void loadFeatures(FeaturesCallback callback)
  {
    if (needsFetch())
    {
      // Until a JSON reply is handled, each call sends its own request; only onJson calls the
      // callback.
      Control.getInstance().requestFeatures(new MessageSink()
      {
        @Override
        public void onJson(JSONObject jsonObject, MessageProxy messageProxy)
        {
          onFeaturesReceived(jsonObject);
          callback.onComplete();
        }

        @Override
        public void onText(String text)
        {
        }
      });
    }
    else
    {
      callback.onComplete();
    }
  }

  public interface FeaturesCallback
  {
    void onComplete();
  }
}
