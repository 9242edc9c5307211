/*
 * Serves the rows of types 3, 4 and 5 in FuturesSpreadAdapter, which all use the same layout. Its
 * flag tells the adapter what a tap should do: true (a collapsed row) asks it to insert the extra
 * contracts, and false (an expanded row) asks it to remove them. The adapter sets the flag on
 * every bind.
 */
package atws.shared.futurespread;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.AppLog;

import atws.shared.R;
import atws.shared.ui.component.ChevronView;

public class ExpanderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    
    private LinearLayout expanderLayout;
    private TextView expanderText;
    private ChevronView chevron;
    /**
     * Passed to the listener as isActive. True means the next tap expands.
     */
    private boolean expanded;
    private ExpanderClickListener listener;
    
    public LinearLayout getExpanderLayout() {
        return expanderLayout;
    }
    
    public TextView getExpanderText() {
        return expanderText;
    }
    
    public ChevronView getChevron() {
        return chevron;
    }
    
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
    
    public ExpanderViewHolder(RelativeLayout container, ExpanderClickListener listener) {
        super(container);
        expanderLayout = (LinearLayout) container.findViewById(R.id.moreLayout);
        expanderText = (TextView) container.findViewById(R.id.moreOptsText);
        // Defaults to the collapsed meaning until the adapter binds the row.
        expanded = true;
        chevron = (ChevronView) container.findViewById(R.id.moreImage);
        this.listener = listener;
        // Only the inner layout takes taps, so a spacer row (type 5), which hides that layout,
        // cannot be tapped.
        expanderLayout.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        int pos = getAdapterPosition();
        if (pos != RecyclerView.NO_POSITION) {
            // The flag is read at tap time, so it reflects the row type of the latest bind.
            listener.onExpanderClicked(pos, expanded);
        } else {
            AppLog.
                debug("ContractExpander was clicked, however it hasn't got posotion yet. Click while UI is in state could cause this.");
        }
    }
    
    public interface ExpanderClickListener {
        
        void onExpanderClicked(int pos, boolean isActive);
    }
    
}
