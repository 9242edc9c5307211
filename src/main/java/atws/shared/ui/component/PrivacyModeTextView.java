/*
 * Masks this view's text and forces its text color and typeface style while the hosting context
 * reports privacy mode on. The mask comes from XML attributes or a later initPrivacyDisplayMode
 * call, and it is applied only when the context implements PrivacyModeAware. In that case a
 * local-broadcast receiver is created, registered while the view is attached, and re-applies the
 * state on each PRIVACY_MODE_ACTION broadcast. Text has to pass through
 * getPrivacyModeFormattedText so the unmasked original is kept for re-masking or restoring on
 * later toggles. The static adjust methods switch between NORMAL and the XML mode depending on the
 * account.
 */
package atws.shared.ui.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import account.Account;
import app.control.AllowedFeatures;
import app.core.AppLog;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

/**
 * This view honors official privacy mode too, i.e. it hides data from unauthorized access (shoulder-surfing).
 */
public class PrivacyModeTextView extends AppCompatTextView {

    /**
     * Display mode to honor Official privacy mode on all PrivacyModeTextViews.
     *
     * @see PrivacyModeAware
     */
    private PrivacyMode m_privacyDisplayMode;

    /**
     * Color shown when privacy is off, or at all times when the keep flag is set; m_privacyColor
     * is the theme primary text color, which is forced while privacy is active.
     */
    private int m_origColor;
    private int m_privacyColor;

    /**
     * When true, privacy mode never replaces the text color; it is read from the
     * keep_orig_text_color attribute and defaults to false.
     */
    private boolean m_keepOriginalTextColor;

    /**
     * Last unmasked text seen by getPrivacyModeFormattedText; while it is null, toggling privacy
     * leaves the displayed text as it is.
     */
    private CharSequence m_origText;

    /**
     * Last non-NORMAL style requested, which is restored when privacy ends.
     */
    private int m_origStyle;
    /**
     * Mode used for masking while the context reports privacy on; null turns masking off.
     */
    private PrivacyMode m_defDisplayMode;

    /**
     * Mode parsed from the XML attributes; adjustPrivacyModeImpl returns to it for accounts that
     * are not all-or-group.
     */
    private PrivacyMode m_initialDisplayMode;
    public PrivacyMode privacyDisplayMode() {
        return m_privacyDisplayMode;
    }

    /**
     * True only when a mode is set and it is not NORMAL, so views in NORMAL mode keep their color
     * and style.
     */
    public boolean isPrivacyModeActive() {
        return (m_privacyDisplayMode != null && m_privacyDisplayMode != PrivacyMode.NORMAL);
    }

    public PrivacyMode initialPrivacyMode() {
        return m_initialDisplayMode;
    }

    /**
     * Without attributes no mode is read and no receiver is created, so the view stays unmasked
     * until initPrivacyDisplayMode(PrivacyMode) is called.
     */
    public PrivacyModeTextView(Context context) {
        super(context);
        m_privacyDisplayMode = null;
    }

    /**
     * Build this layout from xml.
     */
    public PrivacyModeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPrivacyDisplayMode(context, attrs);
    }

    public PrivacyModeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPrivacyDisplayMode(context, attrs);
    }

    private LocalBroadcastManager m_broadcastManager;
    private PrivacyModeReceiver m_broadcastReceiver;

    /**
     * Creates the receiver only once; if the view is already attached it registers now, otherwise
     * onAttachedToWindow does it.
     */
    private void initBroadcast(Context context) {
        if (m_broadcastReceiver == null) {
            m_broadcastManager = LocalBroadcastManager.getInstance(context);
            m_broadcastReceiver = new PrivacyModeReceiver();
            if (isAttachedToWindow()) {
                registerReceiver(m_broadcastReceiver);
            }
        }
    }

    private void initPrivacyDisplayMode(Context context, AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, AppResources.FormattedTextAttrs.PrivacyModeTextView, 0, 0);
        boolean keepOriginalTextColor = ta.getBoolean(AppResources.FormattedTextAttrs.PrivacyModeTextView_keep_orig_text_color, false);
        m_keepOriginalTextColor = keepOriginalTextColor;

        m_privacyColor = UiUtils.resolveThemeColor(getContext(), AppResources.ColorIds.primary_text);
        // With the keep flag, the color already set from XML becomes the original. Otherwise the
        // original is also the theme primary text color, so masking changes no color until
        // setTextColor supplies another one.
        m_origColor = m_keepOriginalTextColor ? getTextColors().getDefaultColor() : UiUtils.resolveThemeColor(getContext(), AppResources.ColorIds.primary_text);
        // A null typeface counts as the default typeface's style.
        m_origStyle = (getTypeface() == null ? Typeface.DEFAULT : getTypeface()).getStyle();
        m_initialDisplayMode = PrivacyMode.fromAttributes(this, attrs);
        initPrivacyDisplayMode(m_initialDisplayMode);
    }

    public void initPrivacyDisplayMode(PrivacyMode privacyDisplayMode) {
        // When the privacy-mode feature flag is off, the mode, receiver and display are all left
        // untouched.
        if (!AllowedFeatures.privacyModeFlag.isEnabled(true)) {
            return;
        }

        m_defDisplayMode = privacyDisplayMode;
        // Only PrivacyModeAware contexts can report the privacy state, so other contexts just
        // store the mode; a null mode is stored but not applied here.
        if (getContext() instanceof PrivacyModeAware && privacyDisplayMode != null) {
            initBroadcast(getContext());
            setPrivacyText();
        }
    }


    public CharSequence getPrivacyModeFormattedText(CharSequence s) {
        // Null or empty text becomes "".
        if (AppLog.isEmpty(s)) {
            return "";
        } else {
            // do not double mask
            int maskedChanges = 0;
            // More than two '*' characters means the text is treated as already masked and is
            // returned unchanged, without replacing m_origText. For example, "***12" stops at the
            // third '*', while "1*2*3" has two and is still stored and transformed.
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == '*') {
                    maskedChanges++;
                    if (maskedChanges > 2) {
                        return s;
                    }
                }
            }

            m_origText = s;
            PrivacyMode privacyDisplayMode = privacyDisplayMode();
            // A null mode means privacy is off, so the original text is returned.
            if (privacyDisplayMode != null) {
                s = privacyDisplayMode.transform(s);
            }
        }
        return s;
    }

    /**
     * Override default method to save the "original" text color and apply the colors
     * according to privacy mode state.
     */
    @Override
    public void setTextColor(int color) {
        // Any color other than the privacy color is remembered as the original, which lets
        // setPrivacyText re-run this with m_origColor to switch between the two. For example,
        // setTextColor(red) during privacy stores red but shows the primary text color, and red
        // returns when privacy ends.
        if (color != m_privacyColor) {
            m_origColor = color;
        }
        color = (isPrivacyModeActive() && !m_keepOriginalTextColor) ? m_privacyColor : m_origColor;
        super.setTextColor(color);
    }

    /**
     * Override default method to save the "original" text style and apply the style
     * according to privacy mode state.
     */
    @Override
    public void setTypeface(Typeface tf, int style) {
        // NORMAL is never recorded, because privacy forces NORMAL through this same method. A bold
        // request during privacy shows normal text, and bold comes back when setPrivacyText runs
        // after privacy ends.
        if (style != Typeface.NORMAL) {
            m_origStyle = style;
        }
        style = isPrivacyModeActive() ? Typeface.NORMAL : m_origStyle;

        super.setTypeface(tf, style);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only views that got a receiver in initBroadcast listen; registering also re-applies any
        // privacy change that happened while the view was detached.
        if (m_broadcastReceiver != null) {
            registerReceiver(m_broadcastReceiver);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering on detach keeps the local broadcast manager from holding on to a detached
        // view.
        if (m_broadcastReceiver != null) {
            unRegisterReceiver(m_broadcastReceiver);
        }
    }

    public final static String PRIVACY_MODE_ACTION = "atws.PRIVACY_MODE_ACTION";

    /**
     * Call after changing the privacy setting; every attached view with a registered receiver in
     * this process then re-reads the state through setPrivacyText.
     */
    public static void sendBroadcast(Context context) {
        Intent intent = new Intent(PRIVACY_MODE_ACTION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void registerReceiver(BroadcastReceiver broadcastReceiver) {
        // Action with which the broadcast is sent
        IntentFilter intentFilter = new IntentFilter(PRIVACY_MODE_ACTION);
        m_broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
        // apply the current privacy state right away
        setPrivacyText();
    }

    private void unRegisterReceiver(BroadcastReceiver broadcastReceiver) {
        m_broadcastManager.unregisterReceiver(broadcastReceiver);
    }

    private void setPrivacyText() {
        Context context = getContext();
        if (context instanceof PrivacyModeAware) {
            // The context decides whether privacy is on, and the view's stored default mode
            // decides how to mask.
            m_privacyDisplayMode = ((PrivacyModeAware) context).privacyMode() ? m_defDisplayMode : null;
            // Re-running the overridden setters with the stored originals lets them pick either
            // the privacy values or the original ones.
            setTextColor(m_origColor);
            setTypeface(getTypeface(), m_origStyle); // update is transparent if the m_origStyle is equal to the read one
            // Re-masks or restores the text from the remembered original.
            if (m_origText != null) {
                setText(getPrivacyModeFormattedText(m_origText));
            }
        }
    }

    private class PrivacyModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setPrivacyText();
        }
    }

    public static void adjustPrivacyModeForAccount(PrivacyModeTextView textView, Account account) {
        // A null account counts as not all-or-group.
        adjustPrivacyModeImpl(textView, textView.privacyDisplayMode(), account != null && account.isAllOrGroup());
    }

    private static void adjustPrivacyModeImpl(PrivacyModeTextView textView, PrivacyMode privacyDisplayMode, boolean isAllOrGroup) {
        // All-or-group accounts are shown unmasked (NORMAL), and other accounts go back to the XML
        // mode; each branch re-initializes only when the current mode differs.
        if (isAllOrGroup) {
            if (privacyDisplayMode != PrivacyMode.NORMAL) {
                textView.initPrivacyDisplayMode(PrivacyMode.NORMAL);
            }
        } else {
            if (privacyDisplayMode != textView.initialPrivacyMode()) {
                textView.initPrivacyDisplayMode(textView.initialPrivacyMode());
            }
        }
    }

    public static void adjustPrivacyModeForAccount(PrivacyModeTextView textView, String accountId) {
        // Same as the Account variant, but Account.isAllAccountCode on the id decides the
        // all-or-group case.
        adjustPrivacyModeImpl(textView, textView.privacyDisplayMode(), Account.isAllAccountCode(accountId));
    }
}
