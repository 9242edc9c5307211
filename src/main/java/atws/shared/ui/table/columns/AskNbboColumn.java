package atws.shared.ui.table.columns;

import app.control.ContractRecord;
import app.fix.OrderNode;
import app.table.Row;
import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.sorting.SortComparator;
import fields.FieldIds;

/**
 * Portfolio column of the exchanges of the best ask of the position's contract, the value that AskExchangeColumn shows in the quotes;
 * "p.ask.nbbo.ec" in the portfolio, "pp.ask.nbbo.ec" in the partitioned portfolio.
 */
public class AskNbboColumn extends RowDataHelper {
    private static final int width = AppResources.getInteger(R.integer.simple_column_width_percent);

    public AskNbboColumn(String id, int width) {
        super(id, width, R.id.COLUMN_6, AppResources.getString(AppResources.StringIds.ASK_NBBO_EXCHANGE_CODES));
    }

    @Override
    public String getDisplayText(OrderNode position) {
        return "";
    }

    @Override
    public String getDisplayText(ContractRecord contractRecord) {
        return contractRecord.getFieldValue(FieldIds.ASK_NBBO_EXCHANGE_CODES);
    }

    @Override
    public Integer[] getIds() {
        return new Integer[]{FieldIds.ASK_NBBO_EXCHANGE_CODES};
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new AskNbboColumn("p.ask.nbbo.ec", width), SortComparator.doubleComparator);
    }

    public static TableColumn<? extends Row> createPartition() {
        return withHeaderActionHandler(new AskNbboColumn("pp.ask.nbbo.ec", width), SortComparator.doubleComparator);
    }
}
