/*
 * Callback that is handed a ContractRecord to update from.
 */
package atws.shared.recordupdate;

import app.control.ContractRecord;

public interface RecordListener {
	void updateFromRecord(ContractRecord record);

}
