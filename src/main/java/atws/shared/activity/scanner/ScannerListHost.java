/*
 * The services a scanner list screen provides: its list view and a placeholder toggle. It also
 * finds or creates the quote subscription for a selected row and exposes the intent and activity.
 */
package atws.shared.activity.scanner;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

public interface ScannerListHost {
	ListView getListView();

	void addOrRemoveFabPlaceHolder();

	ScannerQuoteSubscription locateScannerQuoteSubscription();

	ScannerQuoteSubscription createScannerQuoteSubscription(ScannerTableRow2 selectedItem);

	Intent getIntent();

	Activity getActivity();
}
