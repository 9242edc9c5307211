/*
 * A quote subscription for one scanner row: it takes field updates, exposes the row and its
 * expanded-row holder, and can resubscribe.
 */
package atws.shared.activity.scanner;

import android.app.Activity;

import atws.shared.activity.base.ExpandedRowSubscription;

public interface ScannerQuoteSubscription {
	void updateFields(String[] fields);

	ScannerTableRow2 getInstrument();

	ExpandedRowSubscription<? extends Activity> getActivityHolder();

	void resubscribeAll();
}
