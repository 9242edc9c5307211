/*
 * Opens a dialog when the host's target view is clicked and tracks that dialog until it is
 * dismissed. A click goes to onTargetClick, which calls the subclass's openDialog unless a dialog
 * is already open. The subclass then calls setDialog, which marks the selected view, passes the
 * dialog to the host and installs a dismiss listener that undoes all of this. Dialog buttons wired
 * to dialogClickListener dismiss first and then call onButtonClick. getTouchDelegate separately
 * widens the target's hit area on its parent.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.util.ExpandedTouchDelegate;
import atws.shared.util.Resettable;

/**
 * Opens a dialog when the target view is clicked and keeps an expanded
 * touch area for the target view through ExpandedTouchDelegate.
 */
public abstract class ClickDialogController {

    /**
     * Supplies the views, activity and touch rect, and is told through setDialog and
     * onDialogDismissed when the dialog opens and closes.
     */
    private final ClickDialogHost m_host;
    /**
     * Non-null while a dialog registered through setDialog is open; onTargetClick relies on it to
     * drop extra clicks.
     */
    private Dialog m_dialog = null;
    /**
     * Created on the target's parent by the first getTouchDelegate call that finds a parent, then
     * reused.
     */
    private ExpandedTouchDelegate m_touchDelegate = null;

    /**
     * @return view which triggers dialog open on click.
     */
    protected View getTargetView() {
        return m_host.getTargetView();
    }

    /**
     * Runs from the constructor. m_clickListener is already set because field initializers run
     * before the constructor body, but an overriding getTargetView would run before subclass
     * fields are set.
     */
    protected void attachClickListener() {
        if (getTargetView() != null) {
            getTargetView().setOnClickListener(m_clickListener);
        }
    }

    private final View.OnClickListener m_clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onTargetClick(view);
        }
    };

    public Dialog getDialog() {
        return m_dialog;
    }

    /**
     * dismiss also fires the listener installed by setDialog, which resets the dialog, unselects
     * the view and notifies the host.
     */
    public void dismissDialog() {
        if (m_dialog != null) {
            m_dialog.dismiss();
            m_dialog = null;
        } else {
            m_dialog = null;
        }
    }

    protected void attachListener(View v) {
        v.setOnClickListener(m_clickListener);
    }

    public ExpandedTouchDelegate getTouchDelegate() {
        View targetView = getTargetView();

        // Returns null when there is no target, or when the host is not selectable and its
        // selected view is not visible.
        if (targetView == null || (!m_host.isSelectable() && m_host.getSelectedView().getVisibility() != View.VISIBLE)) {
            return null;
        }

        View parent = null;
        if (targetView != null) {
            parent = (View) targetView.getParent();
        }

        // Later calls clear the old areas so only the current target rect stays. The first call
        // installs the delegate on the parent; with no parent then, null is returned.
        if (m_touchDelegate != null) {
            m_touchDelegate.clearDelegates();
        } else if (parent != null) {
            m_touchDelegate = new ExpandedTouchDelegate(parent);
            parent.setTouchDelegate(m_touchDelegate);
        }

        Rect expanded = m_host.getTouchRect();
        if (expanded != null && m_touchDelegate != null) {
            m_touchDelegate.addTouchArea(targetView, expanded);
        }

        return m_touchDelegate;
    }

    /**
     * A true argument removes the click listener and false restores it.
     */
    protected void setClickDisabled(boolean disabled) {
        if (getTargetView() != null) {
            getTargetView().setOnClickListener(disabled ? null : m_clickListener);
        }
    }

    protected void onTargetClick(View target) {
        // ignore clicks while a dialog is already shown
        if (m_dialog != null) {
            return;
        }
        openDialog(m_host.getActivity(), target);
    }

    public ClickDialogController(ClickDialogHost host) {
        m_host = host;
        attachClickListener();
        dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Because the dialog is dismissed first, m_dialog is already null when
                // onButtonClick runs.
                dismissDialog();
                onButtonClick(which);
            }
        };
    }

    protected abstract void onButtonClick(int which);

    protected final DialogInterface.OnClickListener dialogClickListener;

    protected abstract void openDialog(Activity activity, View target);

    /**
     * The dialog must be non-null. The dismiss listener set here replaces any the dialog already
     * had.
     */
    public void setDialog(Dialog dialog) {
        m_dialog = dialog;
        m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dialog instanceof Resettable) {
                    ((Resettable) dialog).reset();
                }
                m_dialog = null;
                m_host.getSelectedView().setSelected(false);
                m_host.onDialogDismissed();
            }
        });
        m_host.getSelectedView().setSelected(true);
        m_host.setDialog(m_dialog);
    }

    public interface ClickDialogHost {
        boolean isSelectable();

        View getTargetView();

        View getSelectedView();

        void onDialogDismissed();

        Rect getTouchRect();

        void setDialog(Dialog _dialog);

        Activity getActivity();

        ViewGroup getContainer();
    }
}
