/*
 * A table-cell text view that skips redundant work: setText drops an update whose formatted text
 * equals the current text, and onMeasure reuses sizes cached by text, measure specs and frozen
 * decoration. A real text change clears the cache and passes the invalidation up to a parent that
 * is itself a MeasureCacheInvalidator. Static flags switch both shortcuts on or off for all
 * instances. Static counters record timings and skip counts while PerfStatsLogger is enabled, and
 * resetStat sets them back to zero.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import atws.shared.ui.component.MeasureCacheInvalidator;
import atws.shared.ui.component.PerfStatsLogger;
import com.connection.util.Counter;
import com.connection.util.BaseUtils;

import static com.connection.util.BaseUtils.areEqual;
import static com.connection.util.BaseUtils.emptyIfNull;

public class TableCellTextView extends FixedColumnTextView implements MeasureCacheInvalidator {

    /**
     * Public static fields, so changing a flag or counter affects every instance at once.
     */
    public static boolean     s_textOptimize     = true;
    public static boolean     s_optimizeMeasure  = true;
    public static Counter     s_setTextStat      = new Counter();
    public static Counter     s_measureStat      = new Counter();
    public static int         s_setTextSkipped   = 0;
    public static int         s_measureSkipped   = 0;
    /**
     * Stays false until text is first applied, so the first setText is never skipped, even when it
     * matches the current text.
     */
    private boolean           m_initialized      = false;
    private Map<String,Point> m_measureMap       = new HashMap<String, Point>();
    private boolean           m_forceUpdateText  = false;

    public TableCellTextView(Context context) {
        super( context );
    }

    public TableCellTextView(Context context, AttributeSet attrs) {
        super( context, attrs );
    }

    public TableCellTextView(Context context, AttributeSet attrs, int defStyle) {
        super( context, attrs, defStyle );
    }

    @Override
    public void pips(int pipsNumber) {
        // The flag only routes the next setText into the comparing branch, even when
        // s_textOptimize is off; that branch clears it after one call.
        m_forceUpdateText = true;
        super.pips(pipsNumber);
    }

    @Override public void setText(final CharSequence text, TextView.BufferType type) { {
        if ( m_countStat ) {
            m_stat.setTextCounter.start();
        }
        if (PerfStatsLogger.enabled ) {
            s_setTextStat.start();
        }
        // With optimization off and no pips call pending, the raw text goes straight to super,
        // with no privacy formatting and no cache invalidation.
        if( !s_textOptimize && !m_forceUpdateText ) {
            super.setText(text, type);
        }else{
            CharSequence oldText = getText();
            String oldTextString = oldText == null ? "" : oldText.toString();
            // Null becomes empty before privacy formatting, and the formatted result is what gets
            // compared: if the current text is "1.25" and the new text formats to "1.25", the call
            // is skipped.
            CharSequence newText = getPrivacyModeFormattedText( emptyIfNull( text ) );

            if( areEqual( newText.toString(), oldTextString ) && m_initialized ) {
                if (PerfStatsLogger.enabled ) {
                    s_setTextSkipped++;
                }
            }else{
                super.setText(newText, type);
                m_initialized = true;
                // The cached sizes were measured for the old text, so they are dropped here and
                // parents are told to drop theirs.
                invalidateMeasureCache();
            }
            // Cleared whether or not the text changed, so a pips call affects just one setText.
            m_forceUpdateText = false;
        }
        if (PerfStatsLogger.enabled ) {
            s_setTextStat.stop();
        }
        if ( m_countStat ) {
            m_stat.setTextCounter.stop();
        }
    } }

    /**
     * Caches measured sizes per text and measure specs
     * so that repeated measuring with the same input is skipped.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { {
        if( m_countStat ) {
            m_stat.measureCounter.start();
        }
        if (PerfStatsLogger.enabled ) {
            s_measureStat.start();
        }
        if( s_optimizeMeasure ) {
            // Text, width spec, height spec and decoration are joined with no separators: text
            // "12.5" with specs 300 and 0 gives "12.53000" followed by the decoration.
            String key = buildMeasureKey( widthMeasureSpec, heightMeasureSpec );
            // Without a map, the view measures normally and caches nothing.
            if( m_measureMap == null ) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }else{
                Point point = m_measureMap.get( key );
                if( point == null ) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    // Stores the size super just computed under this key, so the next measure with
                    // the same key takes the cached branch.
                    point = new Point( getMeasuredWidth(), getMeasuredHeight() );
                    m_measureMap.put( key, point );
                }else{
                    // A cache hit must still call setMeasuredDimension, because onMeasure has to
                    // set a measured size every time it runs.
                    setMeasuredDimension( point.x, point.y );
                    if (PerfStatsLogger.enabled ) {
                        s_measureSkipped++;
                    }
                }
            }
        }else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        if (PerfStatsLogger.enabled ) {
            s_measureStat.stop();
        }
        if( m_countStat ) {
            m_stat.measureCounter.stop();
        }
    } }

    private String buildMeasureKey( int widthMeasureSpec, int heightMeasureSpec) {
        String key = new StringBuilder( getText() )
                .append( widthMeasureSpec )
                .append( heightMeasureSpec )
                .append( frozenDecoration() )
                .toString();
        return key;
    }

    @Override
    public void invalidateMeasureCache() {
        if (m_measureMap != null) {
            m_measureMap.clear();
        }
        // Each parent that implements the interface repeats this step, so the invalidation climbs
        // the view tree until it reaches a parent that does not.
        if( getParent() instanceof MeasureCacheInvalidator ) {
            ((MeasureCacheInvalidator)getParent()).invalidateMeasureCache();
        }
    }

    @Override
    public int getBaseline() {
        int baseline = super.getBaseline();
        // A baseline of -1 means no text layout is ready yet, so cached sizes are cleared to force
        // a real measure next time.
        if( baseline == -1 ) {
            invalidateMeasureCache();
            if( BaseUtils.isLogEnabled() ) {
                BaseUtils.info( String.format( "TableCellTextView: baseline=%s, invalidating measure cache. Painting text '%s'", baseline, getText() ) );
            }
        }
        return baseline;
    }

    /**
     * Only the shared static counters are reset; each instance's m_stat counters keep their
     * values.
     */
    public static void resetStat() {
        TableCellTextView.s_setTextStat.reset();
        TableCellTextView.s_measureStat.reset();
        TableCellTextView.s_measureSkipped = 0;
        TableCellTextView.s_setTextSkipped = 0;
    }
}
