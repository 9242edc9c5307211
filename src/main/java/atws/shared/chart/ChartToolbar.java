package atws.shared.chart;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Stands over the chart area when the chart can't be painted: it shows the error text and the
 * periods that can be picked instead; picking one goes to the action listener.
 */
public class ChartToolbar extends LinearLayout {
    private final TextView m_errorView;
    private final LinearLayout m_periods;
    private ChartActionListener m_actionListener;
    private int m_textColor;

    public ChartToolbar(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        m_errorView = new TextView(context);
        m_errorView.setGravity(Gravity.CENTER);
        addView(m_errorView);
        m_periods = new LinearLayout(context);
        m_periods.setOrientation(HORIZONTAL);
        m_periods.setGravity(Gravity.CENTER);
        addView(m_periods);
        setVisibility(GONE);
    }

    public void setChartStyle(ChartStyle chartStyle) {
        m_textColor = chartStyle.getLabelText();
        m_errorView.setTextColor(m_textColor);
        setBackgroundColor(chartStyle.getBackground());
    }

    public void setActionListener(ChartActionListener actionListener) {
        m_actionListener = actionListener;
    }

    /**
     * Shows the error over the chart area of the given size, with one button for each period that
     * can be shown; the label is the period to fall back to, shown first.
     */
    public void showError(String errorMessage, int chartWidth, int chartHeight, List<String> periods, String label) {
        setLayoutParams(new LinearLayout.LayoutParams(chartWidth, chartHeight));
        m_errorView.setText(errorMessage);
        m_periods.removeAllViews();
        if (label != null) {
            addPeriod(label);
        }
        if (periods != null) {
            for (String period : periods) {
                if (!period.equals(label)) {
                    addPeriod(period);
                }
            }
        }
        setVisibility(VISIBLE);
    }

    private void addPeriod(final String period) {
        TextView view = new TextView(getContext());
        view.setText(period);
        view.setTextColor(m_textColor);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(GONE);
                if (m_actionListener != null) {
                    m_actionListener.onLabelClicked(period);
                }
            }
        });
        m_periods.addView(view);
    }
}
