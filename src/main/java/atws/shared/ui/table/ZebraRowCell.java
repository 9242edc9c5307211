/*
 * Gives alternate rows a striped background: positions 0, 2, 4 get the gray zebra selector and odd
 * positions get none. It binds by position only, so the row-only bind does nothing.
 */
package atws.shared.ui.table;

import android.graphics.drawable.Drawable;
import android.view.View;

import app.table.Row;
import atws.shared.localization.AppResources.DrawableIds;
import atws.shared.localization.AppResources;

class ZebraRowCell extends CellViewHolder {
    private final View rowView;
    private final Drawable zebraDrawable;

    ZebraRowCell(View view) {
        super(view);
        this.rowView = view;
        zebraDrawable = AppResources.getDrawable(DrawableIds.selector_zebra_gray);
    }

    @Override
    public void bind(int pos, Row row) {
        if (pos % 2 == 0) {
            rowView.setBackgroundDrawable(zebraDrawable);
        } else {
            // Clearing odd rows removes a drawable left by an earlier bind of the same view at an
            // even position.
            rowView.setBackgroundDrawable(null);
        }
    }

    @Override
    public void bind(Row row) {
    }
}
