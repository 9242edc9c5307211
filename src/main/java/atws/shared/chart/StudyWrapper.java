/*
 * Wraps one studies panel row. It fills in the name, builds a hidden parameters view through
 * StudyParamsExpander and adds a hidden remove button. Clicks go back to the panel to toggle,
 * select or remove the row.
 */
package atws.shared.chart;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.shared.R;
import chart.Study;

/**
 * A row of the studies panel: the study name, its parameters shown when the row is expanded, and
 * a remove button that a long press brings up.
 */
public class StudyWrapper {
    private final View itemView;
    private final Study study;
    private final StudiesPanel panel;
    private final TextView nameView;
    private final LinearLayout paramsView;
    private final TextView removeButton;
    /**
     * This stays false for a study without parameters, even when expansion is requested.
     */
    private boolean expanded;

    public StudyWrapper(View itemView, Study study, StudiesPanel panel) {
        this.itemView = itemView;
        this.study = study;
        this.panel = panel;
        nameView = (TextView) itemView.findViewById(R.id.study_name);
        if (nameView != null) {
            nameView.setText(study.getName());
        }
        paramsView = new LinearLayout(itemView.getContext());
        paramsView.setOrientation(LinearLayout.VERTICAL);
        new StudyParamsExpander(panel).expand(paramsView, study);
        paramsView.setVisibility(View.GONE);
        removeButton = new TextView(itemView.getContext());
        removeButton.setText(R.string.REMOVE);
        removeButton.setVisibility(View.GONE);
        // The remove button and parameters are attached only when the row view can hold children;
        // otherwise they are built but never shown.
        if (itemView instanceof ViewGroup) {
            ((ViewGroup) itemView).addView(removeButton);
            ((ViewGroup) itemView).addView(paramsView);
        }
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StudyWrapper.this.panel.toggleItem(StudyWrapper.this);
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Other rows are deselected first, so only one row can be selected at a time.
                StudyWrapper.this.panel.clearSelection();
                StudyWrapper.this.panel.setSelected(StudyWrapper.this);
                removeButton.setVisibility(View.VISIBLE);
                return true;
            }
        });
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel removes the study; this row does not update itself.
                StudyWrapper.this.panel.removeStudy(StudyWrapper.this.study);
            }
        });
        updateEnabled();
    }

    public boolean hasParams() {
        return !study.getParameters().isEmpty();
    }

    public void setExpanded(boolean expanded) {
        // For example, setExpanded(true) on a study with no parameters leaves the row collapsed
        // and the parameters hidden.
        this.expanded = expanded && hasParams();
        paramsView.setVisibility(this.expanded ? View.VISIBLE : View.GONE);
    }

    public void collapse() {
        setExpanded(false);
        resetRemoveButton();
    }

    /**
     * The row and its name show the study's enabled state, and this must be called again after
     * that state changes.
     */
    public void updateEnabled() {
        itemView.setEnabled(study.isEnabled());
        if (nameView != null) {
            nameView.setEnabled(study.isEnabled());
        }
    }

    public void resetRemoveButton() {
        removeButton.setVisibility(View.GONE);
    }
}
