package atws.shared.ui.table;

import android.view.View;

import atws.shared.activity.options.BboExchangesDialog;
import atws.shared.connection.AppFacade;
import atws.shared.ui.table.cells.CellHolders;
import app.core.AppLog;
import records.DataRecord;

public abstract class LinkedTextCell extends CellHolders.TextCell {
	private String symbol;
	private String url;

	public LinkedTextCell(View v, int stringId, int iconId) {
		super(v, stringId, iconId);
	}

	@Override
	protected Runnable createClickHandler() {
		return new Runnable() {
			@Override
			public void run() {
				BboExchangesDialog.show(AppFacade.currentActivity(), symbol, url);
			}
		};
	}

	@Override
	protected String extractText(DataRecord row) {
		// Keeps the values that the click handler later passes to the dialog; they stay stale
		// until the next extract.
		symbol = row.getTimeZoneId();
		// An empty link becomes null.
		url = AppLog.nullIfEmpty(buildLinkText(row));
		return url;
	}

	protected String buildLinkText(DataRecord row) {
		return null;
	}

	@Override
	protected boolean isClickable() {
		return true;
	}
}
