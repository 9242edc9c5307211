package atws.activity.ibkey;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;

import app.core.PrefixedLogger;

import atws.activity.ibkey.debitcard.IbKeyBasePinFragment;
import atws.activity.ibkey.debitcard.IbKeySimplePinFragment;
import atws.app.R;
import atws.ibkey2.IbKeyManager;
import atws.shared.auth.token.TokenAuthController;
import atws.shared.ui.ProgressDialogFragment;

import com.ib.fingerprint.FingerprintCallback;
import com.ib.ibkey.IbKeyResult;
import com.ib.ibkey.model.IbKeyModel;
import com.ib.util.Mapper;

/**
 * Drives one key screen for its IbKeyActivity: owns the screen's model under a transaction id,
 * attaches the model's listener while the screen is resumed, and shows the fragments of the flow
 * in the activity's container, together with the progress, PIN and alert screens.
 */
public abstract class IbKeyFragmentController<M extends IbKeyModel> implements IbKeyAlertFragment.AlertListener {

    /**
     * How a back press was taken: handled by the controller, and whether the activity goes back.
     */
    public static final class BackHandling {
        public static final BackHandling HANDLED_AND_BACK = new BackHandling(true, true);
        public static final BackHandling HANDLED_AND_NOTBACK = new BackHandling(true, false);
        public static final BackHandling NOTHANDLED_AND_BACK = new BackHandling(false, true);

        public final boolean handled;
        public final boolean handledAndBack;
        public final boolean propagate;

        private BackHandling(boolean handled, boolean propagate) {
            this.handled = handled;
            this.handledAndBack = handled;
            this.propagate = propagate;
        }
    }

    private static final String TRANSACTION_ID = "IbKeyFragmentController.transactionId";
    private static final String PIN_BACKSTACK_ID = "IbKeyFragmentController.pinBackStackId";
    private static final String PROGRESS_TAG = "IbKeyProgress";
    private static final String PIN_TAG = "IbKeyPin";
    private static final String ALERT_TAG = "IbKeyAlert";

    private static int s_transactionCounter;

    protected final PrefixedLogger log;

    private final IbKeyActivity m_activity;
    private final int m_containerId;
    private final Bundle m_arguments;
    private String m_transactionId;
    private M m_model;
    private boolean m_resumed;
    private int m_pinBackStackId = -1;
    private AlertDialog m_alertDialog;
    private ProgressDialogFragment m_progress;

    protected IbKeyFragmentController(Bundle state, IbKeyActivity activity, int containerId) {
        this(state, activity, containerId, null);
    }

    protected IbKeyFragmentController(Bundle state, IbKeyActivity activity, int containerId, Bundle args) {
        m_activity = activity;
        m_containerId = containerId;
        m_arguments = args;
        log = new PrefixedLogger(getClass().getSimpleName());
        if (state != null) {
            m_transactionId = state.getString(TRANSACTION_ID);
            m_pinBackStackId = state.getInt(PIN_BACKSTACK_ID, -1);
        }
        if (m_transactionId == null) {
            m_transactionId = newTransactionId();
        }
    }

    /**
     * Prefix of the transaction ids of this controller's models.
     */
    protected abstract String getControllerName();

    /**
     * Gets the model of the current transaction id; null for a screen without a model.
     */
    protected abstract M createModel();

    private String newTransactionId() {
        synchronized (IbKeyFragmentController.class) {
            return getControllerName() + "." + (++s_transactionCounter);
        }
    }

    public String getTransactionId() {
        return m_transactionId;
    }

    public M getModel() {
        if (m_model == null) {
            m_model = createModel();
        }
        return m_model;
    }

    /**
     * Replaces the model; the listener moves from the old model to the new one while resumed.
     */
    protected void setModel(M model) {
        if (model != m_model) {
            if (m_resumed && m_model != null) {
                unregisterListener();
            }
            m_model = model;
            if (m_resumed && m_model != null) {
                registerListener();
            }
        }
    }

    /**
     * A finished model takes no further actions: for it a new transaction and model are started,
     * and attach is applied to the new model; the model to use is returned.
     */
    protected M handleModelUpdate(IbKeyModel model, Mapper<M, Boolean> attach) {
        if (model != null && !model.isDeactivated()) {
            return (M) model;
        }
        m_transactionId = newTransactionId();
        final M fresh = createModel();
        if (fresh != null && Boolean.TRUE.equals(attach.apply(fresh))) {
            return fresh;
        }
        return (M) model;
    }

    /** Attaches this controller to the model; called when the screen resumes. */
    protected void registerListener() {
    }

    /** Detaches this controller from the model; called when the screen pauses. */
    protected void unregisterListener() {
    }

    /** Called after the screen resumed and the listener is attached. */
    protected void onShow() {
    }

    /** Called when the screen pauses, after the listener is detached. */
    protected void onHide() {
    }

    protected void onSaveState(Bundle state) {
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public IbKeyActivity getActivity() {
        return m_activity;
    }

    public FragmentManager getFragmentManager() {
        return m_activity.getSupportFragmentManager();
    }

    protected Bundle getArguments() {
        return m_arguments;
    }

    protected int getContainerId() {
        return m_containerId;
    }

    protected IbKeyManager getResourceHelper() {
        return IbKeyManager.getInstance(m_activity.getResources());
    }

    protected TokenAuthController createFingerprintHelper(FragmentManager fragmentManager, FingerprintCallback callback) {
        return new TokenAuthController(fragmentManager, callback);
    }

    // ---------------------------------------------------------------- lifecycle, from IbKeyActivity

    public void onStart2() {
    }

    public void onResume2() {
        m_resumed = true;
        reattachFragments();
        if (getModel() != null) {
            registerListener();
        }
        onShow();
    }

    public void onPause2() {
        m_resumed = false;
        if (m_model != null) {
            unregisterListener();
        }
        onHide();
    }

    public void onSaveInstanceState(Bundle state) {
        state.putString(TRANSACTION_ID, m_transactionId);
        state.putInt(PIN_BACKSTACK_ID, m_pinBackStackId);
        onSaveState(state);
    }

    /**
     * A final destroy ends the model; a destroy for a configuration change keeps it for the new
     * activity.
     */
    public void onDestroy2(boolean finishing) {
        if (m_alertDialog != null) {
            m_alertDialog.dismiss();
            m_alertDialog = null;
        }
        if (finishing && m_model != null) {
            m_model.onFinish2();
        }
    }

    public BackHandling onBackPressed2() {
        final Fragment pin = getFragmentManager().findFragmentByTag(PIN_TAG);
        if (pin instanceof IbKeyBasePinFragment && pin.isVisible()) {
            final IbKeyBasePinFragment pinFragment = (IbKeyBasePinFragment) pin;
            // A PIN screen that is not cancelable stays until a PIN is entered.
            if (!pinFragment.isCancelable() || onPinCancelled(pinFragment.getRequestId())) {
                return BackHandling.HANDLED_AND_NOTBACK;
            }
        }
        return BackHandling.NOTHANDLED_AND_BACK;
    }

    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fragments restored with the activity lost their listeners; they get this controller again.
     */
    private void reattachFragments() {
        final FragmentManager fm = getFragmentManager();
        final Fragment alert = fm.findFragmentByTag(ALERT_TAG);
        if (alert instanceof IbKeyAlertFragment) {
            ((IbKeyAlertFragment) alert).setOnIbKeyAlertFragmentListener(this);
        }
        final Fragment pin = fm.findFragmentByTag(PIN_TAG);
        if (pin instanceof IbKeyBasePinFragment) {
            final IbKeyBasePinFragment pinFragment = (IbKeyBasePinFragment) pin;
            pinFragment.setOnIbKeyPinFragmentListener(new PinResultListener(pinFragment.getRequestId()));
        }
    }

    // ---------------------------------------------------------------- fragments

    protected int replaceFragment(Fragment fragment, String tag) {
        return replaceFragment(fragment, tag, false, null);
    }

    protected int replaceFragment(Fragment fragment, String tag, boolean addToBackStack) {
        return replaceFragment(fragment, tag, addToBackStack, tag);
    }

    /**
     * Puts the fragment into the container; with addToBackStack the change is kept under the
     * given back stack name and its back stack id is returned, else -1.
     */
    protected int replaceFragment(Fragment fragment, String tag, boolean addToBackStack, String backStackName) {
        final FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(m_containerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(backStackName);
        }
        final int id = transaction.commit();
        return addToBackStack ? id : -1;
    }

    // ---------------------------------------------------------------- progress

    /**
     * Shows the progress dialog; false when it is already shown, so a request is sent once.
     */
    protected boolean showProgress() {
        final FragmentManager fm = getFragmentManager();
        if (m_progress != null || fm.findFragmentByTag(PROGRESS_TAG) != null) {
            return false;
        }
        m_progress = new ProgressDialogFragment();
        m_progress.show(fm, PROGRESS_TAG);
        return true;
    }

    protected void hideProgress() {
        final Fragment progress = m_progress != null ? m_progress : getFragmentManager().findFragmentByTag(PROGRESS_TAG);
        m_progress = null;
        if (progress instanceof ProgressDialogFragment) {
            ((ProgressDialogFragment) progress).dismissAllowingStateLoss();
        }
    }

    // ---------------------------------------------------------------- PIN

    protected int requestPin(int requestId, boolean addToBackStack, int titleTextId, int pinTitleId, int actionId) {
        return requestPin(requestId, addToBackStack, titleTextId, pinTitleId, actionId, true, null);
    }

    protected int requestPin(int requestId, boolean addToBackStack, int pinTitleId, int actionId, boolean cancelable, Bundle extras) {
        return requestPin(requestId, addToBackStack, 0, pinTitleId, actionId, cancelable, extras);
    }

    /**
     * Shows the PIN screen for the request; the entered PIN goes to onPinResult with the request
     * id, and a back press on a cancelable PIN screen to onPinCancelled.
     *
     * @param titleTextId - activity title while the PIN screen shows, 0 for none
     * @param pinTitleId  - text above the PIN field
     * @param actionId    - text of the submit button
     * @param extras      - further arguments for the PIN fragment, or null
     * @return the back stack id of the PIN screen, or -1
     */
    protected int requestPin(int requestId, boolean addToBackStack, int titleTextId, int pinTitleId, int actionId,
                              boolean cancelable, Bundle extras) {
        final IbKeyBasePinFragment fragment = createPinFragment(requestId, pinTitleId, actionId, m_containerId);
        final Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        if (titleTextId != 0) {
            args.putAll(IbKeyBaseFragment.createBundle(titleTextId));
        }
        IbKeyBasePinFragment.setCancelable(args, cancelable);
        if (extras != null) {
            args.putAll(extras);
        }
        fragment.setArguments(args);
        fragment.setOnIbKeyPinFragmentListener(new PinResultListener(requestId));
        m_pinBackStackId = replaceFragment(fragment, PIN_TAG, addToBackStack, PIN_TAG);
        return m_pinBackStackId;
    }

    protected IbKeyBasePinFragment createPinFragment(int requestId, int titleResId, int actionId, int fragmentId) {
        return IbKeySimplePinFragment.createFragment(requestId, titleResId, actionId);
    }

    /**
     * The PIN entered for the request; backStackId is the PIN screen's back stack id, or -1.
     */
    protected void onPinResult(int requestId, int backStackId, String pin) {
    }

    /**
     * Back was pressed on a cancelable PIN screen; true when the controller took care of it.
     */
    protected boolean onPinCancelled(int requestId) {
        return false;
    }

    private class PinResultListener implements IbKeyBasePinFragment.PinListener {
        private final int m_requestId;

        PinResultListener(int requestId) {
            m_requestId = requestId;
        }

        @Override
        public void onPinEntered(String pin) {
            onPinResult(m_requestId, m_pinBackStackId, pin);
        }
    }

    // ---------------------------------------------------------------- alerts

    protected int showAlert(int id, String title, String content, int imgRes, int positiveButton, int negativeButton) {
        return showAlert(id, false, 0, false, title, content, null, imgRes, 0, positiveButton, negativeButton);
    }

    protected int showAlert(int id, boolean addToBackStack, String title, String content, int imgRes, int positiveButton, int negativeButton) {
        return showAlert(id, addToBackStack, 0, false, title, content, null, imgRes, 0, positiveButton, negativeButton);
    }

    protected int showAlert(int id, int titleTextId, boolean noNavIcon, String title, String content, String note, int imgRes,
                            int positiveButton, int negativeButton) {
        return showAlert(id, false, titleTextId, noNavIcon, title, content, note, imgRes, 0, positiveButton, negativeButton);
    }

    protected int showAlert(int id, boolean addToBackStack, int titleTextId, String title, String content, String note, int imgRes,
                            int positiveButton, int negativeButton) {
        return showAlert(id, addToBackStack, titleTextId, false, title, content, note, imgRes, 0, positiveButton, negativeButton);
    }

    /**
     * Shows an alert screen in the container; its buttons report to onPositiveButtonClick and
     * onNegativeButtonClick with the alert id. Returns the back stack id, or -1.
     */
    protected int showAlert(int id, boolean addToBackStack, int titleTextId, boolean noNavIcon, String title, String content,
                            String note, int imgRes, int imgTintAttr, int positiveButton, int negativeButton) {
        hideProgress();
        final IbKeySimpleAlertFragment fragment = new IbKeySimpleAlertFragment();
        fragment.setArguments(IbKeyAlertFragment.createFragmentBundle(id, titleTextId, title, noNavIcon, content, note,
                imgRes, imgTintAttr, positiveButton, negativeButton));
        fragment.setOnIbKeyAlertFragmentListener(this);
        return replaceFragment(fragment, ALERT_TAG, addToBackStack, ALERT_TAG);
    }

    protected int showErrorAlert(IbKeyResult result, int id, boolean addToBackStack) {
        return showErrorAlert(result, id, addToBackStack, 0, result.getLabel(), R.string.DONE, 0);
    }

    protected int showErrorAlert(IbKeyResult result, int id, String title, int positiveButton, int negativeButton) {
        return showErrorAlert(result, id, false, 0, title, positiveButton, negativeButton);
    }

    /**
     * Shows the failure of a call: the title, and the result's text as the content.
     */
    protected int showErrorAlert(IbKeyResult result, int id, boolean addToBackStack, int titleTextId, String title,
                                 int positiveButton, int negativeButton) {
        log.warning("error alert " + id + ": " + result);
        return showAlert(id, addToBackStack, titleTextId, false, title, result.getDescription(), null,
                IbKeyAlertFragment.errorImage(), 0, positiveButton, negativeButton);
    }

    protected int showErrorAlert(String message, int id, boolean addToBackStack) {
        log.warning("error alert " + id + ": " + message);
        return showAlert(id, addToBackStack, 0, false, null, message, null, IbKeyAlertFragment.errorImage(), 0,
                R.string.DONE, 0);
    }

    /**
     * Shows the failure of a call under the general error alert id.
     */
    protected void showErrorAlert(IbKeyResult result) {
        showErrorAlert(result, IbKeyAlertFragment.ALERT_ERROR, false);
    }

    /**
     * Id of the alert in the container, or -1 when no alert shows.
     */
    protected int getAlertId() {
        final Fragment fragment = getFragmentManager().findFragmentById(m_containerId);
        return fragment instanceof IbKeyAlertFragment && fragment.isVisible() ? ((IbKeyAlertFragment) fragment).getAlertId() : -1;
    }

    @Override
    public void onPositiveButtonClick(int alertId) {
        m_activity.onBackPressed();
    }

    @Override
    public void onNegativeButtonClick(int alertId) {
        m_activity.onBackPressed();
    }

    // ---------------------------------------------------------------- dialogs

    protected boolean isAlertDialogVisible() {
        return m_alertDialog != null && m_alertDialog.isShowing();
    }

    /**
     * Asks with a two button dialog; the answer goes to onDialogClick with the dialog's id.
     */
    protected void showAlertDialogWithButtons(String title, String message, String positiveButton, String negativeButton) {
        final int dialogId = getAlertId();
        // A dialog closed without an answer, other than by cancel, reports onDialogDismissed.
        final boolean[] answered = new boolean[1];
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                answered[0] = true;
                onDialogClick(dialogId, dialog, which);
            }
        };
        m_alertDialog = new AlertDialog.Builder(m_activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton, clickListener)
                .setNegativeButton(negativeButton, clickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        answered[0] = true;
                        onDialogCancelled(dialogId, dialog);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!answered[0]) {
                            onDialogDismissed(dialogId, dialog);
                        }
                    }
                })
                .create();
        m_alertDialog.show();
    }

    protected void onDialogClick(int dialogId, DialogInterface dialog, int button) {
    }

    protected void onDialogCancelled(int dialogId, DialogInterface dialog) {
    }

    protected void onDialogDismissed(int dialogId, DialogInterface dialog) {
    }
}
