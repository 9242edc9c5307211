/*
 * Abstract alert screen that shows a title, an HTML content text, an HTML note, an image and up to
 * two buttons. Callers pack the parameters into arguments with createFragmentBundle, and
 * onViewCreatedGuarded reads them back into fields and views; subclasses supply only the view ids.
 * Button clicks report the alert id from the arguments to an optional AlertListener. Static
 * helpers choose the image drawables, and the navigation icon is hidden on resume when requested.
 * An activation-successful alert also asks the activity for a dialog when push is enabled.
 */
package atws.activity.ibkey;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.raltara.RaltaRaDispatcher;
import atws.shared.util.UiUtils;

/**
 * Fragment with two buttons and text block with several subtexts.
 */
public abstract class IbKeyAlertFragment extends IbKeyBaseFragment {

    /**
     * Alert ids stored under ID in the arguments and handed back to AlertListener callbacks, so a
     * single listener can tell the alerts apart.
     */
    public static final int ALERT_ERROR = 1;
    public static final int ALERT_LOGIN_FAILED = 3;

    public static final int ALERT_ACTIVATION_SUCCESSFUL = 4;
    public static final int ALERT_ACTIVATION_FAILED = 5;
    public static final int ALERT_PHONE_SELECTION_FAILED = 6;
    public static final int ALERT_VERIFICATION_SUCCESSFUL = 7;
    public static final int ALERT_TRANSACTION_DENIED = 8;
    public static final int ALERT_MIGRATE_SUCCESSFUL = 9;
    public static final int ALERT_REQUEST_CHALLENGE_NO_NETWORK = 10;
    public final static int ALERT_PRE_AUTH = 11;
    public static final int ALERT_DISABLE_CARD = 12;
    public static final int ALERT_HOW_MUCH_CAN_I_SPEND = 13;
    public static final int ALERT_REQUEST_PUSH = 14;
    public static final int ALERT_RESET_IBKEY = 15;
    public static final int ALERT_GET_REQUESTS = 16;
    public static final int ALERT_GET_TRANSACTION_BY_ID = 17;
    public static final int ALERT_AUTH_DENY_REQUEST_SUCCESSFUL = 18;
    public static final int ALERT_AUTH_DENY_REQUEST_FAILED = 19;
    public static final int ALERT_SIGNUP_DIRECTDEBIT = 20;

    /**
     * Argument keys written by createFragmentBundle and read back in onViewCreatedGuarded.
     */
    private static final String ID = "id";
    private static final String TITLE = "title";
    private static final String CONTENT = "content";
    private static final String NOTE = "note";
    private static final String IMAGE_RES = "imgRes";
    private static final String IMAGE_TINT_ATTR = "imgTintAttr";
    private static final String POSITIVE_BUTTON = "positiveButton";
    private static final String NEGATIVE_BUTTON = "negativeButton";
    private static final String NO_NAV_ICON = "no_nav_icon";

    private ImageView m_image;
    private TextView m_titleTV;
    private TextView m_contentTV;
    private TextView m_noteTV;
    /**
     * Copied from the arguments in onViewCreatedGuarded; null text fields lead to the matching
     * views being hidden.
     */
    private CharSequence m_titleText;
    private String m_contentText;
    private String m_noteText;
    private int m_imageResId;
    private int m_imageTintAttr;
    private AlertListener m_listener;
    private boolean m_noNavIcon;

    /**
     * Each id must resolve in the view given to onViewCreatedGuarded, which casts and uses the
     * found views without null checks.
     */
    protected abstract int getContentTvId();

    protected abstract int getNoteTvId();

    protected abstract int getTitleTvId();

    protected abstract int getPositiveBtnId();

    protected abstract int getNegativeBtnId();

    protected abstract int getAlertIvId();

    /**
     * Receives button clicks together with the alert id, so the host decides what each button does
     * for each alert.
     */
    public interface AlertListener {
        void onPositiveButtonClick(int alertId);
        void onNegativeButtonClick(int alertId);
    }

    @Override
    protected boolean needOverflowMenu() {
        return true;
    }

    public int getAlertId() {
        // Reads the id from the arguments, giving 0 when no id was stored; the arguments
        // themselves must be set.
        return getArguments().getInt(ID);
    }

    public void setOnIbKeyAlertFragmentListener(AlertListener listener) {
        // The listener may be null or replaced at any time; clicks made while it is null are
        // ignored.
        m_listener = listener;
    }

    public static Bundle createFragmentBundle(int id, String title, String contentText, int imgRes, int positiveButtonText, int negativeButtonText) {
        // Short form with no title resource, a visible navigation icon, no note and no image tint.
        return createFragmentBundle(id, 0 , title, false, contentText, null, imgRes, 0, positiveButtonText, negativeButtonText);
    }

    public static Bundle createFragmentBundle(int id, int titleTextId, String title, boolean noNavIcon, String contentText, String note,
                                              int imgRes, int imageTintAttr, int positiveButtonText, int negativeButtonText) {
        // The base bundle carries the toolbar title resource. Title and content are stored only
        // when non-null, so a missing key reads back as null and hides that view. The note is
        // stored even when null, with the same effect.
        Bundle bundle = IbKeyBaseFragment.createBundle(titleTextId);
        bundle.putInt(ID, id);
        if (title != null) {
            bundle.putString(TITLE, title);
        }
        bundle.putBoolean(NO_NAV_ICON, noNavIcon);
        if (contentText != null) {
            bundle.putString(CONTENT, contentText);
        }
        bundle.putString(NOTE, note);
        bundle.putInt(IMAGE_RES, imgRes);
        bundle.putInt(IMAGE_TINT_ATTR, imageTintAttr);
        // A zero button text is not stored; onViewCreatedGuarded reads a missing key as 0 and
        // hides the button. For example, negativeButtonText 0 leaves only the positive button
        // visible.
        if (positiveButtonText != 0) {
            bundle.putInt(POSITIVE_BUTTON, positiveButtonText);
        }
        if (negativeButtonText != 0) {
            bundle.putInt(NEGATIVE_BUTTON, negativeButtonText);
        }
        return bundle;
    }

    public static int successImage() {
        // Success and signup images switch between light and dark drawables depending on
        // useLightImages; the other helpers return one drawable regardless of theme.
        return UiUtils.useLightImages() ? R.drawable.ibkey_success_light : R.drawable.ibkey_success_dark;
    }

    public static int deniedImage() {
        return R.drawable.ibkey_denied;
    }

    public static int errorImage() {
        return R.drawable.ibkey_error;
    }

    public static int pendingImage() {
        return R.drawable.ibkey_pending;
    }

    public static int warningImage() {
        return R.drawable.ibkey_warning;
    }

    public static int signupImage() {
        return UiUtils.useLightImages() ? R.drawable.ibkey_signup_light : R.drawable.ibkey_signup_dark;
    }

    @Override
    protected void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        m_titleTV = (TextView) view.findViewById(getTitleTvId());
        m_contentTV = (TextView) view.findViewById(getContentTvId());
        //Activates link
        m_contentTV.setMovementMethod(LinkMovementMethod.getInstance());
        m_noteTV = (TextView) view.findViewById(getNoteTvId());
        m_image = (ImageView) view.findViewById(getAlertIvId());
        // The fields must be filled before setTexts and setImage run, since both read only these
        // fields.
        m_titleText = getArguments().getString(TITLE);
        m_contentText = getArguments().getString(CONTENT);
        m_noteText = getArguments().getString(NOTE);
        m_noNavIcon = getArguments().getBoolean(NO_NAV_ICON);
        m_imageResId = getArguments().getInt(IMAGE_RES);
        m_imageTintAttr = getArguments().getInt(IMAGE_TINT_ATTR);
        setTexts();
        setImage();

        Button positiveButton = (Button) view.findViewById(getPositiveBtnId());
        final int positiveButtonText = getArguments().getInt(POSITIVE_BUTTON, 0);
        // A zero text resource hides the button completely, and no click listener is attached.
        if (positiveButtonText  == 0) {
            positiveButton.setVisibility(View.GONE);
        } else {
            positiveButton.setText(positiveButtonText);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_listener != null) {
                        m_listener.onPositiveButtonClick(getAlertId());
                    }
                }
            });
        }

        Button negativeButton = (Button) view.findViewById(getNegativeBtnId());
        final int negativeButtonText = getArguments().getInt(NEGATIVE_BUTTON, 0);
        if (negativeButtonText  == 0) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setText(negativeButtonText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_listener != null) {
                        m_listener.onNegativeButtonClick(getAlertId());
                    }
                }
            });
        }
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // The toolbar belongs to the activity, which must be a BaseActivity, so visibility is
        // reapplied on every resume to undo the setting left by a previous fragment.
        View navigationView = ((BaseActivity) getActivity()).getTwsToolbar().getNavigationView();
        UiUtils.setVisibleOrGone(navigationView, !m_noNavIcon);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Only an activation-successful alert shown while push is enabled requests the activity's
        // managed dialog; the check runs on every fragment creation, including recreation.
        if (getAlertId() == IbKeyAlertFragment.ALERT_ACTIVATION_SUCCESSFUL &&
                RaltaRaDispatcher.isPushEnabled(getActivity(), false)) {
            getActivity().showDialog(140);
        }
    }

    private void setTextHtml(TextView tv, String text) {
        // A null text hides the view. Other text, even an empty string, is shown after parsing as
        // HTML.
        if (text != null) {
            tv.setVisibility(View.VISIBLE);
            //noinspection deprecation
            tv.setText( Html.fromHtml(text) );
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    private void setTexts() {
        // Title
        if (m_titleText != null) {
            // The title is set as plain text, unlike content and note, which go through HTML
            // parsing.
            m_titleTV.setVisibility(View.VISIBLE);
            m_titleTV.setText(m_titleText);
        } else {
            m_titleTV.setVisibility(View.GONE);
        }

        setTextHtml(m_contentTV, m_contentText);
        setTextHtml(m_noteTV, m_noteText);
    }

    private void setImage() {
        final int imageTintAttr = m_imageTintAttr;
        // A zero attribute means no tint. Otherwise the theme color resolved for the image view is
        // applied as a single-color tint list before the drawable is set.
        if (imageTintAttr != 0) {
            final int color = UiUtils.getThemeColorForView(m_image, imageTintAttr);
            m_image.setImageTintList(ColorStateList.valueOf(color));
        }
        m_image.setImageResource(m_imageResId);
    }
}
