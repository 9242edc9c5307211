/*
 * Feeds the horizontal column of back months inside one front-month row. Each cell shows the
 * expiry month in upper case, the day of month and the label, plus a down line only when that back
 * month is selected. The adapter is also each cell's click listener and passes the clicked index
 * on to the outer listener, which in FuturesSpreadAdapter is the FrontMonthViewHolder that owns
 * the column.
 */
package atws.shared.futurespread;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import atws.shared.R;
import atws.shared.util.UiUtils;

public class BackMonthColumnAdapter extends RecyclerView.Adapter<BackMonthViewHolder> implements BackMonthViewHolder.BackMonthClickListener {
    
    private ArrayList<BackMonth> backMonths;
    private BackMonthViewHolder.BackMonthClickListener listener;
    /**
     * Without a locale, both formats use the default locale, so month names follow the device
     * language.
     */
    private final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
    
    public BackMonthColumnAdapter(ArrayList<BackMonth> backMonths, BackMonthViewHolder.BackMonthClickListener listener) {
        this.backMonths = backMonths;
        this.listener = listener;
    }
    
    /**
     * Only swaps the list and sends no change notification. The caller rebinds by setting the
     * adapter on the column again.
     */
    public void setBackMonths(ArrayList<BackMonth> backMonths) {
        this.backMonths = backMonths;
    }
    
    @Override
    public BackMonthViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.futures_spread_backmonth_column, parent, false);
        // The adapter passes itself as the listener, so every cell click goes through
        // onBackMonthClicked below.
        BackMonthViewHolder vh = new BackMonthViewHolder(v, this);
        return vh;
    }
    
    @Override
    public int getItemCount() {
        return backMonths.size();
    }
    
    @Override
    public void onBindViewHolder(BackMonthViewHolder holder, int position) {
        holder.getMonthView().setText(monthFormat.format(backMonths.get(position).getExpiry()).toUpperCase());
        holder.getDayView().setText(dayFormat.format(backMonths.get(position).getExpiry()));
        holder.getDescView().setText(backMonths.get(position).getLabel());
        // Visibility is set on every bind, so a recycled cell never keeps the marker of the back
        // month it showed before.
        UiUtils.setVisibleOrGone(holder.getDownLine(), backMonths.get(position).isSelected());
    }
    
    @Override
    public void onBackMonthClicked(int position) {
        listener.onBackMonthClicked(position);
    }
    
}
