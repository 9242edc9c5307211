/*
 * Lists seven selectable days: today, yesterday and the five days before. Each day carries a flag
 * with a single bit, and that bit's position equals the day's list position. Labels for the older
 * days are built once in the constructor from the current calendar. indexOfDayItem turns a day's
 * bit back into its position, and positionOf uses that for selection.
 */
package atws.activity.trades;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.SelectableAdapter;

import java.util.Calendar;
import java.util.Locale;

public class TradeDaysAdapter extends SelectableAdapter {
    /**
     * One slot for today plus six earlier days, seven in all.
     */
    private final DayItem[] dayItems = new DayItem[1 + 6];
    private final LayoutInflater inflater;

    public TradeDaysAdapter(Context context) {
        dayItems[0] = new DayItem(1 << 0, AppResources.getString(R.string.TODAY));
        dayItems[1] = new DayItem(1 << 1, AppResources.getString(R.string.YESTERDAY));
        Calendar c = Calendar.getInstance();
        // Starts two days back, because today and yesterday use fixed labels.
        c.add(Calendar.DAY_OF_MONTH, -2);
        for(int i = 2; i < dayItems.length; i++) {
            String dayOfWeek = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            String month = c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Bit i marks day i, so the entry at i = 4 gets 16; the label joins the short weekday
            // name, the short month name and the day number with spaces.
            dayItems[i] = new DayItem(1 << i, dayOfWeek + " " + month + " " + day);
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int positionOf(Object data) {
        // The cast means the data must be a DayItem or null.
        return indexOfDayItem((DayItem) data);
    }

    @Override
    public int getItemCount() {
        return dayItems.length;
    }

    @Override
    protected DayItem getItemAt(int position) {
        return dayItems[position];
    }

    @Override
    public void bindSelectionState(SelectableViewHolder holder, int position) {
        bindDayHolder((DayViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDayHolder((DayViewHolder) holder, position);
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDayHolder(parent, viewType);
    }
    
    public int indexOfDayItem(DayItem item) {
        // Returns the bit's position only when exactly one bit is set. For dayBit 8, trailing
        // zeros are 3 and 8 >>> 3 is 1, giving 3. For 6, 6 >>> 1 is 3, so the result is -1, the
        // same as for null or 0.
        if (item != null && item.dayBit != 0) {
            int trailingZeros = Integer.numberOfTrailingZeros(item.dayBit);
            boolean sole = (item.dayBit >>> trailingZeros) == 1;
            if (sole)
                return trailingZeros;
        }
        return -1;
    }

    public DayViewHolder createDayHolder(ViewGroup parent, int viewType) {
        TextView layout = (TextView) inflater.inflate(R.layout.trades_day_recycler_view_item, parent, false);
        return new DayViewHolder(layout, this);
    }

    public void bindDayHolder(DayViewHolder holder, int position) {
        // The base class binds the selection state first, then the label text is set.
        super.bindSelectionState(holder, position);
        DayItem item = getItemAt(position);
        holder.label.setText(item.label);
    }

    public static class DayItem {
        public final int dayBit;
        public final String label;

        public DayItem(int dayBit, String label) {
            this.dayBit = dayBit;
            this.label = label;
        }
    }

    public static class DayViewHolder extends SelectableViewHolder {
        public final TextView label;

        public DayViewHolder(TextView container, SelectableAdapter adapter) {
            super(container, adapter);
            label = container;
        }
    }
}
