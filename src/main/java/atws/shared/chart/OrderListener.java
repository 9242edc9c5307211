package atws.shared.chart;

/**
 * Listeners of the chart settings.
 */
public interface OrderListener {

    /**
     * Told each time the studies selection is saved.
     */
    interface Callback {
        void onStudiesChanged();
    }
}
