/*
 * Builds the activation screen from its arguments. NO_SMS_CODE shows the code field, FIRST_USER
 * shows the PIN confirmation field, and the button text, guidelines and note come from resource
 * ids. On click it reads the fields and calls the OnActivateListener, passing null for a field the
 * flags hide. The error states for the code and the PIN are set from outside through
 * activationCodeValidity and pinValidity. Each field gets the clearing listener after the view
 * state is restored.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.util.UiUtils;

import com.ib.ibkey.Labeled;

/**
 * Activation step: the activation code from the SMS when none was typed before, and the PIN,
 * entered twice by a first user who sets it now.
 */
public class IbKeyEnableUserActivationFragment extends IbKeyBaseFragment {

    private static final String NO_SMS_CODE = "IbKeyEnableUserActivationFragment.noSmsCode";
    private static final String FIRST_USER = "IbKeyEnableUserActivationFragment.firstUser";
    private static final String ACTION_TEXT = "IbKeyEnableUserActivationFragment.actionText";
    private static final String GUIDELINES_TEXT = "IbKeyEnableUserActivationFragment.guidelinesText";
    private static final String NOTE_TEXT = "IbKeyEnableUserActivationFragment.noteText";

    /**
     * Receives the typed values when the user activates; the code and the confirmation are null
     * when the screen does not ask for them.
     */
    interface OnActivateListener {
        void onActivate(String activationCode, String pin, String pinConfirmation);
    }

    private OnActivateListener m_listener;
    private TextInputLayout m_codeHolder;
    private TextInputLayout m_pinHolder;
    private TextInputLayout m_pinConfirmHolder;

    /**
     * A zero guidelines or note text hides that text.
     */
    public static Bundle createBundle(int titleResId, boolean noSmsCode, boolean firstUser, int actionText,
                                      int guidelinesText, int noteText) {
        // Starts from the base bundle that carries the title, then adds this screen's flags and
        // text ids.
        Bundle bundle = createBundle(titleResId);
        bundle.putBoolean(NO_SMS_CODE, noSmsCode);
        bundle.putBoolean(FIRST_USER, firstUser);
        bundle.putInt(ACTION_TEXT, actionText);
        bundle.putInt(GUIDELINES_TEXT, guidelinesText);
        bundle.putInt(NOTE_TEXT, noteText);
        return bundle;
    }

    public void setOnIbKeyActivateListener(OnActivateListener listener) {
        m_listener = listener;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ibkey_enable_user_activation_fragment, container, false);
        Bundle arguments = getArguments();
        // The flags are copied into final locals, so the click listener reads the same values the
        // layout was set up with.
        final boolean askCode = arguments.getBoolean(NO_SMS_CODE);
        final boolean firstUser = arguments.getBoolean(FIRST_USER);

        m_codeHolder = (TextInputLayout) view.findViewById(R.id.activation_code_holder);
        m_pinHolder = (TextInputLayout) view.findViewById(R.id.pin_holder);
        m_pinConfirmHolder = (TextInputLayout) view.findViewById(R.id.pin_confirm_holder);
        UiUtils.setVisibleOrGone(m_codeHolder, askCode);
        UiUtils.setVisibleOrGone(m_pinConfirmHolder, firstUser);
        // Each PIN field gets its own array from createPinFilter().
        m_pinHolder.getEditText().setFilters(createPinFilter());
        m_pinConfirmHolder.getEditText().setFilters(createPinFilter());

        // A zero id hides the text view, as setOptionalText handles it.
        setOptionalText((TextView) view.findViewById(R.id.guidelinesTextView), arguments.getInt(GUIDELINES_TEXT));
        setOptionalText((TextView) view.findViewById(R.id.noteTextView), arguments.getInt(NOTE_TEXT));

        Button actionButton = (Button) view.findViewById(R.id.actionButton);
        // ACTION_TEXT must name a real string resource, because setText(int) throws
        // Resources.NotFoundException for an unknown id such as 0.
        actionButton.setText(arguments.getInt(ACTION_TEXT));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored until a listener is set and the fragment is resumed.
                if (m_listener != null && isResumed()) {
                    // Example: with noSmsCode false and firstUser true, the call is
                    // onActivate(null, pin, confirmation).
                    m_listener.onActivate(
                            askCode ? textOf(m_codeHolder) : null,
                            textOf(m_pinHolder),
                            firstUser ? textOf(m_pinConfirmHolder) : null);
                }
            }
        });
        return view;
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        // All three fields get the listener, including fields the flags hide.
        addClearingTextChangedListener(m_codeHolder);
        addClearingTextChangedListener(m_pinHolder);
        addClearingTextChangedListener(m_pinConfirmHolder);
    }

    public void activationCodeValidity(Labeled validity) {
        // Sets only the error state of the code field. Its visibility is not changed.
        setEditTextErrorState(m_codeHolder, validity);
    }

    public void pinValidity(Labeled validity) {
        setEditTextErrorState(m_pinHolder, validity);
    }

    private void setOptionalText(TextView view, int textResId) {
        // Text is set only for a non-zero id, since 0 is not a resource. The view is then shown or
        // hidden to match.
        if (textResId != 0) {
            preprocessHtmlAndSetText(view, textResId);
        }
        UiUtils.setVisibleOrGone(view, textResId != 0);
    }

    private static String textOf(TextInputLayout holder) {
        return holder.getEditText().getText().toString();
    }

    @Override
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
    }
}
