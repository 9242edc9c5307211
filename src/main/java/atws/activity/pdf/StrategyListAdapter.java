/*
 * Keeps the strategies list in step with the forecast held by PdfContractController. The adapter
 * attaches itself to the list view, rebuilds its rows on refreshRows by pairing each visible
 * forecast item with earlier row state, and keeps one row highlighted. Expanded rows go through
 * StrategyDataAdapter, which binds detail cells and reads the presenter's strategies subscription.
 */
package atws.activity.pdf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import app.core.AppLog;

import atws.app.R;
import atws.shared.activity.base.KeyedParamHolder;
import atws.shared.ui.table.BitmapHolder;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.RowExpandController;
import atws.shared.ui.table.TableAdapter;

import ar.valsarex.PayloadHolder;

import pdf.PdfColId;
import pdf.StrategyItem;
import pdf.StrategyResults;

import java.util.ArrayList;
import java.util.List;

/**
 * Strategies list table adapter.
 */
public class StrategyListAdapter extends TableAdapter<PdfStrategiesTableRow> {
    private PdfStrategiesSubscription presenter;
	private ListView listView;

	/**
	 * The activity layout must already contain pdf_strategies_list; the adapter sets itself on
	 * that list before initTable runs.
	 */
	public StrategyListAdapter(Activity activity, PdfStrategiesSubscription presenter) {
		super(activity, R.layout.pdf_strategies_row_layout, 0, new StrategyRowBinder());
        this.presenter = presenter;
        this.listView = (ListView) activity.findViewById(R.id.pdf_strategies_list);
        listView.setAdapter(this);
        initTable();
	}

    /**
     * For item i, the old row at index i is reused. Only when there is none is oldRow taken, and
     * only if its name matches the item's strategy column. Hidden items get no row, and a null
     * forecast leaves the table empty. If several new rows are highlighted, the last one wins.
     */
    public void refreshRows(PdfStrategiesTableRow oldRow) {
        List<PdfStrategiesTableRow> oldRows = getRows();

        // The size is captured before the list is cleared, so a first load (old size 0) can be
        // told apart from a refresh.
        int oldSize = oldRows.size();
        List<PdfStrategiesTableRow> tableRows = new ArrayList<PdfStrategiesTableRow>();
        StrategyResults result = PdfContractController.getInstance().getForecast();
        int highlighted = -1;
        if (result != null) {
            // combine tableRows from result and oldRows using highlighted status
            List<StrategyItem> items = result.getItems();
            for (int i = 0; i < items.size(); i++) {
                StrategyItem sItem = items.get(i);
                PdfStrategiesTableRow strategy = null;
                if (oldRows.size() > i) {
                    strategy = oldRows.get(i);
                }
                // if old tableRow id equals then get it
                if (strategy == null) {
                    if (oldRow != null && AppLog.equalsIgnoreEmpty(oldRow.getName(), sItem.getValue(PdfColId.strategy))) {
                        strategy = oldRow;
                    }
                }
                if (!sItem.isHidden()) {
                    PdfStrategiesTableRow newRow = new PdfStrategiesTableRow(sItem, strategy);
                    tableRows.add(newRow);
                    if (newRow.isHighlighted()) {
                        highlighted = tableRows.size() - 1;
                    }
                }
            }
        }
        // Rows are replaced inside the list returned by getRows, not by assigning a new list.
        oldRows.clear();
        oldRows.addAll(tableRows);
        notifyDataSetChanged();
        if (highlighted == -1) {
            // if no highlighted then we highlight first if it's exists and we have no old row
            if (tableRows.size() > 0 && oldSize == 0) {
                highlightRow(0);
            }
        } else {
            highlightRow(highlighted);
        }
    }

    @Override
    protected RowExpandController<PdfStrategiesTableRow, ?, ?> createExpander() {
        return new StrategyDataAdapter();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        updateRows();
        notifyDataSetChanged();
    }

    /**
     * Expansion controller whose per-row and per-column cells both use StrategyDetailHolder. A
     * reset reloads the outer adapter's rows.
     */
    private class StrategyDataAdapter extends RowExpandController<PdfStrategiesTableRow, String, PayloadHolder> {

        @Override
        protected CellViewHolder<PdfStrategiesTableRow, BitmapHolder, PayloadHolder> createCellForRow(View v, PdfStrategiesTableRow row) {
            return new StrategyRowBinder.StrategyDetailHolder(v);
        }

        @Override
        protected CellViewHolder createCell(View v, int column) {
            return new StrategyRowBinder.StrategyDetailHolder(v);
        }

        @Override
        protected KeyedParamHolder<String, PayloadHolder> getSubscription() {
            return presenter.getStrategiesSubscription();
        }

        @Override
        public void onReset() {
            StrategyListAdapter.this.reloadRows();
        }
    }
}
