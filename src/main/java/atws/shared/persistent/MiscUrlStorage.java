/*
 * Holds a server-supplied map from names to URLs and settings, persisted through load and encode
 * as a ParamMap with the plain pair parser. setUrls replaces the whole map, getUrl reads one
 * entry, and the static helpers read entries through SharedPersistentStorage's instance to decide
 * demo modes.
 */
package atws.shared.persistent;

import app.control.Control;
import app.core.AppLog;
import app.params.Encodable;
import app.params.Loadable;
import app.params.ParamMap;

import java.util.HashMap;
import java.util.Map;

public class MiscUrlStorage implements Loadable, Encodable {
	/**
	 * actual storage with the list of urls
	 */
	private final ParamMap storage = new ParamMap() {
		@Override protected ParamParser getPairParser() {
			return plainParser;
		}
	};

	public Map getUrls() {
		// Returns a copy taken under the lock, so callers can iterate it while setUrls replaces
		// the contents.
		synchronized (storage) {
			return new HashMap(storage);
		}
	}

	public static boolean isWbDemo() {
		return isDirectDemo() && Control.isDemoBuild();
	}

	public static String getWbUrl() {
		return ApplicationSettings.instance.getLogUploadUrl();
	}

	public String getPassResetUrl() {
		return getUrl(Control.isDemoBuild() ? "pass_reset_wb" : "pass_reset");
	}

	public void setUrls(Map urls) {
		// A null or empty map is ignored and the previous URLs are kept, rather than wiping the
		// store.
		if (urls == null || urls.size() == 0) {
			return;
		}

		synchronized (storage) {
			// The log_upload entry is also pushed into ApplicationSettings, which is where
			// getWbUrl reads it back.
			if (urls.containsKey("log_upload")) {
				ApplicationSettings.instance.setLogUploadUrl((String)urls.get("log_upload"));
			}
			storage.clear();
			storage.putAll(urls);
		}
		logUrls();
	}

	@Override public void load(String encoded) {
		storage.load(encoded);
	}

	@Override public String encode() {
		return storage.encode();
	}

	public void logUrls() {
		AppLog.logWithFlag("MiscUrlStorage urls:\n" + encode(), true);
	}

	public String getUrl(String name) {
		Object value = storage.get(name);
		// A missing name yields an empty string rather than null.
		return AppLog.nullToEmpty(value == null ? null : value.toString());
	}

	public static boolean isEmailDemo() {
		// WB demo overrides the others, so both email and pwd demo report false in that case;
		// email demo is also true whenever pwd demo is.
		if (isWbDemo()) {
			return false;
		}
		return AppLog.equalsIgnoreEmpty(SharedPersistentStorage.getInstance().getMiscUrl("demo"), "email") || isPwdDemo();
	}

    public static boolean isPwdDemo() {
		if (isWbDemo()) {
			return false;
		}    	
    	String demoType =  SharedPersistentStorage.getInstance().getMiscUrl("demo");
    	// Pwd demo additionally requires debug mode.
    	return Control.debugMode && AppLog.equalsIgnoreEmpty(demoType, "pwd");
    }
	
	public static boolean isMaxUserLimit() {
		return AppLog.equalsIgnoreEmpty(SharedPersistentStorage.getInstance().getMiscUrl("maxuser"), "63");
	}

	private static boolean isDirectDemo() {
		return AppLog.equalsIgnoreEmpty(SharedPersistentStorage.getInstance().getMiscUrl("wbdemo"), "direct");
	}
}
