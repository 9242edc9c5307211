/*
 * Wires an edit row's text field and its step-down and step-up views. Typed text is committed on
 * blur, on the enter key, before the dialog opens and before every step. Holding a step view
 * repeats steps at a speed that rises over time. bindListeners must run once the Callbacks views
 * exist, and dismissDialog stops any running press timers.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import atws.shared.ui.component.EnhancedEditText;
import atws.shared.util.UiUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewHelper extends ClickDialogController {
    private final Callbacks callbacks;
    private final LongPressTouchListener downTouch = new LongPressTouchListener(false);
    private final LongPressTouchListener upTouch = new LongPressTouchListener(true);
    private final FocusHandler focusHandler = new FocusHandler();
    /**
     * One-shot switch: disableKeyboardHide skips hiding the keyboard on the next blur only,
     * because the focus handler sets it back to true.
     */
    private boolean hideKeyboardOnBlur = true;

    protected ViewHelper(Callbacks host) {
        super(host);
        this.callbacks = host;
    }

    public void bindListeners() {
        View view = callbacks.getDownView();
        if (view != null) {
            view.setOnTouchListener(downTouch);
        }
        view = callbacks.getUpView();
        if (view != null) {
            view.setOnTouchListener(upTouch);
        }

        final EditText editText = callbacks.getEditText();
        if (editText != null) {

            editText.setSelectAllOnFocus(true);
            // The enter key is routed to onEditorAction2, which commits the text.
            UiUtils.setEnterKeyAction(editText, focusHandler, editText.getId(), callbacks.getActionView());
            editText.setOnFocusChangeListener(focusHandler);
        }
    }

    @Override
    protected void onButtonClick(int buttonId) {
    }

    @Override
    protected void openDialog(Activity act, View anchor) {
        EditText textView = callbacks.getEditText();
        if (textView != null) {
            // The typed text is committed first so the dialog starts from it; the dialog is built
            // only once and reused while getDialog returns it.
            focusHandler.commit(textView);
        }

        if (getDialog() == null) {
            createDialog(act, anchor);
        }
    }

    protected void createDialog(Activity act, View anchor) {
    }

    protected void step(boolean increase) {
        EditText textView = callbacks.getEditText();
        // The text is committed before stepping so the step starts from what was typed.
        focusHandler.commit(textView);
        callbacks.stepValue(increase);
    }

    @Override
    public void dismissDialog() {
        super.dismissDialog();
        downTouch.reset();
        upTouch.reset();
    }

    protected void disableKeyboardHide() {
        hideKeyboardOnBlur = false;
    }

    public interface Callbacks extends ClickDialogHost {
        View getDownView();

        View getUpView();

        EditText getEditText();

        View getActionView();

        void stepValue(boolean increase);

        void commitText(String now);

        void onFocusLost();

        String getCurrentText();

        void applyText(String now);
    }

    private class FocusHandler implements View.OnFocusChangeListener, UiUtils.EditorActionHandler {
        private final Handler handler = new Handler();

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            EditText textView = (EditText) v;
            boolean clearFocus = !hasFocus;
            if (clearFocus) {
                if (hideKeyboardOnBlur) {
                    // Posted so the check runs after focus has moved, when getCurrentFocus already
                    // shows the new owner.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!checkFocus()) {
                                UiUtils.hideSoftInput(context(), textView.getWindowToken());
                            }
                        }

                        // true when the keyboard must stay: no activity, or focus moved to another enhanced edit text
                        private boolean checkFocus() {
                            Activity activity = callbacks.getActivity();
                            if (activity != null) {
                                View focus = activity.getCurrentFocus();
                                return focus instanceof EnhancedEditText;
                            } else {
                                return true;
                            }
                        }

                        private Context context() {
                            return callbacks.getSelectedView().getContext();
                        }
                    });
                }
                // The flag is reset before commit, so a single disableKeyboardHide call lasts for
                // one blur.
                hideKeyboardOnBlur = true;
                commit(textView);
                callbacks.onFocusLost();
            } else {
                // On focus the current text is re-applied and then fully selected, so typing
                // replaces it.
                callbacks.applyText(callbacks.getCurrentText());
                textView.selectAll();
            }
        }

        @Override
        public void onEditorAction2(EditText et) {
            commit(et);
        }

        private void commit(EditText et) {
            Editable text = et.getText();
            String nowText = text.toString();
            callbacks.commitText(nowText);
        }
    }

    private class LongPressTouchListener implements View.OnTouchListener {
        private final boolean up;
        /**
         * Counts repeats since the press began and drives the speed-up in scheduleRepeat;
         * cancelTimer resets it.
         */
        private final AtomicInteger repeatCount = new AtomicInteger();
        private final Handler handler = new Handler();
        private final Object lock = new Object();
        private Timer timer;
        private boolean repeating;

        LongPressTouchListener(boolean up) {
            this.up = up;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (view.getVisibility() != View.VISIBLE) {
                return false;
            }
            int action = event.getAction();
            // A press starts a 300 ms timer. If the view is released or cancelled first, the timer
            // is cancelled and repeating never begins.
            if (action == MotionEvent.ACTION_DOWN) {
                synchronized (lock) {
                    cancelTimer();
                    timer = new Timer("Long Press-" + (up ? "UP" : "DOWN") + "-Spinner");
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            scheduleRepeat(false);
                        }
                    }, 300);
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                synchronized (lock) {
                    // A live timer means the press was not yet cancelled; a release before
                    // repeating began steps once, while a cancel event never steps.
                    boolean stop = timer != null;
                    if (stop) {
                        boolean repeated = repeating;
                        cancelTimer();
                        if (action == MotionEvent.ACTION_UP && !repeated) {
                            fireStep();
                        }
                    }
                }
            }
            // Returns false so the view still handles the event itself, for example its pressed
            // state.
            return false;
        }

        private void cancelTimer() {
            if (timer != null) {
                timer.cancel();
                timer = null;
                repeating = false;
                repeatCount.set(0);
            }
        }

        /**
         * Timer tasks run on the timer's own thread, so the step is posted to the handler's
         * thread.
         */
        public void fireStep() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    step(up);
                }
            });
        }

        private void reset() {
            synchronized (lock) {
                cancelTimer();
            }
        }

        /**
         * Stops when the timer was cancelled in the meantime. The first repeat fires at once
         * (force false, delay 0); later delays are 500 − 50n ms: n=1 gives 450, n=9 gives 50, and
         * from n=10 on the delay stays at 50.
         */
        private void scheduleRepeat(boolean force) {
            synchronized (lock) {
                boolean rep = timer != null;
                if (!rep) {
                    return;
                }
                repeating = true;

                int delay = 0;
                if (force) {
                    delay = 500 - repeatCount.incrementAndGet() * 50;
                    if (delay <= 0) {
                        delay = 50;
                    }
                }
                // Each task fires one step and schedules the next on the same timer; cancelTimer
                // nulls the timer, which ends the chain at the next check.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        fireStep();
                        scheduleRepeat(true);
                    }
                }, delay);
            }
        }
    }
}
