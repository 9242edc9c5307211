/*
 * Binds one front-month row. The row shows month, day and year texts and holds a horizontal
 * RecyclerView with that month's back months. The holder listens to its own column: a back-month
 * tap scrolls the column to that cell and reports both the front-month row and the back-month
 * index. Each time the column's scrolling stops, the layout manager's state is reported so the
 * adapter can store it on the FrontMonth. Both reports use this holder's layout position as the
 * front-month index.
 */
package atws.shared.futurespread;

import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import atws.shared.R;
import atws.shared.util.UiUtils;

public class FrontMonthViewHolder extends RecyclerView.ViewHolder implements BackMonthViewHolder.BackMonthClickListener {

    private View rowContainer;

    private TextView monthView;
    private TextView dayView;
    private TextView yearView;
    private RecyclerView backMonthList;

    private LinearLayoutManager layoutManager;

    /**
     * Implemented by FuturesSpreadAdapter, which uses the row position as an index into its flat
     * row list.
     */
    public interface FrontMonthListener {

        public void onBackMonthSelected(int frontMonthPosition, int backMonthPosition);

        public void onColumnStateSaved(int columnPosition, Parcelable state);
    }

    /**
     * Both colors are resolved once per holder from theme attributes on the row view.
     */
    private int evenRowColor;
    private int oddRowColor;

    private FrontMonthListener listener;

    public TextView getMonthView() {
        return monthView;
    }

    public TextView getDayView() {
        return dayView;
    }

    public TextView getYearView() {
        return yearView;
    }

    public RecyclerView getBackMonthList() {
        return backMonthList;
    }
    
    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }
    
    /**
     * Highlighted rows get the odd-row background and the rest get the even one, which gives the
     * list its stripes.
     */
    public void setHighlighted(boolean isHighlighted) {
        rowContainer.setBackgroundColor(isHighlighted ? oddRowColor : evenRowColor);
    }

    public FrontMonthViewHolder(RelativeLayout container, Context context, FrontMonthListener listener) {
        super(container);

        evenRowColor = UiUtils.getThemeColorForView(container, R.attr.future_spread_even_row_bg);
        oddRowColor = UiUtils.getThemeColorForView(container, R.attr.future_spread_odd_row_bg);

        rowContainer = container.findViewById(R.id.spread_row_container);

        monthView = (TextView) container.findViewById(R.id.monthText);
        dayView = (TextView) container.findViewById(R.id.dayText);
        yearView = (TextView) container.findViewById(R.id.yearText);

        backMonthList = (RecyclerView) container.findViewById(R.id.my_recycler_view);
        // Fixed size lets the column skip re-measuring itself when its back-month adapter changes.
        backMonthList.setHasFixedSize(true);

        backMonthList.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        // One layout manager per holder. Its state is what gets saved and restored per front
        // month.
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        backMonthList.setLayoutManager(layoutManager);

        backMonthList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Saving only on IDLE stores one state per scroll gesture, not one per frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Parcelable state = layoutManager.onSaveInstanceState();
                    saveColumnState(state);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        this.listener = listener;

    }

    @Override
    public void onBackMonthClicked(int position) {
        // Scrolls the tapped cell into view before reporting the selection.
        backMonthList.smoothScrollToPosition(position);
        // getLayoutPosition gives the front month's row index; position is the back month's index
        // in its column.
        listener.onBackMonthSelected(getLayoutPosition(), position);
    }

    /**
     * Also reachable from outside; the state is stored under this row's layout position.
     */
    public void saveColumnState(Parcelable state) {
        listener.onColumnStateSaved(getLayoutPosition(), state);
    }

}
