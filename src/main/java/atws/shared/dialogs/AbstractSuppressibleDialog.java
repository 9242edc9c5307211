/*
 * Base for dialogs built from a caller-supplied layout that holds a message, a "don't show again"
 * check box, positive and negative buttons, and optional link and header views. Whether a dialog
 * is hidden is tracked as a key in persistent tagged data: the static checks turn a dialog id into
 * its decimal string and look it up, and suppressKey adds the key. When the dialog is dismissed,
 * the listener set in the constructor first calls onDismissed, which hands over to the subclass's
 * onConfirm only when the box is checked. It then runs and clears pendingAction, so the confirm
 * step always comes before the pending action.
 */
package atws.shared.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import atws.shared.localization.AppResources;
import atws.shared.connection.Providers;
import atws.shared.persistent.PersistentStorage;
import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.component.VerticalEllipsisForConfig;

public abstract class AbstractSuppressibleDialog extends ActivityDialog {
    /** Action to be performed on dialog's dismissal. */
    protected Runnable pendingAction = null;
    protected final TextView messageView;
    protected final CheckBox dontShowAgainBox;
    private final Button positiveButton;
    private final Button negativeButton;
    /**
     * Returned by getAction and set through setOnDismissAction; this class never runs it itself,
     * unlike pendingAction.
     */
    private Runnable onDismissAction;
    protected final LinkTextView linkView;
    protected final TextView headerView;

    protected AbstractSuppressibleDialog(Activity activity, int dialogId, int layoutResId) {
        super(activity, dialogId);

        // Runs before the layout is inflated and before any final view field is assigned, so an
        // override sees those fields as null.
        setupViews();

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(layoutResId, null);
        setView(layout);

        messageView = (TextView) layout.findViewById(AppResources.ViewIds.label);
        messageView.setMovementMethod(new ScrollingMovementMethod());
        dontShowAgainBox = (CheckBox)layout.findViewById(AppResources.ViewIds.dont_show_again);
        // The layout must contain the buttons container; otherwise findViewById returns null and
        // the chained lookup throws.
        positiveButton = (Button) layout.findViewById(AppResources.ViewIds.buttons).findViewById(AppResources.ViewIds.positive_button);
        negativeButton = (Button) layout.findViewById(AppResources.ViewIds.buttons).findViewById(AppResources.ViewIds.negative_button);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismissed();
                // Cleared after running so that a later dismissal of the same instance does not
                // repeat the action.
                runIfNotNull(pendingAction);
                pendingAction = null;
            }
        });

        // The link and header views may be absent from a layout, which is why their setters check
        // for null.
        linkView = (LinkTextView)layout.findViewById(AppResources.ViewIds.extra_link);

        headerView = (TextView) layout.findViewById(AppResources.ViewIds.header_label);
    }

    static PersistentStorage getStorage() {
        return Providers.getPersistence();
    }

    /**
     * Allows to alter the view on creation.
     */
    protected void setupViews() {

    }

    /**
     * Looks in the map from buildTaggedData, whereas the permanent check reads getTaggedData; a
     * key can be present in one and not the other.
     */
    public static boolean isKeySuppressed(String id) {
        return getStorage().buildTaggedData().containsKey(id);
    }

    public static boolean isSuppressed(int dialogId) {
        // For example, dialog id 42 is looked up under the key "42".
        return isKeySuppressed(String.valueOf(dialogId));
    }

    public static boolean isPermanentlySuppressed(int dialogId) {
        return isPermanentlySuppressedKey(String.valueOf(dialogId));
    }

    public static boolean isPermanentlySuppressedKey(String id) {
        return getStorage().getTaggedData().containsKey(id);
    }

    public static void suppress(int dialogId) {
        suppressKey(String.valueOf(dialogId));
    }

    static void runIfNotNull(Runnable r) {
        if (r != null) {
            r.run();
        }
    }

    public static void suppressKey(String id) {
        // Only the presence of the key matters to the lookups, so the stored value is an empty
        // string; load is then called on the persistence provider.
        getStorage().buildTaggedData().put(id, "");
        Providers.getPersistence().load();
    }

    public boolean isDontShowAgainChecked() {
        return dontShowAgainBox.isChecked();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        VerticalEllipsisForConfig.setEllipsisVisible(getWindow().getDecorView(), false);
    }

    @Override
    public Runnable getAction() {
        return onDismissAction;
    }

    public void setOnDismissAction(Runnable action) {
        onDismissAction = action;
    }

    public void setMessage(String msg) {
        messageView.setText(msg);
    }

    public void setMessageId(int stringId) {
        setMessage(AppResources.getString(stringId));
    }

    public void setSpannedMessage(Spanned span) {
        messageView.setText(span);
    }

    /**
     * Does nothing when the layout has no extra link view.
     */
    public void setExtraLink(CharSequence linkText, boolean closeWebViewAfterDownloading) {
        if (linkView != null) {
            linkView.setText(linkText);
            linkView.setVisibility(View.VISIBLE);
            linkView.closeWebViewAfterDownload(closeWebViewAfterDownloading);
        }
    }

    public void setHeader(CharSequence text) {
        if (headerView != null) {
            headerView.setText(text);
            headerView.setVisibility(View.VISIBLE);
        }
    }

    public void onDismissed() {
        // The box is read at dismissal time, so ticking it and then dismissing by any route
        // triggers onConfirm.
        boolean isDontShowAgain = dontShowAgainBox.isChecked();
        if (isDontShowAgain) {
            onConfirm();
        }
    }

    public boolean isDontShowAgainVisible() {
        return dontShowAgainBox.getVisibility() == View.VISIBLE;
    }

    protected abstract void onConfirm();
}
