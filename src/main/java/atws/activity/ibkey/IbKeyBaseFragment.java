/*
 * Common base for IB Key fragments that manages the activity title, the overflow icon, the soft
 * keyboard and a few input helpers. onCreateGuarded reads a title resource from the arguments
 * built by createBundle. onResumeGuarded then sets the activity title, shows or hides the
 * IbKeyActivity overflow icon, and applies the keyboard mode given by getSoftInputMode. Showing
 * the keyboard can wait for window focus through a listener, which is removed on the first focus
 * change or in onPause. Helpers build input filters, set and clear TextInputLayout errors, and
 * fill a "{0}" placeholder in HTML with the theme link color.
 */
package atws.activity.ibkey;

import app.core.AppLog;
import app.news.NewsUtils;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.ListTagHandler;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.UiUtils;

import com.ib.ibkey.Labeled;

/**
 * IB Key base fragment add ability to create Title.
 */
public abstract class IbKeyBaseFragment extends BaseFragment {

    private static final String TITLE = "IbKeyBaseFragment.title";
    /**
     * 0 means no title resource; it stays 0 when the arguments are missing or lack the TITLE key.
     */
    private int m_titleTextResId = 0;
    /**
     * Non-null only while a keyboard show is waiting for window focus; the listener itself or
     * onPause clears it.
     */
    private ViewTreeObserver.OnWindowFocusChangeListener m_windowFocusChangeListener;

    protected int getTitleTextResId() {
        return m_titleTextResId;
    }

    public static Bundle createBundle(int titleTextId) {
        Bundle bundle = new Bundle();
        // A zero id is not stored, and onCreateGuarded reads a missing key back as 0.
        if (titleTextId != 0) {
            bundle.putInt(TITLE, titleTextId);
        }
        return bundle;
    }

    protected void setEditTextErrorState(final TextInputLayout inputLayout, final Labeled errorCode) {
        String text = errorCode.toText();
        // A null text from the error code clears the error and also disables the error area; any
        // other text is shown as the error.
        if (text == null) {
            clearEditTextError(inputLayout);
        } else {
            inputLayout.setError(text);
        }
    }

    protected void clearEditTextError(TextInputLayout inputLayout) {
        inputLayout.setError(null);
        inputLayout.setErrorEnabled(false);
    }

    protected InputFilter[] createUsernameFilter() {
        // The username field gets the challenge filter plus a length limit from resources, the
        // password field gets the printable-ASCII filter only, and the PIN field gets that filter
        // plus its own length limit.
        final int usernameMaxLength = getResources().getInteger(R.integer.ibkey_userName_maxLength);
        return new InputFilter[] {new ChallengeInputFilter(), new InputFilter.LengthFilter(usernameMaxLength)};
    }

    protected InputFilter[] createPasswordFilter() {
        return new InputFilter[] {new PrintableAsciiUsernameFilter()};
    }

    protected InputFilter[] createPinFilter() {
        final int pinMaxLength = getResources().getInteger(R.integer.ibkey_pin_maxLength);
        return new InputFilter[] {new PrintableAsciiUsernameFilter(), new InputFilter.LengthFilter(pinMaxLength)};
    }

    private String formatColor(Context context, int colorResId){
        // Resolves the theme color for the given attribute and turns it into a hex color string
        // for use in HTML.
        return NewsUtils.toHexColor( UiUtils.resolveThemeColor(context, colorResId) );
    }

    protected void addClearingTextChangedListener(final TextInputLayout inputLayout) {
        //noinspection ConstantConditions
        inputLayout.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                clearEditTextError(inputLayout);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initLinkColorIfNeeded(context);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // Without arguments, the title resource stays 0, so no title is set from a resource later.
        if (getArguments() != null) {
            m_titleTextResId = getArguments().getInt(TITLE);
        }
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // A non-null getTitleText takes precedence over the resource id. When there is neither,
        // the activity keeps its current title.
        final CharSequence titleText = getTitleText();
        if (titleText != null) {
            getActivity().setTitle(titleText);
        } else {
            int titleTextId = getTitleTextResId();
            if (titleTextId != 0) {
                getActivity().setTitle(titleTextId);
            }
        }
        final FragmentActivity activity = getActivity();
        // Each fragment sets the overflow icon from its needOverflowMenu on resume, and onPause
        // hides it again, so the icon reflects only the fragment currently resumed.
        if (activity instanceof IbKeyActivity) {
            ((IbKeyActivity) activity).show3dot(needOverflowMenu());
        }

        final int softInputMode = getSoftInputMode();
        switch (softInputMode) {
            case WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE:
                // Without window focus the keyboard cannot be shown yet, so the show is postponed
                // to the next window focus change.
                if (getView().hasWindowFocus()) {
                    UiUtils.showSoftKeyboard(getActivity().getCurrentFocus());
                } else {
                    m_windowFocusChangeListener = new WindowFocusListener();
                    getView().getViewTreeObserver().addOnWindowFocusChangeListener(m_windowFocusChangeListener);
                }
                break;
            case WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN:
                UiUtils.hideSoftKeyboard(getActivity());
                break;
            // Any other mode is logged and then handled like the hidden mode.
            default:
                AppLog.debug("Unknown softInputMode in IB Key base Fragment: " + getSoftInputMode());
                UiUtils.hideSoftKeyboard(getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        final FragmentActivity activity = getActivity();
        if (activity instanceof IbKeyActivity) {
            ((IbKeyActivity) activity).show3dot(false);
        }

        // Removes a still-pending focus listener so that it cannot show the keyboard after the
        // fragment has paused.
        if (m_windowFocusChangeListener != null) {
            getView().getViewTreeObserver().removeOnWindowFocusChangeListener(m_windowFocusChangeListener);
            m_windowFocusChangeListener = null;
        }
    }

    protected void preprocessHtmlAndSetText(TextView tv, int textResId) {
        preprocessHtmlAndSetText(tv, AppResources.getString(textResId));
    }

    protected void preprocessHtmlAndSetText(TextView tv, String text) {
        //noinspection deprecation
        tv.setText(Html.fromHtml(
                preprocessHtml(text, tv.getContext()),
                null,
                ListTagHandler.forActivity(getActivity())
        ));
    }

    protected String preprocessHtml(String html) {
        return preprocessHtml(html, getActivity());
    }

    protected String preprocessHtml(String html, Context context) {
        // String.replace substitutes every "{0}" occurrence, so an HTML text using the placeholder
        // twice gets the link color in both places.
        return html.replace("{0}", initLinkColorIfNeeded(context));
    }

    private String initLinkColorIfNeeded(Context context) {
        return formatColor(context, getLinkColorAttr());
    }

    protected int getLinkColorAttr() {
        // Subclasses may override this to give links a different theme color attribute.
        return R.attr.colorAccent;
    }

    protected boolean needOverflowMenu() {
        return false;
    }

    protected int getSoftInputMode() {
        // By default the keyboard is hidden on resume; subclasses return SOFT_INPUT_STATE_VISIBLE
        // to have it shown.
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
    }

    protected CharSequence getTitleText() {
        return null;
    }

    private class WindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // The keyboard is shown only if the first focus change gains focus. The listener
            // removes itself after that one callback either way, so a later focus gain does not
            // show the keyboard.
            if (hasFocus) {
                UiUtils.showSoftKeyboard(getActivity().getCurrentFocus());
            }
            getView().getViewTreeObserver().removeOnWindowFocusChangeListener(this);
            m_windowFocusChangeListener = null;
        }
    }

}
