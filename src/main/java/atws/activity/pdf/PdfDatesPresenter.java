/*
 * Loads the expiry dates for a contract while a cancellable progress dialog is shown, and tells
 * the PdfContractActivity when loading ends or is cancelled. requestDates clears the stored data,
 * starts the dialog, clears the cancelled flag, and asks the PdfContractController singleton for
 * the contract. It passes a listener that follows a single pdf type. After cancellation the
 * listener ignores updates and errors, so a late reply changes nothing. onSubscribed, and
 * onLoggedIn while subscribed, install that listener on the controller.
 */
package atws.activity.pdf;

import android.app.Activity;

import app.core.AppLog;

import atws.app.SubscriptionManager;
import atws.shared.activity.base.ActivityStateBinder;

import messages.MessageProxy;

import pdf.PdfExpiry;

public class PdfDatesPresenter extends ActivityStateBinder<PdfContractActivity> {
    private PdfExpiry pdfData;
    private String conid;
    private boolean cancelled;

    /**
     * Declared above loadingIndicator because field initializers run in textual order, so this is
     * already set when the dialog state is built.
     */
    private final Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            cancelDates();
        }
    };

    public PdfDatesPresenter(Activity activity) {
        super(activity);
        SubscriptionManager.addSubscription(this);
    }

    /**
     * Cancelling the dialog runs cancelDates.
     */
    private final ProgressDialogState loadingIndicator = new ProgressDialogState(true, cancelRunnable);
    private final MessageState errorHandler = new MessageState();

    private static final String[] pdfTypes = new String[]{PdfTypeSubscriber.typeB};

    private final PdfTypeSubscriber pdfListener = new PdfTypeSubscriber(pdfTypes) {
        @Override
        public void onUpdate(String type) {
            if (cancelled) {
                return;
            }
            loadingIndicator.releaseCurrent();
            scheduleCheck();
            PdfContractActivity act = getActivity();
            if (act != null) {
                act.onDatesLoaded();
            }
        }

        @Override
        public void onError(String type, String errorId, Integer reqId, boolean duringConnecting, MessageProxy proxy) {
            if (cancelled) {
                AppLog.logWithFlag("onError() comes when inactive. errorMessage=" + errorId, true);
                return;
            }
            errorHandler.showMessage(errorId);
        }
    };

    public PdfExpiry getPdfData() {
        return pdfData;
    }

    public String getConid() {
        return conid;
    }

    @Override
    protected void onSubscribed() {
        PdfContractController.getInstance().setListener(pdfListener);
    }

    /**
     * A subscribe made before login only marked this subscription, so the listener is set now.
     */
    public void onLoggedIn() {
        if (isSubscribed()) {
            onSubscribed();
        }
    }

    @Override
    public void resubscribeAll() {
        super.resubscribeAll();
        // Drops the stored dialog state after everything is resubscribed.
        clearState(loadingIndicator);
    }

    @Override
    protected void onUnsubscribe() {
    }

    public void requestDates(String conid) {
        pdfData = null;
        loadingIndicator.start();
        cancelled = false;
        PdfContractController.getInstance().requestContract(conid, pdfListener);
    }

    public void cancelDates() {
        // Set first so that any reply arriving after cancelling is dropped by the listener.
        cancelled = true;
        loadingIndicator.releaseCurrent();
        scheduleCheck();
        PdfContractActivity act = getActivity();
        if (act != null) {
            act.onDatesCancelled();
        }
    }

    public void setContext(String conid, PdfExpiry pdfData) {
        this.conid = conid;
        this.pdfData = pdfData;
    }

    public void markCancelled() {
        cancelled = true;
    }
}
