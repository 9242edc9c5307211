/*
 * Connects a chart activity to the PDF contract data feed. A PdfTypeSubscriber listener passes
 * typeA updates to the activity as market data. On typeC updates it clears the data flag, shows a
 * reset notice and asks the activity to refresh. markForReload and resubscribeAll record whether
 * data was present and set queryPending, so the next onSubscribed requests contract details again
 * with the reload flag and then clears it. The same presence test (controller details holding an
 * underlying price or a price) also controls the confirm-back dialog and the TO_BUILD_STRATEGY_MSG
 * error.
 */
package atws.activity.pdf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

import app.core.AppLog;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.dialogs.ConfirmDialog;
import atws.shared.localization.AppResources;
import messages.MessageProxy;
import pdf.PdfModification;
import pdf.PdfOrderData;

public class PdfChartSubscription extends ActivityStateBinder<PdfChartActivity> {
    private static final String[] SUBSCRIBED_TYPES = {PdfTypeSubscriber.typeA, PdfTypeSubscriber.typeC};

    /**
     * Set by markForReload and resubscribeAll; onSubscribed reads it and then clears it.
     */
    private boolean queryPending;
    private final ToastState resetOnReconnectNotice = new ToastState(R.string.PDF_CHART_RESET_ON_RECONNECT, Toast.LENGTH_LONG);
    private final MessageState errorHolder = new MessageState();
    private final ConfirmBackState confirmBackState = new ConfirmBackState();
    private final String expiry;
    /**
     * Records whether details existed when a reload was requested. The next typeC update shows the
     * reset notice only if this is true, then clears it so later updates stay silent.
     */
    private boolean hasPdfData;

    private final PdfTypeSubscriber pdfListener = new PdfTypeSubscriber(SUBSCRIBED_TYPES) {
        @Override
        public void onUpdate(String key) {
            PdfChartActivity activity = getActivity();
            if (AppLog.isSameText(key, typeA)) {
                if (activity != null) {
                    activity.onMktData();
                }
            } else if (AppLog.isSameText(key, typeC)) {
                if (hasPdfData) {
                    hasPdfData = false;
                    resetOnReconnectNotice.show();
                }
                scheduleCheck();
                if (activity != null) {
                    activity.update();
                }
            }
        }

        @Override
        public void onError(String originalRequest, String data, Integer errorCode, boolean subscription, MessageProxy messageWithId) {
            errorHolder.showMessage(data);
            PdfChartActivity activity = getActivity();
            if (activity != null) {
                activity.onError();
            }
        }
    };

    public void markForReload() {
        hasPdfData = hasPdfChartData();
        queryPending = true;
    }

    public PdfChartSubscription(PdfChartActivity activity, BaseSubscription.SubscriptionKey key) {
        super(key);
        // The expiry is captured once, here. onSubscribed compares it with the controller's
        // selected symbol to decide whether details must be requested again.
        expiry = activity.expiry();
        SubscriptionManager.addSubscription(this);
    }

    @Override
    public void resubscribeAll() {
        hasPdfData = hasPdfChartData();
        queryPending = true;
        super.resubscribeAll();
    }

    @Override
    protected void onUnsubscribe() {
    }

    @Override
    protected void onSubscribed() {
        AppLog.logWithFlag("PdfChartSubscription subscribe() queryPdfChart... ", true);
        PdfContractController contractController = PdfContractController.getInstance();
        // Details are requested when a reload is pending, when the controller's selection differs
        // from this expiry, or when it holds no details yet. Otherwise the existing details are
        // reused and only the listener is attached.
        if (queryPending || !AppLog.isSameText(expiry, contractController.getSelectedSymbol()) || contractController.getDetails() == null)
            contractController.requestDetails(pdfListener, expiry, queryPending);

        // If no data was recorded before the reload, the check is repeated so that a later typeC
        // update can still show the reset notice.
        if (queryPending && !hasPdfData)
            hasPdfData = hasPdfChartData();
        contractController.setListener(pdfListener);
        // Cleared last, after both checks above have read it.
        queryPending = false;
    }

    public static boolean hasPdfChartData() {
        PdfOrderData pdfData = PdfContractController.getInstance().getDetails();
        return pdfData != null && (pdfData.getUnderlyingPrice() != null || pdfData.getPrice() != null);
    }

    public void requestPdf(PdfModification pdfModification) {
        PdfContractController.getInstance().requestContractData(pdfModification, pdfListener);
    }

    public boolean confirmBackIfNeeded() {
        // Any loaded data counts as changed. Returning true tells the caller the dialog is now
        // showing and that going back waits for backConfirmed.
        boolean changed = hasPdfChartData();
        AppLog.info("showConfirmBackDlgIfNeeded() pdfChanged=" + changed);
        if (changed) {
            confirmBackState.showConfirmMessage();
            return true;
        }
        return false;
    }

    public boolean ensurePdfPresent() {
        boolean hasData = hasPdfChartData();
        if (!hasData) {
            errorHolder.showMessage(AppResources.getString(R.string.TO_BUILD_STRATEGY_MSG));
        }
        return hasData;
    }


    private final class ConfirmBackState extends ButtonDialogState {
        private ConfirmBackState() {
            super(R.string.YES, R.string.NO, Integer.MAX_VALUE);
        }

        @Override
        protected void onPositive() {
            AppLog.info("PdfChartSubscription.ConfirmBackState.onOk()");
            getActivity().backConfirmed();
        }

        public void showConfirmMessage() {
            AppLog.info("PdfChartSubscription.ConfirmBackState.showConfirmMessage()");
            showText(AppResources.getString(R.string.ALL_USR_ADJ_WILL_BE_LOST));
        }

        @Override
        protected Dialog buildDialog(Activity activity, String message, int positiveButton, int negativeButton, int neutralButton,
                                     Runnable onPositive, Runnable onNegative, Runnable onNeutral) {
            return new ConfirmDialog(activity, 79, onPositive, onNegative, message);
        }

        @Override
        protected void onNeutral() {
        }
    }
}
