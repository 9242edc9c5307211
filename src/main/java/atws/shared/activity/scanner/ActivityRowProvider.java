/*
 * Looks up a ScannerRow by position and also gives access to the hosting activity.
 */
package atws.shared.activity.scanner;

import android.app.Activity;

import atws.shared.activity.scanner.row.ScannerRow;

public interface ActivityRowProvider {
	ScannerRow getRow(int pos);
	Activity getActivity();
}
