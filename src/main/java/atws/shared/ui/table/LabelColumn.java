package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.table.Row;
import atws.shared.localization.AppResources.ViewIds;

/**
 * A column over the whole row that shows the text the codec gives for each row.
 */
public class LabelColumn extends TableColumn {
    private final Codec m_codec;

    public LabelColumn(String label, Codec codec) {
        super(100, Gravity.LEFT, ViewIds.row_text, label);
        m_codec = codec;
    }

    @Override
    public CellViewHolder createHolder(View view) {
        return new TextCell(view, getColumnStyle()) {
            @Override
            protected String getText(Row row) {
                return m_codec.getText(row);
            }
        };
    }
}
