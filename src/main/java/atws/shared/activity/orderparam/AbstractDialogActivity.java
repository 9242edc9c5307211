/*
 * Manages the dialogs of an order parameter screen through four states: a warning queue, a plain
 * message box, an order message dialog and a progress state. The screen also holds one
 * OrderSubmitCallback, which is handed to Control when an option is chosen. onWarnings first asks
 * for an order refresh, then copies the warnings on the WorkerThread; they are shown one by one in
 * a suppressible dialog with id 16, and requestOrder runs once the last one is dismissed. Order
 * messages are built on the WorkerThread into a PendingDialog with id 13. Choosing one of its
 * options starts the progress state and sends an OrderInfo to Control. Subclasses supply the
 * request methods and onStateChanged.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.app.Dialog;

import java.util.Hashtable;
import java.util.List;

import atws.shared.localization.AppResources;
import atws.shared.R;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.LogoutManager;
import atws.shared.app.WorkerThread;
import atws.shared.dialogs.AbstractSuppressibleDialog;
import atws.shared.dialogs.SuppressibleDialog;
import atws.shared.dialogs.SuppressibleDialog.OptionListener;
import atws.shared.util.UiUtils;
import app.control.Control;
import app.control.DisconnectReason;
import app.core.AppLog;
import app.core.ExpiryData;
import app.core.StringUtils;
import app.order.OrderInfo;

/**
 * Dialog states of the order parameter screens: warnings, messages and progress.
 */
public abstract class AbstractDialogActivity<T extends Activity> extends ActivityStateBinder<T> {

    private final WarningState warningState = new WarningState();
    private final TextDialogState messageBox = new TextDialogState();
    private final MessageState messageState = new MessageState();
    /**
     * Started by refreshDialogs, which PendingDialog calls before each option is sent, so progress
     * is current while the reply is awaited.
     */
    private final ProgressDialogState progressState = new ProgressDialogState(false);
    /**
     * One callback per screen; PendingDialog receives this same instance in createDialog and
     * passes it to Control.sendOrderInfo, so replies come back here.
     */
    private final OrderSubmitCallback dialogHost = new OrderSubmitCallback(this);

    protected AbstractDialogActivity(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public Dialog warningDialog() {
        return warningState.getDialog();
    }

    public Dialog messageDialog() {
        return messageState.getDialog();
    }

    public OrderSubmitCallback getDialogHost() {
        return dialogHost;
    }

    /**
     * The refresh is requested at once with cleanPrevious true, while storing the warnings is only
     * queued on the WorkerThread, so the warning dialog is not rebuilt yet when this returns.
     */
    public void onWarnings(Hashtable warnings, Long orderId, Long arg) {
        requestOrderRefresh(orderId, arg, true);
        warningState.storeWarnings(warnings, orderId, arg);
    }

    public void onMessage(String msg) {
        messageBox.showText(msg);
    }

    /**
     * The runnable given to setMessage clears the message box state before logging out with
     * MESSAGE_TIMEOUT, so the box is no longer current when the logout proceeds.
     */
    protected void showErrorMessage(String msg) {
        messageBox.setMessage(msg, new Runnable() {
            @Override
            public void run() {
                clearState(messageBox);
                LogoutManager.logout(DisconnectReason.MESSAGE_TIMEOUT);
            }
        });
    }

    /**
     * Same message box as showErrorMessage, but its runnable is the inherited finishIfNeeded
     * instead of a logout.
     */
    public void showAlert(String msg) {
        messageBox.setMessage(msg, finishIfNeeded);
    }

    protected void queueOrderMessage(final OrderInfo info) {
        messageState.prepareMessage(info);
    }

    public void refreshDialogs() {
        progressState.startProgress();
    }

    /**
     * The state check is submitted to the WorkerThread like the prepare tasks; onStateChanged is
     * skipped while the progress state is current, so a pending order reply is not disturbed.
     */
    public void refreshIfChanged() {
        WorkerThread.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                if (getCurrentState() != progressState) {
                    onStateChanged();
                }
            }
        });
    }

    /**
     * Called by WarningState.advance with the stored order id and argument once every warning has
     * been dismissed.
     */
    protected abstract void requestOrder(Long orderId, Long conid);

    protected abstract void requestPreview(Long orderId, boolean modify);

    protected abstract void onStateChanged();

    /**
     * onWarnings calls this with cleanPrevious true before the new warnings are stored.
     */
    protected abstract void requestOrderRefresh(Long orderId, Long conid, boolean cleanPrevious);

    /**
     * Helper class to submit the order to control
     */
    private static class PendingDialog extends AbstractConfirmDialogBuilder {
        /**
         * Both this and owner are set in createDialog before the parent builds the dialog, and the
         * option listener reads them when an option is picked.
         */
        private OrderSubmitCallback dialogHost;

        private AbstractDialogActivity owner;
        private final Long orderId;

        /**
         * The parent receives null for two of its parameters; orderId is kept only to be echoed
         * back in the OrderInfo sent when an option is chosen.
         */
        public PendingDialog(String[] units, List<String> options, List<String> optionDescriptions, String title,
                boolean resultsInScientificNotation,
                Long orderId, boolean enabled, List<String> details) {

            super(units, null, options, optionDescriptions, null, title,
                    resultsInScientificNotation, enabled, details);

            this.orderId = orderId;
        }

        /**
         * The id 13 passed to the parent must match MessageState.getDialogId.
         */
        public Dialog createDialog(AbstractDialogActivity c, Activity a, OrderSubmitCallback d, boolean wasShowing) {
            owner = c;
            dialogHost = d;
            return super.createDialog(a, 13, wasShowing);
        }

        @Override
        protected OptionListener createOptionListener(final SuppressibleDialog dialog) {
            // On selection, progress starts first; then an OrderInfo is built from the builder
            // key, the stored orderId, the chosen option text and the flags computed from the
            // dialog, and it is sent with dialogHost as the callback.
            return new OptionListener() {
                @Override
                public void onOptionSelected(String option) {
                    owner.refreshDialogs();
                    OrderInfo orderInfo = new OrderInfo(getKey(), orderId, option, computeFlags((AbstractSuppressibleDialog) dialog));
                    Control.getInstance().sendOrderInfo(orderInfo, dialogHost);
                }
            };
        }
    }

    /**
     * State to handle order messages
     */
    private class MessageState extends ManagedDialogState {
        /**
         * Replaced by each prepareMessage task; createDialog builds from whichever instance was
         * stored last.
         */
        private PendingDialog pendingDialog;
        /**
         * Set once a message is built or re-armed, cleared in onPrepare; isStale reports this flag
         * to the parent state.
         */
        private boolean ready;

        @Override
        protected boolean isStale() {
            return ready;
        }

        /**
         * All work runs on the WorkerThread. The notation flag comes from hasExchange, and the
         * unit names come from splitFilter. The state is then marked current, made ready and
         * scheduled for a check, in that order.
         */
        private void prepareMessage(final OrderInfo info) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (AppLog.isTraceEnabled()) {
                        AppLog.warn(StringUtils.concat("  msgId=", info.getTags(), ", text: ", info.getValues()));
                    }
                    boolean resultInScientificNotation = info.hasExchange();
                    ExpiryData expiryData = info.splitFilter();
                    if (AppLog.isTraceEnabled()) {
                        AppLog.warn(StringUtils.concat("   options: ", expiryData));
                    }
                    // Reset so that the newly built dialog is not treated as one that was already
                    // showing.
                    setWasShowing(false);
                    pendingDialog = new PendingDialog(expiryData.getNames(),
                            info.getTags(),
                            info.getValues(),
                            info.getName(),
                            resultInScientificNotation,
                            info.getTimestamp(), info.isEnabled(), info.getWarnings());
                    markCurrent();
                    ready = true;
                    scheduleCheck();
                }
            };
            WorkerThread.getInstance().submit(task);
        }

        @Override
        protected void onPrepare() {
            // Cleared before the parent prepares, so the state stops reporting stale until new
            // data sets it again.
            ready = false;
            super.onPrepare();
        }

        @Override
        protected Dialog createDialog() {
            // Returns null when no activity is attached; nothing is built in that case.
            Dialog retVal = null;
            if (AbstractDialogActivity.this.getActivity() != null) {
                retVal = pendingDialog.createDialog(AbstractDialogActivity.this, AbstractDialogActivity.this.getActivity(), dialogHost, isWasShowing());
            }
            return retVal;
        }

        @Override
        public int getDialogId() {
            return 13;
        }
    }

    /**
     * Suppressible warnings dialog
     */
    private class WarningState extends ManagedDialogState {
        /**
         * Order id and argument of the last stored warnings, kept for requestOrder once the queue
         * is empty.
         */
        private Long loadedOrderId;
        private Long loadedArg;

        /**
         * Maps each warning key to its HTML text; entries are removed one at a time as the user
         * dismisses them.
         */
        private Hashtable<String, String> warnings = new Hashtable<String, String>();
        private boolean ready;

        @Override
        protected boolean isStale() {
            return ready;
        }

        /**
         * Replaces the whole queue on the WorkerThread. Hashtable.putAll throws
         * NullPointerException for a null map or for null keys or values.
         */
        private void storeWarnings(final Hashtable warningsV, final Long orderId, final Long arg) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    loadedOrderId = orderId;
                    loadedArg = arg;
                    warnings.clear();
                    warnings.putAll(warningsV);
                    setWasShowing(false);
                    markCurrent();
                    ready = true;
                    scheduleCheck();
                }
            };
            WorkerThread.getInstance().submit(task);
        }

        /**
         * Runs after a warning is dismissed. For example, with two warnings the first dismissal
         * re-arms the state so the second is shown, and the second dismissal calls requestOrder.
         */
        private void advance() {
            if (warnings.isEmpty()) {
                requestOrder(loadedOrderId, loadedArg);
            } else {
                ready = true;
                scheduleCheck();
            }
        }

        @Override
        protected void onPrepare() {
            ready = false;
            super.onPrepare();
        }

        @Override
        protected Dialog createDialog() {
            Dialog retVal = null;
            if (!warnings.isEmpty()) {
                // Takes whichever key the Hashtable enumerates first, which is not insertion
                // order. The key is also handed to SuppressibleDialog.
                final String key = warnings.keys().nextElement();
                String text = warnings.get(key);
                if (AppLog.isTraceEnabled()) {
                    AppLog.warn(StringUtils.concat("  Warning[", key, "]: ", text));
                }
                if (AbstractDialogActivity.this.getActivity() != null) {
                    SuppressibleDialog dlg = new SuppressibleDialog(AbstractDialogActivity.this.getActivity(), 16,
                            key, true, isWasShowing(), R.layout.message_suppressible_buttons, null);
                    dlg.setSpannedMessage(UiUtils.fromHtmlText(text));
                    dlg.setTitle(AppResources.getString(R.string.MESSAGE));
                    dlg.showOptions(SuppressibleDialog.defaultOptions, null, null, new OptionListener() {
                        @Override
                        public void onOptionSelected(String option) {
                            // The warning is removed before advance, so advance sees the queue
                            // without it.
                            warnings.remove(key);
                            setWasShowing(false);
                            advance();
                        }
                    });
                    retVal = dlg;
                }
            }
            return retVal;
        }

        @Override
        public int getDialogId() {
            // Must match the id 16 passed to SuppressibleDialog in createDialog.
            return 16;
        }
    }
}
