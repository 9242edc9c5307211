/*
 * Adapts the related-positions model to a fixed-column table with no header row. createModel
 * supplies a RelatedPositionsModel, and getModel casts to that type. Every row-change and
 * row-insert notification asks the owning section to recompute the list height. Both insets use
 * the general gap dimension, and the viewport is shrunk by the gap passed in.
 */
package atws.activity.contractdetails2;

import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.TableDataView;
import atws.shared.ui.table.TableHost;
import atws.shared.ui.table.PausableTableModel;

class RelatedPositionsTableAdapter extends TableDataView<RelatedPositionsRow> {
    private final RelatedPositionsSection owner2;
    private final int gap;

    @Override
    protected int getExtraInset() {
        return AppResources.getDimensionPixels(R.dimen.general_gap);
    }

    @Override
    protected int getScrollInset() {
        return AppResources.getDimensionPixels(R.dimen.general_gap);
    }

    @Override
    protected int getViewportWidth() {
        // The gap comes from the constructor; RelatedPositionsSection passes general_gap.
        return super.getViewportWidth() - gap;
    }

    @Override
    protected int getViewportHeight() {
        return super.getViewportHeight() - gap;
    }

    RelatedPositionsTableAdapter(TableHost host, RelatedPositionsSection section, PausableTableModel aModel, int gap) {
        super(host, aModel, R.layout.related_positions_row, -1, R.layout.table_header_row, BaseLayoutManager.relatedPositionsLayout());
        owner2 = section;
        this.gap = gap;
    }

    /**
     * The returned model gets this adapter as its listener, which also sets its requested column
     * ids.
     */
    @Override protected PausableTableModel createModel( TableDataView adapter ) {
        return new RelatedPositionsModel( this );
    }

    @Override
    public RelatedPositionsModel getModel() {
        return (RelatedPositionsModel) super.getModel();
    }

    @Override public void notifyRowsChanged() {
        // The height update follows the base notification, so the section measures the current row
        // count.
        super.notifyRowsChanged();
        updateHeight();
    }

    @Override public void onRowsInserted() {
        super.onRowsInserted();
        // Inserted rows change the item count, which is what makes updateHeight remeasure.
        updateHeight();
    }

    private void updateHeight() {
        owner2.updateHeight();
    }

    @Override
    protected int getCellContainerId() {
        return R.id.row_scrollable;
    }

    @Override
    public boolean hasHeaderRow() {
        // No header row is shown, although a header layout is given to the base constructor.
        return false;
    }
}
