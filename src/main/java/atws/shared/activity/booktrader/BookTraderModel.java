package atws.shared.activity.booktrader;

import app.status.Navigator;
import atws.shared.ui.table.PausableTableModel;
import atws.shared.ui.table.TableHolder;

/**
 * The BookTrader table model; it owns the logic that fills its rows.
 */
public class BookTraderModel extends PausableTableModel {
	private final BookTraderLogic logic;

	public BookTraderModel(TableHolder holder, String conidEx, Navigator view, String baseTag) {
		super(holder);
		logic = new BookTraderLogic(conidEx, this, view, baseTag);
	}

	public BookTraderLogic getLogic() {
		return logic;
	}
}
