package atws.shared.chart;

import android.view.View;
import android.widget.TextView;

import atws.shared.R;
import atws.shared.ui.editor.TwsSpinnerEditor;
import chart.StudyParameter;

/**
 * Editor row of one study parameter: its name and an input; what is entered goes to the subclass,
 * which sets the parameter, and then to the expander.
 */
public abstract class ChartState {
    private final TwsSpinnerEditor m_input;

    protected ChartState(View panel, StudyParameter model, final StudyParamsExpander expander) {
        TextView name = (TextView) panel.findViewById(R.id.study_param_name);
        name.setText(model.getName());
        m_input = (TwsSpinnerEditor) panel.findViewById(R.id.study_param_input);
        m_input.setOnItemSelectedListener(new TwsSpinnerEditor.OnSelectionListener() {
            @Override
            public void onItemSelected(TwsSpinnerEditor editor, int selectedPosition) {
                onValueEntered(editor.getText().toString());
                expander.onParamChanged();
            }
        });
    }

    protected TwsSpinnerEditor getInput() {
        return m_input;
    }

    protected abstract void onValueEntered(String text);
}
