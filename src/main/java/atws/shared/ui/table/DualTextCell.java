/*
 * Shows a row's formatted text in one of two text views and hides the other: the auxiliary view
 * for selected rows, the primary view otherwise. The text comes from the Codec passed in. The two
 * inner TextCells return null from getText and only hold the views.
 */
package atws.shared.ui.table;

import android.view.View;

import app.table.Row;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.util.UiUtils;

public class DualTextCell extends CellViewHolder {
    private final TextCell primaryText;
    private final TextCell auxiliaryText;
    private final int textWidth;
    private final Codec formatter;

    public DualTextCell(View view, Codec formatter, int widthWeight) {
        super(view);
        // The width in pixels is twice the weight's share of the real display width, with integer
        // division done before doubling. For example, 1080 px at weight 30 gives 1080*30/100*2 =
        // 648.
        textWidth = UiUtils.getRealDisplayMetrics(view.getContext()).widthPixels * widthWeight / 100 * 2;
        this.formatter = formatter;

        primaryText = new TextCell(view, ViewIds.row_text) {
            @Override
            protected String getText(Row row) {
                return null;
            }
        };
        auxiliaryText = new TextCell(view, ViewIds.auxiliary_row_text) {
            @Override
            protected String getText(Row row) {
                return null;
            }
        };
    }

    @Override
    public void bindRow(Row row) {
        TextCell selectedText = row.isSelected() ? auxiliaryText : primaryText;
        TextCell nonSelectedText = row.isSelected() ? primaryText : auxiliaryText;

        nonSelectedText.getTextView().setVisibility(View.GONE);
        selectedText.getTextView().setVisibility(View.VISIBLE);

        String text = getText(row);

        // The paint size is reset to getTextSize2 on every bind, so fitting always starts from the
        // same size, whatever the view showed before.
        selectedText.getTextView().getPaint().setTextSize(selectedText.getTextSize2());
        UiUtils.fitTextView(selectedText.getTextView(), text, textWidth);

        selectedText.getTextView().setText(text);
    }

    private String getText(Row row) {
        return formatter.getText(row);
    }
}
