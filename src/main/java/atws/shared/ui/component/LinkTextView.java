/*
 * A text view that hands all link behaviour to a LinkTouchHandler created for it: a callback
 * before link clicks, whether the last URL is recorded, and replacing URL spans.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class LinkTextView extends AppCompatTextView {

    /**
     * Field initializers run before any constructor body, so the handler exists in every
     * constructor.
     */
    private final LinkTouchHandler m_linkTextViewLogic = new LinkTouchHandler(this);

    public void linkClickCallback(Runnable callback, boolean checkNotNull) {
        m_linkTextViewLogic.setBeforeLinkClick(callback, checkNotNull);
    }

    public void closeWebViewAfterDownload(boolean recordLastUrl) {
        m_linkTextViewLogic.setRecordLastUrl(recordLastUrl);
    }

    public LinkTextView(Context context) {
        super(context);
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void stripUnderLines() {
        m_linkTextViewLogic.replaceUrlSpans();
    }
}
