/*
 * Defines a single-text table column headed by the localized "all alerts" string, whose cells show
 * an alert's flag mark and label. createHolder wraps each cell view in a holder that finds the
 * status and name text views once, limits the name width, and fills both on bind. Only unselected
 * FlaggedItem rows are filled; for any other row bind changes nothing.
 */
package atws.shared.activity.alert;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.orders2.FlaggedItem;
import app.table.Row;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.WidthLimitedCell;

public class AlertsTableHeader extends TableColumn {

    public AlertsTableHeader() {
        super(100, Gravity.LEFT, AppResources.ViewIds.table_header,
                new String[]{AppResources.getString(AppResources.StringIds.ALL_ALERTS)});
    }

    @Override
    public CellViewHolder createHolder(View view) {
        return new AlertRowHolder(view);
    }

    private static class AlertRowHolder extends CellViewHolder {
        private final TextView statusView;
        private final TextView nameView;

        public AlertRowHolder(View view) {
            super(view);
            this.statusView = view.findViewById(AppResources.ViewIds.view_status);
            this.nameView = view.findViewById(AppResources.ViewIds.text_alert_name);

            // Caps the name cell's width, sized against the name text's size.
            WidthLimitedCell.applyWidthLimit(view, 90, nameView.getTextSize(), this.nameView);
        }

        @Override
        public void bind(Row row) {
            // Selected rows and rows that are not FlaggedItems skip binding.
            if (row instanceof FlaggedItem && !row.isSelected()) {
                FlaggedItem item = ((FlaggedItem) row);
                // The status view takes the holder's current background and text colors, so the
                // flag mark matches the cell's styling.
                statusView.setBackgroundColor(getBackgroundColor());
                statusView.setTextColor(getTextColor());
                statusView.setText(item.getFlagMark());

                nameView.setText(item.getLabelText());
            }
        }
    }
}
