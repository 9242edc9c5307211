/*
 * A cell holder for a single TextView: binding stores the row and sets the text that the
 * subclass's getText derives from it.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.table.Row;
import atws.shared.util.UiUtils;

public abstract class TextCell extends CellViewHolder {

    private final TextView textView;
    private final float textSize;
    private Row<?, ?> row;

    public TextView getTextView() {
        return textView;
    }

    public float getTextSize2() {
        return textSize;
    }

    public Row getRow() {
        return row;
    }

    public TextCell(View view, int txtId) {
        super(view);

        textView = UiUtils.findTextViewById(view, txtId);
        // The text size is read at construction, so the text view must already be present in the
        // given view.
        textSize = getTextView().getTextSize();
    }

    @Override
    public void bind(Row row) {
        // Kept so that getRow returns the most recently bound row.
        this.row = row;
        textView.setText(getText(row));
    }

    protected abstract String getText(Row<?, ?> row);
}
