/*
 * Turns chart data into a fixed list of labeled choices for a list view. The constructor asks
 * createItems for the entries once; by default it wraps each data value in a Series through
 * createSeries, and subclasses may override either method. The array is kept for the adapter's
 * life, and each row is a one-line text item showing its entry's label.
 */
package atws.shared.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.core.ExpiryData;

/**
 * List adapter over chart choices built from the given data, one labeled item per entry.
 */
public abstract class ChartDataAdapterBase extends BaseAdapter {

    /**
     * An entry of the list, shown by its label.
     */
    public interface AdapterItem {
        String getLabel();
    }

    /**
     * An entry that stands for a chart series.
     */
    public interface Item extends AdapterItem {
    }

    public static class SeriesAdapter {
        public static class Series implements Item {
            private final String m_label;

            private Series(String label) {
                m_label = label;
            }

            public static Series of(String label) {
                return new Series(label);
            }

            @Override
            public String getLabel() {
                return m_label;
            }

            @Override
            public String toString() {
                return m_label;
            }
        }
    }

    private final Context m_context;
    private final AdapterItem[] m_items;

    protected ChartDataAdapterBase(ExpiryData data, Context context) {
        m_context = context;
        // createItems runs from this constructor, so an override runs before the subclass's own
        // fields are set and must not rely on them.
        m_items = createItems(data);
    }

    /**
     * By default the items are the series built by createSeries.
     */
    protected AdapterItem[] createItems(ExpiryData data) {
        return createSeries(data);
    }

    protected Item[] createSeries(ExpiryData data) {
        // One item per data entry, in the data's order; empty data gives an empty list.
        Item[] res = new Item[data.size()];
        for (int i = 0; i < data.size(); ++i) {
            res[i] = SeriesAdapter.Series.of(data.get(i));
        }
        return res;
    }

    @Override
    public int getCount() {
        return m_items.length;
    }

    @Override
    public AdapterItem getItem(int position) {
        return m_items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so it must be the TextView of the built-in one-line
        // layout, or the cast fails.
        TextView view = (TextView) (convertView != null
                ? convertView
                : LayoutInflater.from(m_context).inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(m_items[position].getLabel());
        return view;
    }
}
