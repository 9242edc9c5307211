/*
 * Shows the second factor's challenge text and picture and reads the user's typed response.
 * createBundle packs the type, challenge, image and change-auth flag, and onCreateViewGuarded
 * builds the view from those arguments. The challenge text, the image and the change-auth button
 * each show only when their argument is present or set. Both buttons report to the listener passed
 * to setOnSecondFactorFragmentListener. m_responseHolder is assigned when the view is created, so
 * setResponseValidity and the restore hook rely on the view already existing.
 */
package atws.activity.ibkey.enableuser;

import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.util.UiUtils;

import com.ib.ibkey.Labeled;

/**
 * Second factor step of the login: shows the challenge, or the picture, that the server sent for
 * the user's second factor and takes the user's response.
 */
public class SecondFactorFragment extends IbKeyBaseFragment {

    /**
     * Bundle keys shared by createBundle and the code that reads the arguments.
     */
    private static final String TYPE = "SecondFactorFragment.type";
    private static final String REQUEST_ID = "SecondFactorFragment.requestId";
    private static final String IMAGE = "SecondFactorFragment.image";
    private static final String CHANGE_AUTH = "SecondFactorFragment.changeAuth";

    /**
     * Receives the response to the second factor, or the wish to use another second factor.
     */
    interface SecondFactorListener {
        void onResponseSubmitted(SecondFactorType type, String response);

        void onChangeAuthClicked();
    }

    private SecondFactorListener m_listener;
    private TextInputLayout m_responseHolder;

    /**
     * @param type        - the second factor; null keeps the one of the last challenge
     * @param requestId   - the challenge to show, or null
     * @param image       - the picture to show, or null
     * @param changeAuth  - offers to choose another second factor
     */
    public static Bundle createBundle(SecondFactorType type, String requestId, Bitmap image, boolean changeAuth) {
        Bundle bundle = new Bundle();
        if (type != null) {
            // The type is stored as its enum ordinal, and getType turns it back through values().
            // When type is null the key is left out, which getType reads as null.
            bundle.putInt(TYPE, type.ordinal());
        }
        bundle.putString(REQUEST_ID, requestId);
        bundle.putParcelable(IMAGE, image);
        bundle.putBoolean(CHANGE_AUTH, changeAuth);
        return bundle;
    }

    public void setOnSecondFactorFragmentListener(SecondFactorListener listener) {
        m_listener = listener;
    }

    private SecondFactorType getType() {
        // Without the TYPE key this returns null, so onResponseSubmitted can receive a null type.
        return getArguments().containsKey(TYPE) ? SecondFactorType.values()[getArguments().getInt(TYPE)] : null;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ibkey_second_factor_fragment, container, false);
        Bundle arguments = getArguments();

        TextView challengeView = (TextView) view.findViewById(R.id.challengeTextView);
        String challenge = arguments.getString(REQUEST_ID);
        challengeView.setText(challenge);
        // The challenge view's visibility depends only on whether a challenge string was given. A
        // null challenge sets empty text and the view is hidden.
        UiUtils.setVisibleOrGone(challengeView, challenge != null);

        ImageView imageView = (ImageView) view.findViewById(R.id.challengeImageView);
        Bitmap image = arguments.getParcelable(IMAGE);
        imageView.setImageBitmap(image);
        UiUtils.setVisibleOrGone(imageView, image != null);

        m_responseHolder = (TextInputLayout) view.findViewById(R.id.response_holder);

        View changeAuthButton = view.findViewById(R.id.changeAuthButton);
        UiUtils.setVisibleOrGone(changeAuthButton, arguments.getBoolean(CHANGE_AUTH));
        changeAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click that comes before any listener has been set is dropped.
                if (m_listener != null) {
                    m_listener.onChangeAuthClicked();
                }
            }
        });

        Button actionButton = (Button) view.findViewById(R.id.actionButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isResumed check ignores clicks while the fragment is not resumed, for
                // example during a transition. The null check drops them when there is no
                // listener.
                if (m_listener != null && isResumed()) {
                    // The typed text is passed exactly as entered, without trimming.
                    m_listener.onResponseSubmitted(getType(), m_responseHolder.getEditText().getText().toString());
                }
            }
        });
        return view;
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        // This runs after onCreateViewGuarded in the fragment lifecycle, so m_responseHolder has
        // been assigned by then.
        addClearingTextChangedListener(m_responseHolder);
    }

    public void setResponseValidity(Labeled validity) {
        // This depends on the view existing; before onCreateViewGuarded, m_responseHolder is still
        // null.
        setEditTextErrorState(m_responseHolder, validity);
    }

    @Override
    protected int getSoftInputMode() {
        // The soft keyboard is asked to show when this screen gets focus, so the user can type the
        // response at once.
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
    }
}
