package atws.activity.combo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.prompt.Side;
import app.table.Row;
import atws.shared.activity.optionchain.ColorResolver;
import atws.shared.activity.optionchain.OptionChainAdapterBase;
import atws.shared.activity.optionchain.OptionChainData;
import atws.shared.activity.optionchain.DataDeliveryResult;
import atws.shared.ui.SwipeFlipper;
import atws.shared.ui.SyncEventRelativeLayout;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.UiUtils;
import com.connection.util.Counter;

/**
 * One expiry page of the option chain: the put list, the strike list and the call list side by
 * side, all showing the page's rows. The adapter is kept as the tag of its page view, so
 * fromView finds it again.
 */
public class OptionChainAdapter extends OptionChainAdapterBase {

    /** Times RowAdapter.getView while OptionChainDebugLog is enabled. */
    public static final Counter getViewTimer = new Counter();

    private final OptionChainActivityBridge m_provider;
    private final DataDeliveryResult m_page;
    private final ListView m_putList;
    private final ListView m_middleList;
    private final ListView m_callList;
    private final SwipeFlipper m_swiper;
    private final SyncEventRelativeLayout m_view;
    private final Selection m_selection = new Selection();

    private RowAdapter m_putAdapter;
    private RowAdapter m_middleAdapter;
    private RowAdapter m_callAdapter;
    private boolean m_comboMode;

    public OptionChainAdapter(OptionChainActivityBridge provider, DataDeliveryResult page, ListView putList, ListView middleList,
                              ListView callList, SwipeFlipper swiper, SyncEventRelativeLayout view) {
        m_provider = provider;
        m_page = page;
        m_putList = putList;
        m_middleList = middleList;
        m_callList = callList;
        m_swiper = swiper;
        m_view = view;
        view.setTag(this);
        page.setUi(this);
    }

    public static OptionChainAdapter fromView(SyncEventRelativeLayout view) {
        return view != null ? (OptionChainAdapter) view.getTag() : null;
    }

    public DataDeliveryResult getPage() {
        return m_page;
    }

    /**
     * Builds the three list adapters from the current option chain layout.
     */
    public void initialize() {
        reloadColumns();
    }

    /**
     * Rebuilds the lists with the columns of the option chain layout, which the column chooser
     * may have changed: the layout's columns on each side, the strike column in the middle.
     */
    public void reloadColumns() {
        ColumnLayout layout = BaseLayoutManager.optionChainLayout();
        List<TableColumn> sideColumns = new ArrayList<TableColumn>();
        for (Object column : layout.getVisibleColumns()) {
            if (column instanceof OptionChainColumn) {
                sideColumns.add((TableColumn) column);
            }
        }
        List<TableColumn> putColumns = new ArrayList<TableColumn>(sideColumns);
        // The put side mirrors the call side, so its columns run from the strike outwards.
        Collections.reverse(putColumns);
        m_putAdapter = new RowAdapter(putColumns, false);
        m_middleAdapter = new RowAdapter(Collections.<TableColumn>singletonList((TableColumn) StrikeColumn.create()), false);
        m_callAdapter = new RowAdapter(sideColumns, true);
        m_putList.setAdapter(m_putAdapter);
        m_middleList.setAdapter(m_middleAdapter);
        m_callList.setAdapter(m_callAdapter);
    }

    public void setComboMode(boolean comboMode) {
        m_comboMode = comboMode;
        refreshData();
    }

    public boolean isComboMode() {
        return m_comboMode;
    }

    /**
     * Shows the page's rows and subscribes their market data: asks for the leg details of their
     * strikes.
     */
    public void resubscribe() {
        List<String> strikes = new ArrayList<String>();
        for (OptionChainData row : rows()) {
            strikes.add(row.getStrikeLabel());
        }
        refreshData();
        if (!strikes.isEmpty()) {
            m_provider.requestLegDetails(m_page, strikes);
        }
    }

    /**
     * Drops the selected row, so no row stays expanded.
     */
    public void collapse() {
        m_selection.clear();
        refreshData();
    }

    public void onAnimationEnded() {
        refreshData();
    }

    @Override
    public void onRowsChanged() {
        m_view.post(new Runnable() {
            @Override
            public void run() {
                refreshData();
            }
        });
    }

    public void refreshData() {
        if (m_putAdapter != null) {
            m_putAdapter.notifyDataSetChanged();
            m_middleAdapter.notifyDataSetChanged();
            m_callAdapter.notifyDataSetChanged();
        }
    }

    public Selection getSelection() {
        return m_selection;
    }

    List<OptionChainData> rows() {
        List<OptionChainData> rows = m_page.getRows();
        return rows != null ? rows : Collections.<OptionChainData>emptyList();
    }

    /**
     * The adapter of a list whose cells select rows of the page.
     */
    public interface SelectionHandler {
        Selection getSelection();
    }

    /**
     * The selected row and side of the page, shared by its three lists.
     */
    public class Selection {
        private int m_position = -1;
        private boolean m_call;

        public int getPosition() {
            return m_position;
        }

        public boolean isCall() {
            return m_call;
        }

        public boolean isSelected(int position) {
            return m_position == position;
        }

        /**
         * A tap on a cell of the call (isCall) or put side of a row: the option of that side
         * becomes a leg of the combo, sold when tapped at its bid, else bought.
         */
        public void select(int position, boolean isCall, boolean bid) {
            if (position < 0 || position >= rows().size()) {
                return;
            }
            m_position = position;
            m_call = isCall;
            OptionChainData data = rows().get(position);
            m_provider.onLegClick(data.getLeg(isCall), Side.of(isCall), m_page.getExpiry(), !bid);
            refreshData();
        }

        public void setSelected(int position, boolean isCall, boolean bid) {
            select(position, isCall, bid);
        }

        public void clear() {
            m_position = -1;
        }
    }

    /**
     * Adapter of one of the three lists: a row of cells, one per column, for each row of the page.
     */
    public class RowAdapter extends BaseAdapter implements SelectionHandler {
        private final List<TableColumn> m_columns;
        private final boolean m_isCall;

        RowAdapter(List<TableColumn> columns, boolean isCall) {
            m_columns = columns;
            m_isCall = isCall;
        }

        @Override
        public Selection getSelection() {
            return m_selection;
        }

        @Override
        public int getCount() {
            return rows().size();
        }

        @Override
        public Object getItem(int position) {
            return rows().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (OptionChainDebugLog.enabled) {
                getViewTimer.start();
            }
            ViewGroup rowView = (ViewGroup) convertView;
            List<CellViewHolder> holders;
            if (rowView == null) {
                LinearLayout line = new LinearLayout(parent.getContext());
                line.setOrientation(LinearLayout.HORIZONTAL);
                rowView = line;
                holders = new ArrayList<CellViewHolder>();
                ColorResolver colorResolver = themeResolver(parent);
                for (TableColumn column : m_columns) {
                    View cell = LayoutInflater.from(parent.getContext()).inflate(column.getLayoutId(), rowView, false);
                    rowView.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, column.getWidthWeight()));
                    holders.add(column instanceof OptionChainColumn
                            ? ((OptionChainColumn) column).createHolder(cell, m_isCall, colorResolver)
                            : ((StrikeColumn) column).createRowHolder(cell, colorResolver));
                }
                rowView.setTag(holders);
            } else {
                holders = (List<CellViewHolder>) rowView.getTag();
            }
            Row row = (Row) getItem(position);
            for (CellViewHolder holder : holders) {
                holder.bind(position, row);
            }
            rowView.setActivated(m_selection.isSelected(position));
            if (OptionChainDebugLog.enabled) {
                getViewTimer.stop();
            }
            return rowView;
        }

        private ColorResolver themeResolver(final View parent) {
            return new ColorResolver() {
                @Override
                public int resolve(int colorAttr) {
                    return UiUtils.resolveThemeColor(parent.getContext(), colorAttr);
                }
            };
        }
    }
}
