/*
 * The services the scanner editor needs from its screen: the starting intent, the activity, the
 * window caption and dialogs by id.
 */
package atws.shared.activity.scanner;

import android.app.Activity;
import android.content.Intent;

public interface ScannerEditHost {
	Intent getIntent();

	void setWindowCaption(int captionId);

	Activity getActivity();

	void showDialog(int dialogId);
}
