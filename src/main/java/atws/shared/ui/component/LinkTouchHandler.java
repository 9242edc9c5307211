/*
 * Makes URL spans in a TextView respond to taps. A touch listener maps the touch point to a text
 * offset and consumes down and up events that land on a link; on release it hands the first link
 * there to handleSpanClick. That method walks the context chain to an Activity, runs the optional
 * beforeLinkClick hook, then routes the URL by scheme to an in-app tool, the data usage settings
 * or ExternalLinkOpener. replaceUrlSpans swaps existing URL spans for ones drawn without
 * underline, which the same listener still handles.
 */
package atws.shared.ui.component;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import atws.shared.util.MobileTool;
import atws.shared.util.TwsLinkUtil;
import atws.shared.util.UiUtils;

public class LinkTouchHandler {
    private final TextView textView;
    /**
     * When set, each URL passed to openUrl is also stored in UiUtils.cachedSymbol.
     */
    private boolean recordLastUrl;
    private Runnable beforeLinkClick;
    /**
     * When true, beforeLinkClick replaces the link action instead of preceding it.
     */
    private boolean stopAfterBeforeClick;

    public void setBeforeLinkClick(Runnable beforeLinkClick, boolean stopAfterBeforeClick) {
        this.beforeLinkClick = beforeLinkClick;
        this.stopAfterBeforeClick = stopAfterBeforeClick;
    }

    public void setRecordLastUrl(boolean recordLastUrl) {
        this.recordLastUrl = recordLastUrl;
    }

    public LinkTouchHandler(TextView target) {
        textView = target;
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CharSequence text = textView.getText();
                if (text instanceof Spanned) {
                    Spanned buffer = (Spanned) text;
                    // Down is consumed on a link so the view receives the rest of the gesture,
                    // including the up event that opens it; other actions fall through.
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();

                        // Converts view coordinates to layout coordinates; for example, x 120 with
                        // left padding 20 and no scroll becomes 100.
                        x -= textView.getTotalPaddingLeft();
                        y -= textView.getTotalPaddingTop();

                        x += textView.getScrollX();
                        y += textView.getScrollY();

                        Layout layout = textView.getLayout();
                        int line = layout.getLineForVertical(y);
                        int off = layout.getOffsetForHorizontal(line, x);
                        // A zero-length range returns the spans covering that offset; when several
                        // overlap, only the first is used.
                        URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

                        if (link.length != 0) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                handleSpanClick(textView.getContext(), link[0]);
                            }
                            return true;
                        }
                    }
                }
                // Touches off links, and all touches on text without spans, are left to the view's
                // own handling.
                return false;
            }
        });
    }

    /**
     * If no Activity is found in the chain, the tap does nothing.
     */
    protected void handleSpanClick(Context ctx, URLSpan span) {
        if (ctx instanceof Activity) {
            handleUrl((Activity) ctx, span.getURL());
        } else if (ctx instanceof ContextWrapper) {
            // Unwraps the wrapper and looks for an Activity in its base context chain.
            handleSpanClick(((ContextWrapper) ctx).getBaseContext(), span);
        }
    }

    private void handleUrl(Activity context, String url) {
        if (beforeLinkClick != null) {
            beforeLinkClick.run();
            if (stopAfterBeforeClick) {
                return;
            }
        }
        // A tws-scheme link opens only when TwsLinkUtil maps it to a tool; otherwise a failure
        // message is shown.
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (TwsLinkUtil.isTwsScheme(scheme)) {
            MobileTool toolForUri = TwsLinkUtil.getToolForUri(uri);
            if (toolForUri == null) {
                ExternalLinkOpener.showOpenFailure(context, url);
            } else {
                openUrl(context, url);
            }
        } else if (TwsLinkUtil.isDataUsageScheme(scheme)) {
            TwsLinkUtil.openDataUsageSettings(context);
        } else {
            openUrl(context, url);
        }
    }

    private void openUrl(Activity context, String url) {
        if (recordLastUrl) {
            UiUtils.cachedSymbol = url;
        }
        ExternalLinkOpener.openLink(context, url);
    }

    /**
     * Always sets the text to a spannable copy, even when there are no URL spans; the new spans
     * get flags 0 instead of the originals' flags.
     */
    public void replaceUrlSpans() {
        SpannableString content = new SpannableString(textView.getText());
        URLSpan[] urlSpans = content.getSpans(0, content.length(), URLSpan.class);
        for (URLSpan urlSpan : urlSpans) {
            int start = content.getSpanStart(urlSpan);
            int end = content.getSpanEnd(urlSpan);

            content.removeSpan(urlSpan);
            content.setSpan(new NoUnderlineUrlSpan(urlSpan.getURL()), start, end, 0);
        }
        textView.setText(content);
    }

    /**
     * Keeps the link's default drawing, such as its color, but drops the underline.
     */
    private static class NoUnderlineUrlSpan extends URLSpan {
        public NoUnderlineUrlSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
}
