/*
 * Serialises a download request to JSON text shaped as
 * {"T":"DL","V":version,"P":{"FG":flags,"FL":[{"FN":name,"FV":value}]}}. V is omitted when version
 * is null, and FV when a value is null. On JSONException, toString logs the error and returns
 * null.
 */
package web.request;

import app.core.AppLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadPayload {

	private final String version;
	private final List<NameValuePair> files;
	private final List<String> flags;

	public DownloadPayload(String version, List<NameValuePair> files, List<String> flags) {
		this.version = version;
		this.files = files;
		this.flags = flags;
	}

	@Override
	public String toString() {
		JSONObject ret = new JSONObject();
		try {
			ret.put("T", "DL");
			if (version != null)
				ret.put("V", version);

			JSONObject p = new JSONObject();

			// add flags as a comma separated list
			if (!AppLog.isEmptyList(flags)) {
				StringBuilder sb = new StringBuilder();
				for (String s : flags) {
					sb.append(s);
					sb.append(",");
				}
				// Drops the trailing comma, so flags a and b give "a,b".
				p.put("FG", sb.substring(0, sb.length() - 1));
			} // if


			// add files
			if (files != null) {
				JSONArray arr = new JSONArray();
				for (NameValuePair pair : files) {
					JSONObject item = new JSONObject();
					item.put("FN", pair.getName());
					if (pair.getValue() != null)
						item.put("FV", pair.getValue());
					arr.put(item);
				}
				// A null files list omits FL, while an empty one yields an empty array.
				p.put("FL", arr);
			} // if

			ret.put("P", p);

		} catch (JSONException e) {
			AppLog.logError("Error creating download payload: " + e.getMessage(), e);
			return null;
		}
		return ret.toString();
	}

} // DownloadPayload
