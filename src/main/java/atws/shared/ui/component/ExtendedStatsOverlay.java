/*
 * Extends the stats overlay with extra counters for measure, layout and invalidate work, and a
 * counter for setting cell texts. The extra counts are appended to the drawn text. Instances come
 * only from create2, which returns null while stats are disabled. reset clears the base counters
 * together with all four extra ones.
 */
package atws.shared.ui.component;

import com.connection.util.Counter;

public class ExtendedStatsOverlay extends StatsOverlay {

    public Counter measureExtra = new Counter();
    public Counter layoutExtra = new Counter();
    public Counter invalidateExtra = new Counter();
    /** Times the setting of the cells' texts; not part of the drawn description. */
    public Counter setTextCounter = new Counter();

    private ExtendedStatsOverlay(int color) {
        super(color);
    }

    public static ExtendedStatsOverlay create2(int color) {
        return enabled ? new ExtendedStatsOverlay(color) : null;
    }

    public void reset() {
        super.reset();
        measureExtra.reset();
        layoutExtra.reset();
        invalidateExtra.reset();
        setTextCounter.reset();
    }

    public String describe() {
        // Appends " t:" with the extra layout and extra invalidate counts. The measure part of the
        // base text is already widened by describeMeasure below, for example "d:3 m:2:1 l:4 i:5
        // t:0:2".
        return super.describe() + " t:" + layoutExtra.count + ":" + invalidateExtra.count;
    }

    protected String describeMeasure() {
        return super.describeMeasure() + ":" + measureExtra.count;
    }
}
