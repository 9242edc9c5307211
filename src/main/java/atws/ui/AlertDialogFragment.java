/*
 * Shows a modal alert whose title, HTML message and optional button labels come from the bundle
 * built by createFragmentBundle. It reports button clicks, cancel and dismiss to an optional
 * listener, tagged with the integer id from that bundle, so one listener can serve several alerts.
 * The listener lives only in a field, not in the arguments, so a freshly created instance reports
 * nothing until it is set again.
 */
package atws.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import atws.shared.activity.launcher.BaseDialogFragment;

public class AlertDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    private int m_id;
    private OnAlertDialogFragmentListener m_listener;

    public void setOnAlertDialogFragmentListener(OnAlertDialogFragmentListener listener) { m_listener = listener; }


    private static final String ID = "id";
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String POSITIVE_BUTTON = "positiveButton";
    private static final String NEGATIVE_BUTTON = "negativeButton";

    /**
     * A null button label is left out of the bundle, so its later getString returns null and that
     * button is not added. For example, createFragmentBundle(3, null, "<b>Hi</b>", "OK", null)
     * gives an untitled dialog with a bold "Hi" and only an OK button.
     */
    public static Bundle createFragmentBundle(final int id, final String title, final String message, final String positiveButton,
                                              final String negativeButton) {
        Bundle bundle = new Bundle();
        bundle.putInt(ID, id);
        bundle.putString(TITLE, title);
        bundle.putString(MESSAGE, message);
        if (positiveButton != null) {
            bundle.putString(POSITIVE_BUTTON, positiveButton);
        }
        if (negativeButton != null) {
            bundle.putString(NEGATIVE_BUTTON, negativeButton);
        }
        return bundle;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Reads the id before any dialog callback can fire, which requires the fragment to have
        // been given its arguments bundle.
        m_id = getArguments().getInt(ID);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String title = getArguments().getString(TITLE);
        final String message = getArguments().getString(MESSAGE);
        final String positiveButton = getArguments().getString(POSITIVE_BUTTON);
        final String negativeButton = getArguments().getString(NEGATIVE_BUTTON);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message is parsed as HTML, so tags are rendered rather than shown and links become
        // spans that onStart makes clickable.
        builder.setMessage(Html.fromHtml(message));
        if (title != null) {
            builder.setTitle(title);
        }
        if (positiveButton != null) {
            // Both buttons use this fragment as their handler, and onClick relies on the which
            // value to tell them apart.
            builder.setPositiveButton(positiveButton, this);
        }
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, this);
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(m_listener != null) {
            m_listener.onCancel(m_id, dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(m_listener != null) {
            m_listener.onDismiss(m_id, dialog);
        }
    }

    @Override
    public void onStart() {
        // The dialog is shown inside super.onStart, so its message TextView can be looked up only
        // after that call.
        super.onStart();
        // Add support for hyperlinks
        ((TextView) getDialog().findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(m_listener != null) {
            m_listener.onClick(m_id, dialog, which);
        }
    }

    @Override
    protected String logPrefix() {
        return "Alert Dialog";
    }

    /**
     * Each callback's id is the value packed by createFragmentBundle, and which in onClick is the
     * dialog's button code.
     */
    public interface OnAlertDialogFragmentListener {

        void onCancel(int id, DialogInterface dialog);
        void onDismiss(int id, DialogInterface dialog);
        void onClick(int id, DialogInterface dialog, int which);
    }
}
