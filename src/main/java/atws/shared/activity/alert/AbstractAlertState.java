package atws.shared.activity.alert;

import alerts2.AlertActionListener;
import alerts2.AlertDetailsProcessor;
import alerts2.AlertInfo;
import alerts2.SendAlertRequest;

import atws.shared.activity.alerts.BaseAlertState;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.localization.AppResources;

/**
 * Alert state that reads one alert through its details processor and saves it, with a progress
 * while a request runs and a message when it fails.
 */
public abstract class AbstractAlertState extends BaseAlertState {

    private final SendAlertRequest m_sendRequest = new SendAlertRequest();
    private final RequestState m_presenter;
    private final ActivityStateBinder.MessageState m_messageState;
    private AlertInfo m_savedAlert;

    /**
     * The reply of a details request: the alert read goes to onAlertInfoReceived.
     */
    private final AlertActionListener m_requestKey = new AlertActionListener() {
        @Override
        public void onSuccess() {
            m_presenter.cancel();
            onAlertInfoReceived(getSubscriptionAlert());
        }

        @Override
        public void onFailure() {
            m_presenter.cancel();
            showFailure(getAlertDetailsProcessor().getErrorMessage());
        }
    };

    protected AbstractAlertState(ActivityStateBinder<?> binder) {
        super(binder);
        m_presenter = new RequestState(binder);
        m_messageState = binder.new MessageState();
    }

    public abstract AlertDetailsProcessor getAlertDetailsProcessor();

    public abstract int getFailedMessageId();

    public abstract int getAlertTypeId();

    public abstract void onAlertInfoReceived(AlertInfo alertInfo);

    public void onAlertSubmitted() {
    }

    protected AlertActionListener getRequestKey() {
        return m_requestKey;
    }

    public RequestState getPresenter() {
        return m_presenter;
    }

    /**
     * The alert read by the details processor; before any reply, the alert last stored.
     */
    public AlertInfo getSubscriptionAlert() {
        AlertInfo alert = getAlertDetailsProcessor().getAlert();
        return alert != null ? alert : AlertHelper.getStoredAlert();
    }

    protected void setSavedAlert(AlertInfo savedAlert) {
        m_savedAlert = savedAlert;
    }

    /**
     * Shows the progress while the save runs.
     */
    protected void prepareSave() {
        m_presenter.showProgress();
    }

    /**
     * Sends the alert to be created or updated; activate null keeps the alert's own state.
     */
    public void submitAlert(final boolean newAlert, final AlertInfo alert, final boolean dismissDialogs, final Boolean activate, final Runnable callback) {
        boolean active = (activate != null) ? activate.booleanValue() : alert.isEnabled();
        m_sendRequest.sendAlert(active, alert, new AlertActionListener() {
            @Override
            public void onSuccess() {
                Long id = m_sendRequest.getAlertId();
                if (newAlert && id != null) {
                    alert.setId(id);
                }
                onAlertSaved(true, activate, dismissDialogs ? callback : null);
                if (!dismissDialogs && callback != null) {
                    callback.run();
                }
            }

            @Override
            public void onFailure() {
                onAlertSaved(false, activate, null);
                showFailure(m_sendRequest.getErrorMessage());
            }
        });
    }

    /**
     * Takes the progress away; a saved alert runs the dismiss action and counts as submitted.
     */
    public void onAlertSaved(boolean alertSaved, Boolean suggestedTemporaryUnfires, Runnable dismissAction) {
        m_presenter.cancel();
        if (alertSaved) {
            if (dismissAction != null) {
                dismissAction.run();
            }
            onAlertSubmitted();
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        releaseState(m_messageState);
    }

    private void showFailure(String error) {
        String message = AppResources.getString(getFailedMessageId());
        m_messageState.showMessage((error == null || error.length() == 0) ? message : message + "\n" + error);
    }

    /**
     * Progress shown while a request of the alert state runs.
     */
    public static class RequestState extends ActivityStateBinder.ProgressDialogState {

        RequestState(ActivityStateBinder<?> binder) {
            binder.super(true);
        }

        public void cancel() {
            hideProgress();
        }
    }
}
