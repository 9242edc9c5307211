/*
 * Tells an optional listener when the on-screen keyboard is likely being requested or dismissed.
 * Lifting a finger on the field counts as a request, but only when there is no physical keyboard.
 * Losing focus, the back key, or any key release seen before the input method counts as a
 * dismissal. The listener is set through softmenuListener and may be null.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import atws.shared.util.UiUtils;

public class SoftmenuAwareEditText extends ScaledWatermarkEditText {
    /**
     * Null means no notifications are sent.
     */
    private SoftmenuListener m_softmenuListener;

    public void softmenuListener(SoftmenuListener softmenuListener) {
        m_softmenuListener = softmenuListener;
    }

    public SoftmenuAwareEditText(Context context) {
        super(context);
        init();
    }

    public SoftmenuAwareEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SoftmenuAwareEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // A view holds one touch listener and one focus listener, so a later setOnTouchListener or
        // setOnFocusChangeListener call replaces these and stops the matching notifications.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((!UiUtils.hasPhysicalKeyboard(getContext())) &&
                        m_softmenuListener != null &&
                        event.getAction() == MotionEvent.ACTION_UP) {
                    m_softmenuListener.onSoftmenuRequested();
                }
                // Returning false lets normal touch handling, such as focusing and placing the
                // cursor, go on.
                return false;
            }
        });

        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) {
                    if (m_softmenuListener != null) {
                        m_softmenuListener.onSoftmenuDismissed();
                    }
                }
            }
        });
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // A back press matches on both its down and its up event, so one press gives two dismissal
        // calls and listeners must accept repeats.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getAction() == KeyEvent.ACTION_UP) {
            if (m_softmenuListener != null) {
                m_softmenuListener.onSoftmenuDismissed();
            }
        }
        // The event still goes on to the default pre-IME handling.
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Notified when the soft input is requested or dismissed.
     */
    public interface SoftmenuListener {
        public void onSoftmenuRequested();
        public void onSoftmenuDismissed();
    }

    /**
     * Listener that ignores both events, for callers that need a non-null listener.
     */
    public static class NoOpSoftmenuListener implements SoftmenuListener {
        @Override
        public void onSoftmenuRequested() {
        }

        @Override
        public void onSoftmenuDismissed() {
        }
    }
}
