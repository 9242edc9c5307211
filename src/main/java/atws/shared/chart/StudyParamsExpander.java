package atws.shared.chart;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.R;
import chart.Study;
import chart.StudyParameter;

/**
 * Fills the expanded part of a study row: an editor for each number parameter, the value of any other.
 * An edited value changes the selected study; the panel saves the selection when the row collapses.
 */
public class StudyParamsExpander {
    private final StudiesPanel m_panel;

    public StudyParamsExpander(StudiesPanel panel) {
        m_panel = panel;
    }

    public void expand(ViewGroup holder, Study study) {
        holder.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(holder.getContext());
        for (StudyParameter parameter : study.getParameters()) {
            if (parameter instanceof StudyParameter.StudyParameterDouble) {
                View row = inflater.inflate(R.layout.study_param_item, holder, false);
                new PriceEditorPanel(holder.getContext(), row, (StudyParameter.StudyParameterDouble) parameter, this);
                holder.addView(row);
            } else {
                TextView paramView = new TextView(holder.getContext());
                paramView.setText(parameter.getName() + ": " + parameter.getValue());
                holder.addView(paramView);
            }
        }
    }

    /**
     * A parameter was set: the rows show the studies' new state.
     */
    public void onParamChanged() {
        m_panel.refreshItems();
    }
}
