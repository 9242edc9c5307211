/*
 * Shows option exercise positions as a RecyclerView table section, with extra header rows for the
 * long and short position groups. The constructor reuses the subscription the activity already
 * holds, or builds one, and gives that one instance to both the section and its ExerciseListModel
 * as controller. Rows whose contract conid matches an ExerciseSection get view type 16 and a
 * single-cell SectionViewHolder that shows a localized label. All other rows get type 3 and the
 * base table cells, and bind() subscribes the model again after the base binding.
 */
package atws.activity.exercise;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.portfolio.OrderCode;
import app.portfolio.PortfolioSorting;
import app.table.Row;
import atws.activity.portfolio.PortfolioTableSection;
import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.FixedColumnRowLayout;
import atws.shared.ui.table.PausableTableModel;
import atws.shared.ui.table.TableDataView;

import java.util.ArrayList;
import java.util.List;

class ExerciseListAdapter extends PortfolioTableSection<ExerciseListRow> {
    @Override
    protected boolean hasTopSummary() {
        return false;
    }

    ExerciseListAdapter(OptionExerciseListActivity activity, ExerciseListModel model) {
        super(activity, model, R.layout.option_exercise_list_row, -1, R.layout.table_header_row, ExerciseListModel.getTableSettings());
        // A subscription the activity can locate is reused rather than replaced; a new one with a
        // fresh key is built only when the lookup returns null.
        ExerciseSubscription subscription = activity.locateSubscription();
        if (subscription == null) {
            subscription = new ExerciseSubscription(getExerciseListModel(), activity.createSubscriptionKey());
        }
        // The same instance is set on the section and on the model, so both talk to one controller
        // and the casts in getExerciseSubscription and getExerciseListModel hold.
        setController(subscription);
        ((ExerciseListModel) getModel()).setController(subscription);
        // Stable ids let RecyclerView match items across data changes, so the item ids the base
        // class supplies must stay fixed for each row.
        setHasStableIds(true);
    }

    @Override
    protected boolean hasBottomSummary() {
        return false;
    }

    private OptionExerciseListActivity getExerciseActivity() {
        return (OptionExerciseListActivity) getActivity();
    }

    @Override
    protected PausableTableModel createModel(TableDataView view) {
        // Requests open and executed orders in standard sort, enabled, sized to the activity's
        // visible row count, starting at position 0, with null for the max visible rows and the
        // bottom partition percentage.
        return new ExerciseListModel((ExerciseListAdapter) view, OrderCode.OPEN_EXECUTED_CODE, PortfolioSorting.SORT_STANDARD, true, getExerciseActivity().getViewportRowsCount(), 0, null, null);
    }

    // 16 is the view type of section header rows, 3 the one of ordinary rows
    @Override
    protected int getRowViewType(ExerciseListRow row) {
        return row.hasSection() ? 16 : 3;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only section header rows get the dedicated section layout; every other view type falls
        // through to the base holder creation.
        return viewType == 16
                ? createSectionViewHolder(parent, viewType) : super.onCreateViewHolder(parent, viewType);
    }

    private RecyclerView.ViewHolder createSectionViewHolder(ViewGroup parent, int viewType) {
        return createRowViewHolder(parent, viewType, R.layout.option_exercise_list_section_row);
    }

    @Override
    protected List<CellViewHolder> createCellsFor(boolean isSummary, View row, ColumnLayout<ExerciseListRow> columnLayout, int viewType) {
        // A section row is represented by one SectionViewHolder covering the whole row instead of
        // one cell per column.
        return viewType != 16
                ? super.createCellsFor(isSummary, row, columnLayout, viewType)
                : createSectionRows(row, viewType, new SectionViewHolder(row));
    }

    private List<CellViewHolder> createSectionRows(View view, int viewType, CellViewHolder holder) {
        // The holder is bound for this view type before it is wrapped in a one-element list, the
        // shape the base class expects from createCellsFor.
        bindCell(view, viewType, holder);
        List<CellViewHolder> list = new ArrayList<>();
        list.add(holder);
        return list;
    }

    @Override
    public void bind() {
        super.bind();
        // After the base bind the model subscribes again, so the list data is requested afresh.
        getExerciseListModel().onSubscribe();
    }

    /**
     * Returns the exercise subscription held by the section.
     */
    ExerciseSubscription getExerciseSubscription() {
        return (ExerciseSubscription) getController();
    }

    /**
     * Returns the exercise list model.
     */
    ExerciseListModel getExerciseListModel() {
        return (ExerciseListModel) getModel();
    }

    @Override
    protected boolean hasSummaryRows() {
        return true;
    }

    private static class SectionViewHolder extends CellViewHolder {
        private final TextView sectionName;
        /**
         * Both labels are resolved once, when the class is initialized, and are shared by every
         * section holder.
         */
        private static final String longLabel = AppResources.getString(R.string.LONG_POSITIONS);
        private static final String shortLabel = AppResources.getString(R.string.SHORT_POSITIONS);

        SectionViewHolder(View view) {
            super(view);
            sectionName = (TextView) view.findViewById(R.id.option_exercise_section_name);
            FixedColumnRowLayout layout = (FixedColumnRowLayout) view.findViewById(R.id.option_exercise_section_row);
            // The section row is kept from scrolling horizontally along with the column cells.
            layout.setScrollable(false);
        }

        @Override
        public void bind(Row row) {
            // Rows of other types are left untouched, and a section other than long or short shows
            // an empty label.
            if (row instanceof ExerciseListRow) {
                ExerciseSection section = ((ExerciseListRow) row).getSection();
                sectionName.setText(section == ExerciseSection.LONG_POSITIONS_SECTION ? longLabel :
                        (section == ExerciseSection.SHORT_POSITIONS_SECTION ? shortLabel : ""));
            }
        }
    }
}
