package atws.shared.row;

import android.view.View;

import app.core.AppLog;
import app.table.Row;

import atws.shared.ui.table.SymbolExchangeHolder;

import messages.fields.MessageFields;

/**
 * Cell of a web app instrument column: the row's symbol, and below it the company name, or the description
 * when the row has no company name.
 */
public class InstrumentCellView extends SymbolExchangeHolder {

    private final WebAppColumn m_column;

    public InstrumentCellView(View view, WebAppColumn column) {
        super(view);
        m_column = column;
    }

    @Override
    public void bindRow(Row row) {
        setSymbol(AppLog.orEmpty(m_column.getFixDataValueAt(row, MessageFields.symbolField.getId(), null)));
        String info = m_column.getFixDataValueAt(row, MessageFields.companyNameField.getId(), null);
        if (AppLog.isEmpty(info)) {
            info = m_column.getFixDataValueAt(row, MessageFields.descriptionField.getId(), null);
        }
        setExchange(AppLog.orEmpty(info));
    }
}
