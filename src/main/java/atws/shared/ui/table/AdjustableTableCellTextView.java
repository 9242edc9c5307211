/*
 * Table cell text view that skips setText when the privacy-formatted new text equals the shown
 * text. After an applied change, it asks a measure-caching parent to drop its cached sizes.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.TextView;

import app.core.AppLog;
import atws.shared.ui.component.MeasureCacheInvalidator;

public class AdjustableTableCellTextView extends AdjustableTextView {

    private boolean m_forceUpdateText = false;

    public AdjustableTableCellTextView(Context context) {
        super(context);
    }

    public AdjustableTableCellTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustableTableCellTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void pips(int pips) {
        // The base pips() re-sets the unchanged text. Without this flag the equality check below
        // would skip that call, and the new pips count would never be applied.
        m_forceUpdateText = true;
        super.pips(pips);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (m_countStat) m_stat.setTextCounter.start();
        CharSequence currentText = getText();
        // skip the update when the displayed text is unchanged, unless an update is forced
        if( !AppLog.isEqual(getPrivacyModeFormattedText(text), currentText) || m_forceUpdateText) {
            super.setText(text, type);
            // the parent caches the measurements of its children
            ViewParent vp = getParent();
            if (vp instanceof MeasureCacheInvalidator) {
                ((MeasureCacheInvalidator) vp).invalidateMeasureCache();
            }
            // The flag is cleared only after an update has been applied, so it covers exactly one
            // setText.
            m_forceUpdateText = false;
        }
        if (m_countStat) m_stat.setTextCounter.stop();
    }
}
