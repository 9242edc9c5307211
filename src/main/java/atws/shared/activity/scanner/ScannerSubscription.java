/*
 * A subscription that feeds a ScannerTable2 model; its filter text can be updated, and it can
 * reload or unsubscribe.
 */
package atws.shared.activity.scanner;

public interface ScannerSubscription {
	void updateFilter(String filter);

	ScannerTable2 getModel();

	void unsubscribe();

	void reload();
}
