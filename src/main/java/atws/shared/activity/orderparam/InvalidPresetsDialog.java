/*
 * Builds the suppressible message dialog with id 124 that a row label click requests. It shows the
 * text stored under ERROR_MESSAGE with a single OK button and closes on an outside touch.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.os.Bundle;

import atws.shared.ResourceIds;
import atws.shared.dialogs.SuppressibleDialog2;
import atws.shared.localization.AppResources;
import app.core.AppLog;

public class InvalidPresetsDialog extends SuppressibleDialog2 {
	private static final String OK_LABEL = AppResources.getString(ResourceIds.StringIds.OK_UPPERCASE);

	public InvalidPresetsDialog(Activity activity, int dialogId) {
		super(activity, dialogId, false, false);
	}

	public static InvalidPresetsDialog create(Activity activity, Bundle args) {
		final InvalidPresetsDialog dialog = new InvalidPresetsDialog(activity, 124);
		final String message = args != null ? args.getString("ERROR_MESSAGE") : null;
		// Null args, a missing key or empty text log an alert and return null instead of a dialog,
		// so callers must handle null.
		if (AppLog.isNullOrEmpty((CharSequence) message)) {
			AppLog.logAlert("Cannot create InvalidPresetsDialog, message is empty");
			return null;
		}
		dialog.setMessage(message);
		dialog.setPositiveButton(OK_LABEL, null);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
}
