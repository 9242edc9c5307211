/*
 * Alert-style dialog whose buttons all go through wrapDismissAction. On any click it first records
 * suppression if the check box is ticked, then runs the caller's action, then removes the dialog
 * from the activity. The suppression key defaults to the decimal dialog id. markSuppressed always
 * writes the key to the shared tagged data and, for keys listed in DialogRegistry, also to the
 * user persistent store. The constructor inflates the layout that getLayoutId names, and the
 * dialog starts non-cancelable with its window resized to wrap its content when shown.
 */
package atws.shared.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import app.core.AppLog;

import atws.shared.localization.AppResources;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.PersistentStore;
import atws.shared.ui.component.LinkTextView;
import atws.shared.util.UiUtils;

import app.control.StringRegistry;

public class SuppressibleDialog2 extends ActivityDialog {
    private final TextView messageView;
    private final CheckBox checkBox;
    private View contentView;
    /**
     * Returned by getAction; this class stores the action but never runs it.
     */
    private Runnable dismissAction;
    private final TextView extraTextView;
    private final LinkTextView linkView;

    protected int getLayoutId() {
        return AppResources.LayoutIds.suppressible_dlg;
    }

    protected Activity getActivity() {
        return activity;
    }

    @Override
    public View getDialogView() {
        return contentView;
    }

    public View getContentView() {
        return contentView;
    }

    /** Shows the dialog unless it is suppressed; a suppressed dialog runs its dismiss action. */
    public void showDialog() {
        show();
    }

    public void display() {
        show();
    }

    protected CheckBox getCheckBox() {
        return checkBox;
    }

    public TextView getMessageView() {
        return messageView;
    }

    public SuppressibleDialog2(Activity activity, int dialogId) {
        // Defaults to a visible, unchecked box with no title.
        this(activity, dialogId, true, false);
    }

    public SuppressibleDialog2(Activity activity, int dialogId, boolean hasCheckBox, boolean checked) {
        this(activity, dialogId, hasCheckBox, checked , null);
    }

    public SuppressibleDialog2(Activity activity, int dialogId, boolean hasCheckBox, boolean checked, String title) {
        super(activity, dialogId);

        // getLayoutId is virtual and is called here during construction, so an override must not
        // rely on subclass fields.
        contentView = getLayoutInflater().inflate(getLayoutId(), null);
        setView(contentView);
        checkBox = (CheckBox)contentView.findViewById(AppResources.ViewIds.dialog_check_box);
        // A hidden box still counts: with hasCheckBox false and checked true, any button click
        // records suppression.
        checkBox.setVisibility(hasCheckBox ? View.VISIBLE : View.GONE);
        checkBox.setChecked(checked);
        if (AppLog.isNotEmpty(title)) {
            setTitle(title);
        }

        messageView = (TextView)contentView.findViewById(AppResources.ViewIds.label);
        // Needed so that links in the HTML text set by setMessage respond to taps.
        messageView.setMovementMethod(new LinkMovementMethod());
        setCancelable(false);

        extraTextView = (TextView)contentView.findViewById(AppResources.ViewIds.extra_text_label);
        linkView = (LinkTextView)contentView.findViewById(AppResources.ViewIds.extra_link);

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        });
    }


    /**
     * Dialog id 7 gives the key "7"; subclasses override this to suppress under another key.
     */
    protected String getDialogKey() {
        return String.valueOf(dialogId);
    }

    @Override
    public boolean isSuppressed() {
        return AbstractSuppressibleDialog.isKeySuppressed(getDialogKey());
    }

    @Override
    public Runnable getAction() {
        return dismissAction;
    }

    public void setDismissAction(Runnable action) {
        dismissAction = action;
    }

    public void setMessage(String msg) {
        messageView.setText(UiUtils.fromHtmlText(msg));
    }

    public void setMessageId(int stringId) {
        setMessage(AppResources.getString(stringId));
    }

    public void setNegativeButton(String text, final Runnable r) {
        // The action is wrapped when the button is set, so a later call replaces both the label
        // and the action.
        final Runnable action = wrapDismissAction(r);
        setButton(Dialog.BUTTON_NEGATIVE, text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                action.run();
            }
        });
    }

    public void setPositiveButton(String text, final Runnable r) {
        final Runnable action = wrapDismissAction(r);
        setButton(Dialog.BUTTON_POSITIVE, text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                action.run();
            }
        });
    }

    public void setNeutralButton(String text, final Runnable r) {
        final Runnable action = wrapDismissAction(r);
        setButton(Dialog.BUTTON_NEUTRAL, text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                action.run();
            }
        });
    }

    /**
     * Unlike the button actions, action must be non-null here, and cancelling does not persist the
     * check box.
     */
    public void setCancelAction(final Runnable action) {
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                action.run();
                activity.removeDialog(dialogId);
            }
        });
    }


    /** Wraps action in persist and removeDialog calls */
    private Runnable wrapDismissAction(final Runnable r) {
        return new Runnable() {
            @Override
            public void run() {
                // Suppression is recorded before the caller's action runs, so that action already
                // sees the dialog as suppressed.
                persistIfChecked();
                AbstractSuppressibleDialog.runIfNotNull(r);
                activity.removeDialog(dialogId);
            }
        };
    }

    public void persistIfChecked() {
        if (checkBox.isChecked()) {
            markSuppressed(getDialogKey());
        }
    }

    protected void markSuppressed(String id) {
        // For example, "o10151" is written to both stores, while "7" goes only to the tagged data;
        // when DialogRegistry.find returns null, only the tagged data is written.
        if (AppLog.isNotEmpty(id) && DialogRegistry.find(id) != null ) {
            persistSuppressed(id);
        }
        AbstractSuppressibleDialog.suppressKey(id);
    }

    protected static void persistSuppressed(String id) {
        // The name is registered in any case; the map write and save are skipped when no user
        // store exists.
        StringRegistry.addName(id);
        PersistentStore store = UserPersistentStorage.getStore();
        if (store != null) {
            store.getMessagesMap().put(id, "");
            store.saveMessages();
        }
    }

    public void setExtraText(CharSequence text) {
        // A null or empty text hides the label instead of showing it blank.
        boolean empty = AppLog.isEmpty(text);
        extraTextView.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (!empty) {
            extraTextView.setText(text);
        }
    }

    public void setExtraLink(CharSequence text, Runnable action) {
        if (linkView != null) {
            linkView.setText(text);
            linkView.setVisibility(View.VISIBLE);
            if (action != null) {
                // Without an action, the link shows its text but no click callback is set.
                linkView.linkClickCallback(action, false);
            }
        }
    }
}
