/*
 * Edits a double study parameter through a panel input with an adapter limited to the parameter's
 * min, max and step, and passes entered text to the model. A value the model rejects is logged,
 * and the exception is not passed on.
 */
package atws.shared.chart;

import android.content.Context;
import android.view.View;

import app.core.AppLog;
import atws.shared.ui.editor.DoubleEditorAdapter;
import chart.StudyParameter;

public class PriceEditorPanel extends ChartState {
    private final StudyParameter.StudyParameterDouble model;

    public PriceEditorPanel(Context context, View panel, StudyParameter.StudyParameterDouble model, StudyParamsExpander expander) {
        super(panel, model, expander);
        this.model = model;
        double step = this.model.getStep();

        DoubleEditorAdapter adapter =
                new DoubleEditorAdapter(context, this.model.getMin(), this.model.getMax(),
                        step, 2);

        getInput().setAdapter(adapter);
    }

    @Override
    protected void onValueEntered(String text) {
        try {
            // The model parses the text itself, so any exception it throws is caught and logged
            // here.
            model.setValue(text);
        } catch (Exception e) {
            AppLog.logError("unable to parse Double value '" + text + "' : " + e, e);
        }
    }
}
