/*
 * Fragment for the IbKey challenge screen. The user enters a PIN and, in PIN_AND_CHALLENGE mode, a
 * challenge string; generating passes both to the ChallengeListener, which also receives the
 * nameplate, enable-user, change-PIN, change-device and read-only clicks. The host pushes results
 * back through setPasscode, clearPasscode, clearPin and the two validity setters. A generated
 * passcode stays visible for sixty seconds, timed on elapsedRealtime. Its text and start time go
 * into instance state, so after recreation the holder reappears only for the time that remains.
 * The mode and the optional buttons come from the argument bundle built by createBundle.
 */
package atws.activity.ibkey.challenge;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.core.AppLog;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.activityhelper.ActivityHelper;
import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

import com.ib.ibkey.Labeled;

public class IbKeyChallengeFragment extends IbKeyBaseFragment {
    private static final String PASSCODE = "passcode";
    private static final String TIMESTAMP = "timeStamp";
    private static final String CHALLENGE_MODE = "challengeMode";
    private static final String CHANGE_DEVICE = "changeDevice";
    private static final String READ_ONLY = "readOnly";

    /**
     * Sixty seconds. The negated value is also the "no passcode" timestamp: it gives a remaining
     * time of minus elapsedRealtime, which is never positive.
     */
    private static final long VISIBILITY_TIME = 60 * 1000;

    interface ChallengeListener {
        void onEnableUserClicked();

        void onChangePinClicked();

        void onChangeDeviceClicked();

        void onReadOnlyClicked();

        void onGenerate(String pin, String challenge);

        void onNamePlateClicked();
    }

    private ChallengeListener m_listener;

    private View m_responseStringHolder;
    private TextView m_passcodeTV;
    private CharSequence m_passcode;
    private TextInputLayout m_pinIL;
    private TextInputLayout m_challengeIL;
    private TextView m_addEnableUser;
    private View m_enableUserBtn;
    private View m_changePinBtn;
    private Button m_passcodeBtn;

    private CountDownTimer m_timer;
    private long m_timeStamp;
    private boolean m_firstUser;

    /**
     * Duration and step are the same, so onTick does nothing and only onFinish matters: it hides
     * the passcode holder.
     */
    private class PasscodeCountDownTimer extends CountDownTimer {
        PasscodeCountDownTimer(long duration, long step) {
            super(duration, step);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Goes through the null-checked helper because the view may already be destroyed.
            setPasscodeHolderVisibility(View.GONE);
        }
    }

    public void setOnIbKeyChallengeFragmentListener(ChallengeListener listener) {
        m_listener = listener;
    }

    /**
     * The mode is stored as its ordinal and read back by indexing ChallengeMode.values(), so
     * reordering the enum constants changes what stored bundles mean.
     */
    public static Bundle createBundle(ChallengeMode challengeMode) {
        Bundle arg = new Bundle();
        arg.putInt(CHALLENGE_MODE, challengeMode.ordinal());
        return arg;
    }

    /**
     * The change-device and read-only buttons appear only when their flags are true. The
     * single-argument overload leaves both hidden because they default to false.
     */
    public static Bundle createBundle(ChallengeMode challengeMode, boolean changeDevice, boolean readOnly) {
        Bundle arg = new Bundle();
        arg.putInt(CHALLENGE_MODE, challengeMode.ordinal());
        arg.putBoolean(CHANGE_DEVICE, changeDevice);
        arg.putBoolean(READ_ONLY, readOnly);
        return arg;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        View v = inflater.inflate(R.layout.ibkey_challenge_fragment, container, false);
        View bar = v.findViewById(R.id.namePlate);
        bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    m_listener.onNamePlateClicked();
                }
            }
        });

        m_responseStringHolder = v.findViewById(R.id.response_string_holder);
        m_passcodeTV = (TextView) m_responseStringHolder.findViewById(R.id.passcodeTextView);
        m_passcodeTV.setTextIsSelectable(true);
        initPasscodeCopyButton();

        m_pinIL = (TextInputLayout) v.findViewById(R.id.pinInputLayout);
        m_pinIL.getEditText().setFilters(createPinFilter());
        final View passHelp = v.findViewById(R.id.pinHelpTextView);
        // The PIN help text is visible only while the PIN field has focus.
        m_pinIL.getEditText().setOnFocusChangeListener(new FocusVisibilityListener(passHelp));

        m_challengeIL = (TextInputLayout) v.findViewById(R.id.challengeInputLayout);
        m_addEnableUser = (TextView) v.findViewById(R.id.addEnableUser);
        // Applies a firstUser value that may have been set before the view existed.
        firstUser(m_firstUser);

        m_passcodeBtn = (Button) v.findViewById(R.id.generatePasscodeLoginButton);
        m_passcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before generating.
                UiUtils.hideSoftKeyboardForView(v);
                doGenerate();
            }
        });

        m_enableUserBtn = v.findViewById(R.id.enableUserButton);
        m_enableUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    m_listener.onEnableUserClicked();
                }
            }
        });

        m_changePinBtn = v.findViewById(R.id.changePinButton);
        m_changePinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    m_listener.onChangePinClicked();
                }
            }
        });

        View changeDeviceBtn = v.findViewById(R.id.changeDeviceButton);
        // Arguments must be present, so the fragment has to be created with a createBundle bundle.
        if (getArguments().getBoolean(CHANGE_DEVICE, false)) {
            changeDeviceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_listener != null) {
                        m_listener.onChangeDeviceClicked();
                    }
                }
            });
        }
        else {
            changeDeviceBtn.setVisibility(View.GONE);
        }

        View roBtn = v.findViewById(R.id.readOnlyButton);
        if (getArguments().getBoolean(READ_ONLY, false)) {
            roBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_listener != null) {
                        m_listener.onReadOnlyClicked();
                    }
                }
            });
        }
        else {
            roBtn.setVisibility(View.GONE);
        }

        // Runs after every view field is looked up, because applyMode touches them.
        applyMode(getChallengeMode());

        // A new fragment has m_timeStamp 0 and no saved state, so it becomes the empty marker. A
        // recreated fragment with saved state restores passcode and timestamp from it. A passcode
        // already cleared stays cleared even when state was saved.
        if (m_timeStamp == -VISIBILITY_TIME || saved == null) { //no saved instance
            m_timeStamp = -VISIBILITY_TIME;
        }
        else {
            m_passcode = saved.getCharSequence(PASSCODE);
            m_timeStamp = saved.getLong(TIMESTAMP);
        }

        m_passcodeTV.setText(m_passcode);
        // All text is selected for copying. The cast relies on the selectable TextView holding
        // spannable text.
        Selection.selectAll((Spannable) m_passcodeTV.getText());
        // Example: a passcode set at elapsedRealtime 1 000 000 and a view rebuilt at 1 045 000
        // gives 1 000 000 + 60 000 − 1 045 000 = 15 000, so the holder shows for 15 more seconds.
        long diff = m_timeStamp + VISIBILITY_TIME - SystemClock.elapsedRealtime();
        if (diff > 0) {
            m_responseStringHolder.setVisibility(View.VISIBLE);
            startTimer(diff);
        }
        else {
            m_responseStringHolder.setVisibility(View.GONE);
        }
        return v;
    }

    private void initPasscodeCopyButton() {
        View view = m_responseStringHolder.findViewById(R.id.passcodeCopyImageView);

        // On each layout the copy icon's hit rectangle is grown on every side by
        // ibKey_touch_extension (a negative inset enlarges it) and set as the parent's touch
        // delegate, so taps near the icon count. An empty rectangle removes the delegate.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final Rect rect = new Rect();
                v.getHitRect(rect);

                final View combine = (View) v.getParent();
                if (!rect.isEmpty()) {
                    final Resources resources = v.getResources();
                    final int padding = -resources.getDimensionPixelSize(R.dimen.ibKey_touch_extension);
                    rect.inset(padding, padding);
                    combine.setTouchDelegate(new TouchDelegate(rect, v));
                }
                else {
                    combine.setTouchDelegate(null);
                }
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // Copies the displayed text, which includes the space that setPasscode inserts.
                ClipData data = ClipData.newPlainText(v.getResources().getString(R.string.RESPONSE_STRING),
                        m_passcodeTV.getText());

                ClipboardManager cb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cb.setPrimaryClip(data);

                Toast.makeText(context, R.string.IBKEY_CHALLENGE_RESPONSE_COPIED, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle save) {
        // Attached after view state restore, so the restored field text is already in place before
        // these listeners exist.
        addClearingTextChangedListener(m_pinIL);
        addClearingTextChangedListener(m_challengeIL);
    }

    private ChallengeMode getChallengeMode() {
        // An ordinal outside the enum's range throws here.
        return ChallengeMode.values()[getArguments().getInt(CHALLENGE_MODE)];
    }

    private void applyMode(ChallengeMode mode) {
        // The three PIN-only modes hide the challenge field, the response holder and the user/PIN
        // buttons, label the button Log In, and make the keyboard's send key on the PIN field
        // generate.
        if (mode == ChallengeMode.PIN ||
                mode == ChallengeMode.PIN_SEAMLESS ||
                mode == ChallengeMode.CONTACT_US_PIN) {
            m_responseStringHolder.setVisibility(View.GONE);
            m_challengeIL.setVisibility(View.GONE);
            m_addEnableUser.setVisibility(View.GONE);
            m_enableUserBtn.setVisibility(View.GONE);
            m_changePinBtn.setVisibility(View.GONE);
            m_passcodeBtn.setText(AppResources.getString(R.string.LOG_IN));

            // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to full-screen editing.
            m_pinIL.getEditText().setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);
            ActivityHelper.setEnterKeyListener(getContext(), m_pinIL.getEditText(), new Runnable() {
                @Override
                public void run() {
                    doGenerate();
                }
            });
        }
        else if (mode == ChallengeMode.PIN_AND_CHALLENGE) {
            m_responseStringHolder.setVisibility(View.GONE);
            m_challengeIL.setVisibility(View.VISIBLE);
            m_addEnableUser.setVisibility(View.VISIBLE);
            m_enableUserBtn.setVisibility(View.VISIBLE);
            m_changePinBtn.setVisibility(View.VISIBLE);
            m_passcodeBtn.setText(AppResources.getString(R.string.IBKEY_GENERATE_RESPONSE));
            ActivityHelper.setEnterKeyListener(getContext(), m_challengeIL.getEditText(), new Runnable() {
                @Override
                public void run() {
                    doGenerate();
                }
            });
        }
        else {
            // Any other mode leaves the layout's default visibilities and only logs an alert.
            AppLog.logAlert("Unexpected Challenge Mode is applied to Challenge Fragment: " + mode.name() + ". It should be impossible.");
        }
    }

    private void doGenerate() {
        if (m_listener == null) {
            return;
        }

        // Key events can arrive while the fragment is not visible; those are dropped so the
        // listener never gets stale input.
        if (isVisible()) {
            String pin = m_pinIL.getEditText().getText().toString();
            String challenge = m_challengeIL.getEditText().getText().toString();
            m_listener.onGenerate(pin, challenge);
        }
        else {
            // onGenerate may be triggered by user event (e.g. enter at keyboard) when fragment is not visible
            AppLog.debug("doGenerate triggered by user event (e.g. enter at keyboard) when fragment is not visible, so it's ignored.");
        }
    }

    private void cancelTimer() {
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
    }

    private void startTimer(long diff) {
        cancelTimer();
        // With the interval equal to the duration, a single onFinish fires after diff
        // milliseconds.
        m_timer = new PasscodeCountDownTimer(diff, diff);
        m_timer.start();
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle out) {
        // Saves both values so onCreateViewGuarded can work out the remaining visibility after
        // recreation.
        out.putCharSequence(PASSCODE, m_passcode);
        out.putLong(TIMESTAMP, m_timeStamp);
    }

    @Override
    public void onDestroyView() {
        // Cancelling the timer first keeps onFinish from firing against a torn-down view. The view
        // fields are nulled, which is why the setters below check for null.
        cancelTimer();
        m_responseStringHolder = null;
        m_pinIL = null;
        m_challengeIL = null;
        m_passcodeTV = null;
        m_addEnableUser = null;
        m_enableUserBtn = null;
        m_changePinBtn = null;
        m_passcodeBtn = null;
        super.onDestroyView();
    }

    private void setPasscodeTV() {
        if (m_passcodeTV != null) {
            m_passcodeTV.setText(m_passcode);
            Selection.selectAll((Spannable) m_passcodeTV.getText());
        }
    }

    private void setPasscodeHolderVisibility(int visibility) {
        if (m_responseStringHolder != null) {
            m_responseStringHolder.setVisibility(visibility);
        }
    }

    private void requestPasscodeHolderFocus() {
        if (m_responseStringHolder != null) {
            // clear first so the holder gains focus again
            m_responseStringHolder.clearFocus();
            m_responseStringHolder.requestFocus();
        }
    }

    public void clearPasscode() {
        cancelTimer();
        // Resets to the empty marker so a later view rebuild does not show the holder again.
        m_timeStamp = -VISIBILITY_TIME;
        m_passcode = null;
        setPasscodeTV();
        setPasscodeHolderVisibility(View.GONE);
    }

    /**
     * The passcode must be non-null, since StringBuilder rejects a null sequence. A space is
     * inserted after the fourth character, so "12345678" becomes "1234 5678"; four characters or
     * fewer stay unchanged.
     */
    public void setPasscode(CharSequence passcode) {
        m_timeStamp = SystemClock.elapsedRealtime();
        StringBuilder sb = new StringBuilder(passcode);
        if (sb.length() > 4) {
            sb.insert(4, " ");
        }
        m_passcode = sb.toString();
        setPasscodeTV();
        setPasscodeHolderVisibility(View.VISIBLE);
        requestPasscodeHolderFocus();
        // Replaces any running timer with a full sixty-second window from now.
        startTimer(VISIBILITY_TIME);
    }

    public void clearPin() {
        if (m_pinIL != null) {
            m_pinIL.getEditText().setText("");
        }
    }

    /**
     * Safe to call before the view exists: the flag is stored and applied when the view is
     * created.
     */
    public void firstUser(boolean firstUser) {
        AppLog.warn("IbKeyChallengeFragment.onResumeGuarded firstUser=" + firstUser);
        m_firstUser = firstUser;
        if (m_addEnableUser != null) {
            m_addEnableUser.setText(firstUser ? R.string.IBKEY_ENABLE_USER : R.string.ADD_USER);
        }
    }

    public void pinValidity(Labeled state) {
        setEditTextErrorState(m_pinIL, state);
    }

    public void challengeValidity(Labeled state) {
        setEditTextErrorState(m_challengeIL, state);
    }

    @Override
    protected boolean needOverflowMenu() {
        return true;
    }

    private class FocusVisibilityListener implements View.OnFocusChangeListener {

        private final View view;

        FocusVisibilityListener(View view) {
            this.view = view;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Shows the target view while the watched field has focus and hides it otherwise.
            view.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
        }
    }
}
