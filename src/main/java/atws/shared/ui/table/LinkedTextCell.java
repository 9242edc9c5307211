package atws.shared.ui.table;

import android.view.View;

import atws.shared.activity.options.BboExchangesDialog;
import atws.shared.connection.AppFacade;
import atws.shared.connection.Providers;
import app.core.AppLog;
import app.control.BaseItem;
import app.control.ContractRecord;

public abstract class LinkedTextCell extends RecordCell {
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
				BboExchangesDialog.show(Providers.getCurrentActivity(), symbol, url);
			}
		};
	}

	@Override
	protected String extractText(BaseItem row) {
		// Keeps the values that the click handler later passes to the dialog; they stay stale
		// until the next extract (a row of another record keeps the symbol, as in LinkedPortfolioCell).
		if (row instanceof ContractRecord)
			symbol = ((ContractRecord) row).getGamma();
		// An empty link becomes null.
		url = AppLog.nullIfEmpty(buildLinkText(row));
		return url;
	}

	protected String buildLinkText(BaseItem row) {
		return null;
	}

	@Override
	protected boolean isClickable() {
		return true;
	}
}
