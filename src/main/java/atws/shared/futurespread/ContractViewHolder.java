/*
 * Caches the start-date, end-date and two description views of a contract row and reports a tap on
 * the row by its adapter position. A tap that comes before the holder has a position is only
 * logged, so the listener is never called with NO_POSITION.
 */
package atws.shared.futurespread;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.AppLog;

import atws.shared.R;

public class ContractViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Implemented by FuturesSpreadAdapter; pos is the index in its flat row list, where that
     * adapter casts the row to Contract.
     */
    public interface ContractClickListener {

        void onContractClicked(int pos);
    }

    private TextView leftMonthView;
    private TextView rightMonthView;
    private TextView leftDescView;
    private TextView rightDescView;

    private ContractClickListener listener;

    public TextView getLeftMonthView() {
        return leftMonthView;
    }

    public TextView getRightMonthView() {
        return rightMonthView;
    }

    public TextView getLeftDescView() {
        return leftDescView;
    }

    public TextView getRightDescView() {
        return rightDescView;
    }

    public ContractViewHolder(RelativeLayout container, ContractClickListener listener) {
        super(container);

        // The left and right views show the contract's start and end dates and its left and right
        // descriptions, as bound by FuturesSpreadAdapter.
        leftMonthView = (TextView) container.findViewById(R.id.leftMonthText);
        leftDescView = (TextView) container.findViewById(R.id.leftDescText);
        rightMonthView = (TextView) container.findViewById(R.id.rightMonthText);
        rightDescView = (TextView) container.findViewById(R.id.rightDescText);
        this.listener = listener;
        // The whole row container is clickable.
        container.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The adapter position, not the layout position, is passed, so the index matches the row
        // list even while inserts and removals are still animating.
        int pos = getAdapterPosition();
        if (pos != RecyclerView.NO_POSITION) {
            listener.onContractClicked(pos);
        } else {
            AppLog
                    .
                    debug("Contract was clicked, however it hasn't got posotion yet. Click while UI is in state could cause this.");
        }
    }

}
