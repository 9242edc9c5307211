package chart;

/**
 * Chart display settings.
 */
public class ChartSettings
{
    /**
     * Where a study is drawn: on the price chart or in a pane of its own below it.
     */
    public enum ChartPlacement
    {
        MAIN_CHART(0), SEPARATE_CHART(1);

        private final int value;

        ChartPlacement(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }
}
