/*
 * Adds link handling to AdjustableTextView: each instance gets a LinkTouchHandler from the
 * overridable createLinkTextViewLogic, and stripUnderLines asks that handler to replace the URL
 * spans.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.ui.table.AdjustableTextView;

public class AdjustableLinkTextView extends AdjustableTextView {

    /**
     * Initialized after the superclass constructor returns, so it is null during that constructor.
     */
    private final LinkTouchHandler m_linkTextViewLogic = createLinkTextViewLogic();

    protected LinkTouchHandler linkTextViewLogic() {
        return m_linkTextViewLogic;
    }

    public void stripUnderLines() {
        linkTextViewLogic().replaceUrlSpans();
    }

    public AdjustableLinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AdjustableLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustableLinkTextView(Context context) {
        super(context);
    }

    protected LinkTouchHandler createLinkTextViewLogic() {
        return new LinkTouchHandler(this);
    }
}
