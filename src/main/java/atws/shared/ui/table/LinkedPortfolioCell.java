/*
 * Clickable record cell whose text is a link from buildLinkText; clicking opens the exchanges
 * dialog with the symbol and link saved when the text was last read.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.activity.options.BboExchangesDialog;
import atws.shared.connection.AppFacade;
import atws.shared.connection.Providers;
import app.core.AppLog;
import app.control.BaseItem;
import app.control.ContractRecord;

public abstract class LinkedPortfolioCell extends RecordCell {
	private String symbol;
	private String url;

	public LinkedPortfolioCell(View v, int stringId, int iconId) {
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
	protected String getCellText(BaseItem row) {
		// A record that is not a ContractRecord leaves the previous symbol in place.
		if (row instanceof ContractRecord)
			symbol = ((ContractRecord) row).getGamma();
		// Empty link text becomes null, which is also what the default buildLinkText returns.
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
