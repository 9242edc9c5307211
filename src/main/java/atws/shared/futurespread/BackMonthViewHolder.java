/*
 * Caches the month, day, description and down-line views of one back-month cell and turns a tap
 * anywhere on the cell into an index callback. The index is read when the tap happens. When the
 * holder has no adapter position yet, for example while an update is still waiting for layout, the
 * tap is logged and dropped, so listeners never see NO_POSITION.
 */
package atws.shared.futurespread;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.AppLog;

import atws.shared.R;

public class BackMonthViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView monthView;
    private TextView dayView;
    private TextView descView;
    private View downLine;

    private BackMonthClickListener listener;

    public TextView getMonthView() {
        return monthView;
    }

    public TextView getDayView() {
        return dayView;
    }

    public TextView getDescView() {
        return descView;
    }

    public View getDownLine() {
        return downLine;
    }

    public BackMonthViewHolder(RelativeLayout container, BackMonthClickListener listener) {
        super(container);
        monthView = (TextView) container.findViewById(R.id.monthText);
        dayView = (TextView) container.findViewById(R.id.dayText);
        descView = (TextView) container.findViewById(R.id.descText);
        downLine = container.findViewById(R.id.downLine);
        // The whole cell container takes the tap, not just its text views.
        container.setOnClickListener(this);
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition accounts for adapter changes not yet laid out, so the index matches
        // the current back-month list.
        int pos = getAdapterPosition();
        if (pos != RecyclerView.NO_POSITION) {
            listener.onBackMonthClicked(pos);
        } else {
            AppLog
                    .debug("BackMonth was clicked, however it hasn't got posotion yet. Click while UI is in state could cause this.");
        }
    }
    
    /**
     * Implemented by BackMonthColumnAdapter, which forwards to FrontMonthViewHolder; pos is the
     * index in that column's back-month list.
     */
    public interface BackMonthClickListener {
        
        void onBackMonthClicked(int pos);
    }
}
