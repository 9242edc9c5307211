/*
 * Builds and holds an account selector strip inflated from a layout. It decides whether the strip
 * shows a chooser spinner or a plain account label, and optionally adds an upper-case login-name
 * watermark. All public factories pass through createWithWatermark, then createBy to inflate, then
 * bind to set visibility. The holder forwards refresh, pause and resume to the chooser only when
 * bind kept one. updateVisibility and hideAccountLabel later switch an existing layout between
 * label and chooser display.
 */
package atws.shared.ui.component;

import account.Account;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import atws.shared.R;
import atws.shared.util.UiUtils;
import app.control.Control;
import com.connection.util.BaseUtils;

public class AccountChoicerHolder {
    /**
     * Null when bind chose label-only mode; each forwarding method checks for that.
     */
    private final AccountChoicerView choicerView;
    private final View rootView;

    private static Control getSettings() {  return Control.getInstance(); }

    public View getRootView() {
        return rootView;
    }

    public AccountChoicerView getChoicerView() {
        return choicerView;
    }

    private AccountChoicerHolder(AccountChoicerView choicerView, View rootView) {
        this.choicerView = choicerView;
        this.rootView = rootView;
    }

    public void requestRefresh(boolean forceRefresh) {
        if (choicerView != null) {
            choicerView.sendRequest(forceRefresh);
        }
    }

    public void pause() {
        if (choicerView != null) {
            choicerView.onPause();
        }
    }

    public void resume() {
        if (choicerView != null) {
            choicerView.onResume();
        }
    }

    /**
     * The parameter is the parent group, not the field. The strip goes in at full width and
     * content height, which supplies the layout parameters that inflating without a parent leaves
     * unset.
     */
    public void addTo(ViewGroup rootView) {
        final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView.addView(getRootView(), lp);
    }


    public static AccountChoicerHolder create(Context context) {
        return create(context, true, true);
    }

    public static AccountChoicerHolder createForLayout(Context context, int layoutId, boolean showWaterMark, boolean showAccountLabel, Integer color) {
        return createWithWatermark(context, layoutId, showWaterMark, showAccountLabel, color, false);
    }

    public static AccountChoicerHolder createForLayout(Context context, int layoutId, boolean showWaterMark, boolean showAccountLabel, Integer color, boolean forceAllVisible) {
        return createWithWatermark(context, layoutId, showWaterMark, showAccountLabel, color, forceAllVisible);
    }

    public static AccountChoicerHolder create(Context context, boolean showWaterMark, boolean showAccountLabel) {
        return createWithWatermark(context, R.layout.account_selector_general, showWaterMark, showAccountLabel, null, false);
    }

    /**
     * The watermark is filled only when a login name exists and showWaterMark is true; otherwise
     * it is removed with GONE. Layouts without a watermark view skip this step.
     */
    private static AccountChoicerHolder createWithWatermark(Context context, int layoutId, boolean showWaterMark, boolean showAccountLabel, Integer color, boolean forceAllVisible) {
        final AccountChoicerHolder holder = createBy(context, layoutId, showAccountLabel, color, forceAllVisible);
        final View layout = holder.getRootView();
        final String userName = getSettings().getLoginName();
        final TextView tvWatermark = UiUtils.findTextViewById(layout, R.id.watermark_text);
        if (tvWatermark != null) {
            if (BaseUtils.isNotEmpty(userName) && showWaterMark) {
                tvWatermark.setText(userName.toUpperCase());
            } else {
                tvWatermark.setVisibility(View.GONE);
            }
        }
        return holder;
    }

    private static AccountChoicerHolder createBy(Context context, int layoutId, boolean showAccountLabel, Integer color, boolean forceAllVisible) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final ViewGroup layout = (ViewGroup) inflater.inflate(layoutId, null);
        return bind(layout, showAccountLabel, color, forceAllVisible);
    }

    /**
     * With no primary chooser set and no forcing, showAccLabel true hides the whole chooser
     * container. showAccLabel false instead shows the selected account as text, hides the spinner
     * and keeps no chooser. In every other case the label is hidden and any given color is applied
     * to the spinner.
     */
    public static AccountChoicerHolder bind(View layout, boolean showAccLabel, Integer color, boolean forceAllVisible) {
        final TextView tvAccLabel = UiUtils.findTextViewById(layout, R.id.acc_label);
        AccountChoicerView accountChooserView = (AccountChoicerView) layout.findViewById(R.id.acc_spinner);
        if (!getSettings().isPrimaryChooserSet() && !forceAllVisible) {
            if (showAccLabel) {
                layout.findViewById(R.id.account_chooser_container).setVisibility(View.GONE);
            } else {
                applyAccountText(tvAccLabel);
                accountChooserView.setVisibility(View.GONE);
                accountChooserView = null;
            }
        } else {
            if (tvAccLabel != null) {
                tvAccLabel.setVisibility(View.GONE);
            }
            if (color != null) {
                accountChooserView.mainColor(color);
            }
        }
        return new AccountChoicerHolder(accountChooserView, layout);
    }

    /**
     * A missing selected account gives an empty label; privacy mode is adjusted for the account
     * before the text is set.
     */
    private static void applyAccountText(TextView accLabel) {
        final Account acc = getSettings().getSelectedAccount();
        final String text = acc != null ? acc.getDisplayLabel() : "";
        if (accLabel instanceof PrivacyModeTextView) {
            PrivacyModeTextView.adjustPrivacyModeForAccount((PrivacyModeTextView) accLabel, acc);
        }
        accLabel.setText(text);
    }

    /**
     * Switches an existing layout to label display: the label is shown with the current account
     * text, the container is made visible and the spinner is set to GONE. Visibility is written
     * only when it differs.
     */
    public void updateVisibility() {
        TextView accLabel = UiUtils.findTextViewById(rootView, R.id.acc_label);
        if (accLabel != null) {
            if (accLabel.getVisibility() != View.VISIBLE) {
                accLabel.setVisibility(View.VISIBLE);
            }
            applyAccountText(accLabel);
            AccountChoicerView accountChooserView = getChoicerView();
            // A chooser that does not respect privacy mode resets the label to normal display
            // after applyAccountText has run.
            if (accLabel instanceof FormattedTextView && accountChooserView != null) {
                if (!accountChooserView.respectPrivacyMode()) {
                    ((FormattedTextView) accLabel).initPrivacyDisplayMode(PrivacyMode.NORMAL);
                }
            }
        }
        View view = rootView.findViewById(R.id.account_chooser_container);
        if (view != null && view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
        view = rootView.findViewById(R.id.acc_spinner);
        if (view != null && view.getVisibility() != View.GONE) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when a primary chooser is set. It walks up from the given chooser to its
     * container, shows the container and hides the label inside it; without such an ancestor
     * nothing changes.
     */
    public static void hideAccountLabel(AccountChoicerView accountChoicerView) {
        if (getSettings().isPrimaryChooserSet()) {
            View view = UiUtils.findViewUpTree(accountChoicerView, R.id.account_chooser_container);
            if (view != null && view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
            View accLabel = view != null ? view.findViewById(R.id.acc_label) : null;
            if (accLabel != null && accLabel.getVisibility() != View.GONE) {
                accLabel.setVisibility(View.GONE);
            }
        }
    }
}
