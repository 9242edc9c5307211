/*
 * Binds the single column of the strategies table. StrategyRowBinder creates a StrategyNameHolder
 * for each row, which fills in the name and the from/to P&L values and shows the details panel
 * only for the highlighted row. StrategyDetailHolder fills the expanded details with the row's
 * label, hint and notes, and shows the row's chart bitmap as the chart view's background.
 */
package atws.activity.pdf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.table.Row;

import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.BitmapHolder;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.TableColumn;

import ar.valsarex.PayloadHolder;

/**
 * Row binder for the PDF strategies table.
 */
public class StrategyRowBinder extends TableColumn {

    public StrategyRowBinder() {
        super(100, Gravity.CENTER_VERTICAL, R.id.column_0, new String[] { "*STRATEGY*" });
    }

    @Override
    public CellViewHolder createHolder(View row) {
        return new StrategyNameHolder(row);
    }

    private static class StrategyNameHolder extends CellViewHolder {
        /**
         * Views are looked up once per row view in the constructor and reused on every bind.
         */
        private final TextView nameView;
        private TextView pnlFromView;
        private TextView pnlToView;
        private final View detailsView;

        public StrategyNameHolder(View row) {
            super(row);
            nameView = (TextView) row.findViewById(R.id.name);
            pnlFromView = (TextView) row.findViewById(R.id.pnl_from);
            pnlToView = (TextView) row.findViewById(R.id.pnl_to);
            detailsView = row.findViewById(R.id.details);
        }

        @Override
        public void bind(Row r) {
            // Rows of any other type are left unbound, so their views keep whatever they showed
            // before.
            if (r instanceof PdfStrategiesTableRow) {
                PdfStrategiesTableRow row = (PdfStrategiesTableRow) r;
                nameView.setText(row.getName());
                pnlFromView.setText(row.getMinValue());
                float size;
                // A value ending in the infinity sign uses its own font dimension; a null value
                // gets the regular size.
                if (row.getMinValue() != null && row.getMinValue().endsWith("\u221E")) {
                    size = AppResources.getDimension(R.dimen.pdf_strategy_row_inf_font_size);
                } else {
                    size = AppResources.getDimension(R.dimen.pdf_strategy_row_font_size);
                }
                pnlFromView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                pnlToView.setText(row.getMaxValue());
                // Same size rule as the lower value, applied to the upper value.
                if (row.getMaxValue() != null && row.getMaxValue().endsWith("\u221E")) {
                    size = AppResources.getDimension(R.dimen.pdf_strategy_row_inf_font_size);
                } else {
                    size = AppResources.getDimension(R.dimen.pdf_strategy_row_font_size);
                }
                pnlToView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

                boolean selected = row.isHighlighted();
                // GONE removes the details from layout, so only the highlighted row shows its
                // expanded panel.
                detailsView.setVisibility(selected ? View.VISIBLE : View.GONE);
            }
        }
    }

    public static class StrategyDetailHolder extends CellViewHolder<PdfStrategiesTableRow, BitmapHolder, PayloadHolder> {
        private final TextView profitView;
        private final TextView sharpeView;
        private final TextView priceView;
        private final ImageView chartView;

        public StrategyDetailHolder(View row) {
            super(row);
            profitView = (TextView) row.findViewById(R.id.expected_profit);
            sharpeView = (TextView) row.findViewById(R.id.sharpe_ratio);
            priceView = (TextView) row.findViewById(R.id.price);
            chartView = (ImageView) row.findViewById(R.id.chart);
        }

        @Override
        public void bind(PdfStrategiesTableRow row) {
            // Label, hint and notes fill the expected-profit, Sharpe-ratio and price views
            // respectively.
            profitView.setText(row.getLabel());
            sharpeView.setText(row.getHint());
            priceView.setText(row.getNotes());

            BitmapHolder model = row.getModel();
            // A missing model or bitmap clears the background, so a reused view does not keep an
            // earlier chart.
            Bitmap bitmap = model == null ? null : model.getBitmap();
            if (bitmap != null) {
                Drawable drawable = new BitmapDrawable(chartView.getContext().getResources(), bitmap);
                chartView.setBackgroundDrawable(drawable);
            } else {
                chartView.setBackgroundDrawable(null);
            }
        }
    }
}
