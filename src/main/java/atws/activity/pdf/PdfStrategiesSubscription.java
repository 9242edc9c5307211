/*
 * Drives the strategy forecast request for the strategies screen and keeps its chart controller
 * delegate running or paused. onSubscribed builds a key from three strategy settings and requests
 * a new forecast only when that key differs from the last one. Results come back through
 * strategiesCallback: the D key marks strategies loaded and resumes or pauses the delegate, and
 * the F key refreshes the chart controller. Errors on D become a repeating error toast, while
 * errors on F go first to the controller and otherwise to dataListener. resubscribeAll switches
 * everything off and closes the activity, and the helper also hosts the reset-confirmation dialog.
 */
package atws.activity.pdf;

import android.app.Activity;
import android.app.Dialog;
import android.os.CountDownTimer;
import android.widget.Toast;

import app.core.AppLog;
import app.core.HtmlFormatter;

import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.DelegatingActivityHelper;
import atws.shared.activity.base.KeyParamSubscription;
import atws.shared.activity.base.KeyedParamHolder;
import atws.shared.dialogs.ConfirmDialog;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;

import ar.valsarex.PayloadHolder;
import messages.MessageProxy;
import pdf.RequestMode;

public class PdfStrategiesSubscription extends DelegatingActivityHelper<PdfStrategiesActivity, String, PayloadHolder> {
    /**
     * The two keys the callback is created with; onUpdate and onError branch on which one arrived.
     */
    private final static String[] subscriptionKeys = { PdfTypeSubscriber.typeD, PdfTypeSubscriber.typeF };
    private boolean strategiesLoaded;
    private final MessageState dataListener = new MessageState();
    private boolean active = true;
    private final ConfirmBackState confirmResetState = new ConfirmBackState();
    private PdfStrategiesTableRow selectedRow;

    /**
     * Passed to requestForecast in onSubscribed, so every forecast update and error for this
     * screen arrives here.
     */
    private final PdfTypeSubscriber strategiesCallback = new PdfTypeSubscriber(subscriptionKeys) {

        @Override
        public void onUpdate(String subscrKey) {
            PdfStrategiesActivity activity = getActivity();
            // A typeD update sets strategiesLoaded before updateSubscription runs, and the
            // activity is told only if it still exists.
            if (AppLog.isSameKey(subscrKey, typeD)) {
                strategiesLoaded = true;
                updateSubscription();
                if (activity != null) {
                    activity.onStrategiesLoaded();
                }

            } else if (AppLog.isSameKey(subscrKey, typeF)) {
                ((PdfChartController) getDelegate()).forceRefresh();
            }
        }

        @Override
        public void onError(String subscrKey, String msg, Integer errorCode, boolean invalidSessionLoginFailed, MessageProxy messageProxy) {
            if (AppLog.isSameKey(subscrKey, typeD)) {
                // The HTML error text is flattened before it is toasted. strategiesLoaded is still
                // set, so isStrategiesLoaded reports true after a failed load, and the early
                // return keeps dataListener from also showing the message.
                msg = HtmlFormatter.htmlToText(msg);
                errorToastState.setToast(msg, 11);
                strategiesLoaded = true;
                return;
            } else if (AppLog.isSameKey(subscrKey, typeF)) {
                // The chart controller gets the first chance at an F error; when it returns true
                // the error is treated as handled and nothing else is shown.
                if (((PdfChartController) getDelegate()).refreshWithResult(msg, errorCode, invalidSessionLoginFailed, messageProxy)) {
                    return;
                }
            }
            // Reached by F errors the controller did not handle and by errors for any other key.
            dataListener.showMessage(msg);
        }
    };

    /**
     * Registers with SubscriptionManager at construction, so resubscribeAll can be called on this
     * object at any time.
     */
    public PdfStrategiesSubscription(Activity activity) {
        super(activity);
        SubscriptionManager.addSubscription(this);
    }

    /**
     * A toast that keeps reappearing through a countdown timer. Both the timer's finish and
     * dismiss clear this state from the helper, and dismiss also cancels the timer and hides the
     * toast.
     */
    protected class ErrorToastState extends ToastState {
        private Toast toast;
        private CountDownTimer countDownTimer;

        protected ErrorToastState() {
        }

        @Override protected void onRelease() { } // Intentionally blank

        @Override protected void onAction() {
            super.onAction();
            // The toast field is set only in makeToast, so it must have run before this point.
            // With a duration of 5 the timer lasts 3000 ms and ticks once per second.
            getActivity().onError();

            // keeps re-showing the toast until shortly before its duration (in seconds) runs out
            countDownTimer = new CountDownTimer((toast.getDuration() - 2) * 1000, 1000) {
                @Override public void onTick(long l) {
                    // A tick can still arrive after dismiss has nulled the timer; the null check
                    // stops that late tick from showing the toast again.
                    if (countDownTimer != null) {
                        toast.show();
                    }
                }

                @Override public void onFinish() {
                    // Nulls the finished timer before the state is cleared, so a later dismiss
                    // finds nothing to cancel.
                    countDownTimer = null;
                    PdfStrategiesSubscription.this.clearState(ErrorToastState.this);
                }
            };
            countDownTimer.start();
        }

        @Override protected Toast makeToast() {
            // Keeps the created toast so onAction and dismiss can show or cancel it later.
            toast = super.makeToast();
            return toast;
        }

        /**
         * Cancels the timer before the toast; a tick already queued then sees a null timer and
         * does not show the toast again.
         */
        @Override public void dismiss() {
            super.dismiss();
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = null;
            if (toast != null) {
                toast.cancel();
            }
            PdfStrategiesSubscription.this.clearState(this);
        }
    }

    public void setSelectedRow(PdfStrategiesTableRow row) {
        this.selectedRow = row;
    }

    public PdfStrategiesTableRow getSelectedRow() {
        return selectedRow;
    }

    public boolean isStrategiesLoaded() {
        return strategiesLoaded;
    }

    public PdfTypeSubscriber getStrategiesCallback() {
        return strategiesCallback;
    }

    /**
     * Runs the chart delegate while this helper is active and pauses it otherwise.
     */
    private void updateSubscription() {
        if (active) {
            getDelegate().resume();
        } else {
            getDelegate().pause();
        }
    }

    /**
     * Returns active, which is true until resubscribeAll has run.
     */
    public boolean isActive() {
        return active;
    }

    @Override
    protected KeyParamSubscription<PdfStrategiesActivity, String, PayloadHolder> createDelegate() {
        return new PdfChartController<>(this);
    }

    public KeyedParamHolder<String, PayloadHolder> getStrategiesSubscription() {
        // Returns the delegate built by createDelegate through a raw cast, so callers get the same
        // controller instance the callback talks to.
        return (KeyedParamHolder) getDelegate();
    }

    private final class ConfirmBackState extends ButtonDialogState {
        private ConfirmBackState() {
            super(R.string.YES, R.string.NO, Integer.MAX_VALUE);
        }

        @Override
        protected void onNeutral() { }

        @Override
        protected void onPositive() {
            AppLog.info("PdfStrategiesSubscription.ConfirmBackState.onOk()");
            // Only the positive button acts, handing off to the activity; negative and neutral do
            // nothing here.
            getActivity().resetConfirmed();
        }

        public void showConfirmMessage() {
            AppLog.info("PdfStrategiesSubscription.ConfirmBackState.showConfirmMessage()");
            showText(AppResources.getString(R.string.ALL_USR_ADJ_WILL_BE_LOST));
        }

        @Override
        protected Dialog buildDialog(Activity context, String text, int titlePositive, int titleNegative, int titleNeutral, Runnable onPositive, Runnable onNegative, Runnable onNeutral) {
            // The title IDs and neutral handler are ignored; only the positive and negative
            // actions and the text reach the dialog.
            return new ConfirmDialog(context, 79, onPositive, onNegative, text);
        }
    }

    private final ErrorToastState errorToastState = new ErrorToastState();

    public void showErrorToast() {
        // Passes the error toast state to clearState.
        clearState(errorToastState);
    }

    @Override public void resubscribeAll() {
        // active is set false before updateSubscription, so the delegate is paused; any later D
        // update will also pause it rather than resume it.
        active = false;
        updateSubscription();
        Activity act = getActivity();
        if (act != null) {
            act.finish();
        }
    }

    @Override
    protected void onUnsubscribe() {
    }

    @Override protected void onSubscribed() {
        boolean isDeltaNeutral = ApplicationSettings.instance.isPdfDeltaNeutral();
        // The max-legs setting is stored as text; a value that is not numeric makes parseInt throw
        // a NumberFormatException here.
        int numberOfLegs = Integer.parseInt(ApplicationSettings.instance.getPdfMaxLegs());
        boolean includeStockLeg = ApplicationSettings.instance.isPdfIncludeStockLeg();
        AppLog.logWithFlag("PdfStrategiesSubscription subscribe() deltaNeutral=" + isDeltaNeutral + "; numberOfLegs=" + numberOfLegs + ", includeStockLeg=" + includeStockLeg, true);
        // For example, deltaNeutral true, 4 legs and no stock leg give the key "true;4;false".
        String strategySubscrKey = buildKey(isDeltaNeutral, numberOfLegs, includeStockLeg);
        // Matching settings do nothing. subscriptionKey starts null, so the first call goes on to
        // request.
        if (!AppLog.isSameKey(strategySubscrKey, subscriptionKey)) {
            AppLog.logWithFlag(" subscribe key changed - subscribing: queryStrategies(" + strategySubscrKey + ")...", true);
            // The key is stored before the request, so repeated calls with the same settings do
            // not request again. Rows are collapsed because they belong to the previous query.
            subscriptionKey = strategySubscrKey;
            getActivity().collapseAllRows();
            PdfContractController.getInstance().requestForecast(strategiesCallback, isDeltaNeutral, numberOfLegs, includeStockLeg, RequestMode.DEFAULT);
            super.onSubscribed();
            AppLog.logWithFlag("PdfStrategiesSubscription subscribed ", true);
        } else {
            AppLog.logWithFlag(" subscribe key was not changed - do nothing", true);
        }
    }

    public void showConfirmResetDlg() {
        AppLog.info("PdfStrategiesSubscription.showConfirmResetDlg()");
        confirmResetState.showConfirmMessage();
    }

    /**
     * Key of the last forecast requested; compared in onSubscribed.
     */
    private String subscriptionKey;

    private static String buildKey(boolean isDeltaNeutral, int numberOfLegs, boolean includeStockLeg) {
        return isDeltaNeutral + ";" + numberOfLegs + ";" + includeStockLeg;
    }
}
