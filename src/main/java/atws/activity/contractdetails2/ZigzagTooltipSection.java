/*
 * Base for sections with a tooltip strip whose text comes from a contract record. A subclass
 * passes the record through setRow and calls refreshText to fill the strip. onInflated binds the
 * tooltip views and a click handler that switches the text between one line and unlimited lines.
 * The click has an effect only while the current record has a non-empty tooltip.
 */
package atws.activity.contractdetails2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.util.OptionExerciseUtils;
import app.control.ContractRecord;
import app.core.AppLog;
import app.prompt.ContractInfo;

/**
 * Extend this class to implement the section which has tooltip view.
 */
public abstract class ZigzagTooltipSection extends ContractDetailsSection {
    /**
     * Stays null until setRow is called; until then refreshText and the click handler do nothing.
     */
    private ContractRecord row;
    private View tooltipView;
    private TextView tooltipText;

    public void setRow(final ContractRecord row) {
        this.row = row;
    }

    public ZigzagTooltipSection(String id, ViewGroup parent, ContractDetailsContext detailsContext, ContractInfo contract, int contentId, String title, boolean expandable) {
        super(id, parent, detailsContext, contract, contentId, title, expandable);
    }

    @Override
    protected void onInflated() {
        bindTooltipViews();
    }

    protected void bindTooltipViews() {
        // The layout passed to the constructor must contain R.id.zigzagTooltip with a R.id.tooltip
        // text view inside it.
        tooltipView = getRootView().findViewById(R.id.zigzagTooltip);
        tooltipText = (TextView) tooltipView.findViewById(R.id.tooltip);
        tooltipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CharSequence metricTooltip = row != null ? row.getTooltip() : null;
                if (AppLog.isNotEmpty(metricTooltip)) {
                    final boolean expand = tooltipText.getMaxLines() == 1;
                    tooltipText.setMaxLines(expand ? Integer.MAX_VALUE : 1);
                }
            }
        });
    }

    protected void refreshText() {
        if (row != null) {
            final String tooltip = row.getTooltip();
            // The text is written only when applyViewState returns true for this tooltip;
            // otherwise the view keeps its earlier text.
            if (OptionExerciseUtils.applyViewState(tooltipView, tooltip)) {
                tooltipText.setText(tooltip);
            }
        }
    }
}
