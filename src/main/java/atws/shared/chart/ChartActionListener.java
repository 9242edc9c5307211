package atws.shared.chart;

/**
 * Actions taken on a chart: a period label or tab is picked, the settings gear is hit, or the
 * chart is panned back to the previous period.
 */
public interface ChartActionListener {
    void onLabelClicked(String token);

    void onGearClicked();

    void onPreviousClicked();
}
