/*
 * Creates the single app-wide persistent storage instance with feature-intro data set up; a second
 * init call only logs an alert and keeps the first instance.
 */
package atws.shared.persistent;

import android.content.Context;

import app.core.AppLog;

public class AppPersistentStorage extends SharedPersistentStorage {
	public static void init(final Context context) {

		if (getInstance() != null) {
			AppLog.logAlert("Persistent storage is already initialized!");
			return;
		}

		setInstance(new AppPersistentStorage(context));
	}

	private AppPersistentStorage(Context context) {
		super(context);
		initFeatureIntro();
	}
}
