/*
 * The services a scanners list screen provides: the activity, dialogs by id, and finding or
 * creating the subscription for a ScannerTable2 model.
 */
package atws.shared.activity.scanner;

import android.app.Activity;

public interface ScannersListHost {
	Activity getActivity();

	void showDialog(int dialogId);

	ScannerSubscription locateSubscription();

	ScannerSubscription createScannersListSubscription(ScannerTable2 model);
}
