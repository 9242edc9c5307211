package atws.shared.activity.liveorders;

import android.content.Context;

import app.orders2.OrderItem;
import app.order.ContractSummary;

import atws.shared.connection.TextFormatter;
import messages.fields.MessageFields;
import atws.shared.row.ToggleState;
import atws.shared.ui.table.RowTextProvider;
import atws.shared.ui.table.RowValueSource;
import atws.shared.util.UiUtils;

/**
 * Order row that exposes its session data fields to the table's text and value sources.
 */
public class LiveOrderRow extends OrderItem implements TextFormatter, RowTextProvider, RowValueSource {

    public LiveOrderRow(ContractSummary data, OrderItem dlg) {
        super(data, dlg);
    }

    @Override
    public String toString() {
        // Uses the board lot of the data, so getData() must be non-null here.
        return "LiveOrderRow:" + getData().getBoardLot();
    }

    public ContractSummary getContract() {
        return getData();
    }

    /**
     * Depth of the order in its chain of child orders (0 for a top order, at most 2), as the tree
     * sort stores it.
     */
    public int getIndent() {
        return getFlags();
    }

    @Override
    public String getExchangeCode() {
        return getData().getExchangeCode();
    }

    @Override
    public String getTitleText() {
        return getDisplayName();
    }

    @Override
    public String getCountry() {
        return getData().getCountry();
    }

    public String getDescription() {
        return getData().getSecurityName();
    }

    /** The account of the order. */
    public String getAccount() {
        return getData().getTag(MessageFields.ACCOUNT.getTag());
    }

    /** The extra info of the order, shown in the contract cell in place of the contract. */
    public String getAdditionalInfo() {
        return getData().getTag(MessageFields.EXTRA_INFO.getTag());
    }

    /**
     * The side code returned here also selects the P&L color in getSymbolColor.
     */
    public Character getSymbolLetter() {
        return getData().getSide();
    }

    public int getSymbolColor(Context context) {
        return UiUtils.getPnlColorForCode(getData().getSide(), context);
    }

    @Override
    public int getPrecision() {
        return getData().getPrecision();
    }

    @Override
    public String formatTitle(int column, ToggleState state) {
        return getTag(column, state);
    }

    @Override
    public String getTag(int column, ToggleState tag) {
        // The toggle state is ignored; only the column picks the tag.
        return getData().getTag(column);
    }
}
