package atws.shared.ui.table;

import android.view.View;

import app.table.Row;

// Column without text whose cell marks the row's view as activated while the row is highlighted
// (expanded), so that the row's background shows it.
public class RowHighlighter extends TableColumn {

    @Override
    public CellViewHolder createHolder( final View convertView ) {
        return new CellViewHolder( convertView ) {
            @Override
            public void bind( Row row ) {
                if( convertView != null ) {
                    convertView.setActivated( row != null && row.isHighlighted() );
                }
            }
        };
    }
}
