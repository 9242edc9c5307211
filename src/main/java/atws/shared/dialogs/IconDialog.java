/*
 * Alert dialog built around an inflated content view holding an HTML message with tappable links,
 * an optional icon and an optional checkbox. The Context constructors take resource ids for up to
 * three buttons, make the dialog non-cancelable and register the negative action as its cancel
 * listener. The Activity constructors always show OK, add Discard only when a discard action is
 * given, and leave the dialog cancelable. Both inflate the content before wiring the buttons
 * through protected hooks, which subclasses may override and which therefore run before any
 * subclass field is assigned.
 */
package atws.shared.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppLog;

import atws.shared.app.SafeAlertDialog;
import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

/**
 * Alert dialog with customized icon
 */
public class IconDialog extends SafeAlertDialog {

    /**
     * Read during construction, so an override must not depend on subclass fields.
     */
    protected int getLayoutId() {
        return LayoutIds.icon_dialog;
    }

    private final View contentView;

    public View getContentView() {
        return contentView;
    }

    /**
     * Same as the full constructor, but with no checkbox.
     */
    public IconDialog(final Context context, String message, Drawable icon, int positive, int negative, int neutral,
                      Runnable positiveAction, Runnable negativeAction, Runnable neutralAction) {
        this(context, message, icon, positive, negative, neutral, positiveAction, negativeAction, neutralAction, null, false);
    }

    public IconDialog(final Context context, String message, Drawable icon, int positive,
                      int negative, int neutral, Runnable positiveAction, Runnable negativeAction,
                      Runnable neutralAction, String checkBoxText, boolean checkBoxChecked) {
        super(context);
        contentView = inflateView(message, icon, checkBoxText, checkBoxChecked);
        setView(contentView);
        setCancelable(false);
        setupButtons(positive, negative, neutral, positiveAction, negativeAction, neutralAction);
        // Only a programmatic cancel can reach this listener, since the dialog is not cancelable;
        // with a null negative action no listener is set.
        if (negativeAction != null) {
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    negativeAction.run();
                }
            });
        }
    }

    protected void setupButtons(int positive, int negative, int neutral, Runnable positiveAction, Runnable negativeAction, Runnable neutralAction) {
        // The positive button is always added, labelled from the positive resource id; with a null
        // action the click just lets the alert dismiss.
        setButton(DialogInterface.BUTTON_POSITIVE, AppResources.getString(positive), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (positiveAction != null) {
                    positiveAction.run();
                }
            }
        });
        // The negative button appears only when its label resolves. A zero id, as AppLog.isZero
        // judges it, skips the lookup, and any exception from the lookup is swallowed. Either case
        // leaves text null, so no negative button is added. For example, negative 0 with a
        // non-zero neutral id gives only the positive and neutral buttons.
        String text = null;
        try {
            if (!AppLog.isZero(negative)) {
                text = AppResources.getString(negative);
            }
        } catch (Exception e) {
        }
        if (AppLog.isNotEmpty(text)) {
            setButton(DialogInterface.BUTTON_NEGATIVE, text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (negativeAction != null) {
                        negativeAction.run();
                    }
                }
            });
        }

        // The neutral button follows the same rule as the negative one.
        String neutralText = null;
        try {
            if (!AppLog.isZero(neutral)) {
                neutralText = AppResources.getString(neutral);
            }
        } catch (Exception e) {
        }
        if (AppLog.isNotEmpty(neutralText)) {
            setButton(DialogInterface.BUTTON_NEUTRAL, neutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (neutralAction != null) {
                        neutralAction.run();
                    }
                }
            });
        }
    }

    public IconDialog(Activity activity, String message, Drawable icon, Runnable action) {
        this(activity, -1, message, icon, action);
    }

    public IconDialog(Activity activity, int titleRes, String message, Drawable icon, Runnable action) {
        this(activity, titleRes, message, icon, action, null);
    }

    public IconDialog(Activity activity, int titleRes, String message, Drawable icon, Runnable actionOk,
                      Runnable actionCancel) {
        super(activity);
        contentView = inflateView(message, icon, null, false);
        setView(contentView);
        // This family is cancelable and sets no cancel listener, so a back press dismisses without
        // running actionCancel.
        setCancelable(true);
        setupActivityButtons(activity, titleRes, actionOk, actionCancel);
    }

    /**
     * Discard is added only when discardAction is non-null; its click dismisses first and then
     * runs the action.
     */
    protected void setupActivityButtons(Activity activity, int titleRes, final Runnable okAction, final Runnable discardAction) {
        setButton(DialogInterface.BUTTON_POSITIVE, AppResources.getString(StringIds.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (okAction != null) {
                    okAction.run();
                }
            }
        });

        if (discardAction != null) {
            setButton(DialogInterface.BUTTON_NEGATIVE, AppResources.getString(StringIds.DISCARD), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    if (discardAction != null) {
                        discardAction.run();
                    }
                }
            });
        }
    }

    /**
     * linkifyHtml together with LinkMovementMethod makes links in the message respond to taps. A
     * null message leaves the layout's label untouched, and the icon view is made visible only
     * when an icon is given.
     */
    private View inflateView(String message, Drawable icon, String checkBoxText, boolean checkBoxChecked) {
        final View content = getLayoutInflater().inflate(getLayoutId(), null);
        if (message != null) {
            final TextView label = UiUtils.findTextViewById(content, ViewIds.label);
            label.setText(UiUtils.linkifyHtml(message));
            label.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // Every caller here passes true for visibility, so the checkbox appears exactly when
        // checkBoxText is non-empty.
        bindCheckBox(content, checkBoxText, checkBoxChecked, true);
        if (icon != null) {
            final ImageView imageView = (ImageView) content.findViewById(ViewIds.icon);
            imageView.setImageDrawable(icon);
            imageView.setVisibility(View.VISIBLE);
        }
        return content;
    }

    /**
     * Stays null until the first bind with text inflates the stub; later binds reuse it.
     */
    private CheckBox checkBox;

    /**
     * A ViewStub can be inflated only once, so the stub is inflated only while checkBox is null,
     * and the checkbox is then found by its own id. Passing false for visibility hides an existing
     * checkbox. With empty text and no checkbox, nothing changes.
     */
    private void bindCheckBox(View content, String checkBoxText, boolean checkBoxChecked, boolean visibility) {
        if (AppLog.isNotEmpty(checkBoxText) && visibility) {
            if (checkBox == null) {
                ViewStub stub = (ViewStub) content.findViewById(ViewIds.check_box_stub);
                stub.inflate();
            }
            checkBox = (CheckBox) content.findViewById(ViewIds.dialog_check_box);
            checkBox.setText(checkBoxText);
            checkBox.setChecked(checkBoxChecked);
            checkBox.setVisibility(View.VISIBLE);
        } else if (checkBox != null && !visibility) {
            checkBox.setVisibility(View.GONE);
        }
    }

    /**
     * Empty or null text hides the extra label, and a layout without that label makes this a
     * no-op.
     */
    public void setExtraText(String extra) {
        TextView textView = (TextView) contentView.findViewById(ViewIds.extra_text_label);
        if (textView == null) {
            return;
        }
        final boolean empty = AppLog.isEmpty(extra);
        textView.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (!empty) {
            textView.setText(extra);
        }
    }

    /**
     * The new text goes through fromHtmlText only, without linkifying or a movement method. A
     * missing label is logged rather than thrown.
     */
    public void updateMessage(String message) {
        TextView messageView = UiUtils.findTextViewById(contentView, ViewIds.label);
        if (messageView != null){
            messageView.setText(UiUtils.fromHtmlText(message));
        } else {
            AppLog.logAlert(String.format("Failed update message %s since failed to find  TextView with id=%s", message, "R.id.label"));
        }
    }
}
