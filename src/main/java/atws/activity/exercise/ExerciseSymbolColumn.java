/*
 * Defines the symbol column of the option exercise table as a contract-details column bound to
 * field oe.sy. Its width comes from the portrait resource value, and it has its own header and
 * cell layouts. Cells use a ContractRowHolder subclass whose position hook does nothing, so only
 * the base holder's binding applies.
 */
package atws.activity.exercise;

import android.view.View;

import app.fix.SymbolInfo;
import atws.activity.portfolio.ContractDetailsColumn;
import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.CellViewHolder;

public class ExerciseSymbolColumn extends ContractDetailsColumn {
    private static final int symbolWidth = AppResources.getInteger(R.integer.option_exercise_symbol_width_port);

    public ExerciseSymbolColumn() {
        this("oe.sy", symbolWidth, R.layout.symbol_header_cell_new, R.layout.option_exercise_contract);
    }

    private ExerciseSymbolColumn(final String tworsOrderField, final int width, final int headerRes, final int layoutRes) {
        super(tworsOrderField, width, headerRes, layoutRes);
    }

    @Override
    public CellViewHolder createHolder(View view) {
        return new SymbolViewHolder(view);
    }

    private static class SymbolViewHolder extends ContractRowHolder {
        SymbolViewHolder(View view) {
            super(view);
        }

        @Override
        protected void onBindPosition(SymbolInfo position) {
            // intentionally empty
        }
    }
}
