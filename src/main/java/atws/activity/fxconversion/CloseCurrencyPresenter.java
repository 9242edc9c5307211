/*
 * Drives a bottom-sheet screen that previews and submits a currency-closing order through a small
 * state machine. When data is set or the subscription starts, the machine chooses whether to load
 * the base currency, show a warning or request a preview. The preview order goes out through
 * Control with ConversionMessageHandler as its listener. That handler builds a
 * CloseCurrencyPreview from the reply, requests flags for each row and pushes the result to the
 * fragment; for a prompt reply it stores pendingRequest and starts the warning dialog, whose
 * chosen option is sent back on the worker thread. Unsubscribing sends a request with the
 * outstanding order id, removes the listener and resets all state.
 */
package atws.activity.fxconversion;

import android.app.Activity;
import android.app.Dialog;

import app.control.Control;
import app.core.AppLog;
import app.currency.cache.AvailableCurrenciesManager;
import app.currency.cache.CurrencyPair;
import app.prompt.PromptRequest;
import app.remotefile.RemoteFileLoader;
import atws.activity.base.ActivityHost;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orderparam.AbstractConfirmDialogBuilder;
import atws.shared.app.WorkerThread;
import atws.shared.dialogs.AbstractSuppressibleDialog;
import atws.shared.dialogs.SuppressibleDialog;
import atws.shared.flags.FlagLoader;
import callbacks.CurrencyPreviewPrompt;
import com.connection.connect.OutgoingMessage;
import handlers.MessageHandler;
import handlers.MessageListener;
import messages.Message2;
import messages.MessageProxy;
import messages.fields.MessageFields;

import java.util.List;

public class CloseCurrencyPresenter extends ActivityStateBinder {

    /**
     * A single listener instance is reused for every order sent, so onUnsubscribe can remove
     * exactly the one that was registered.
     */
    private ConversionMessageHandler messageHandler = new ConversionMessageHandler();
    /**
     * Label of the last sent order, set by sendOrder and passed to sendFixMessageRequest on
     * unsubscribe before being cleared.
     */
    private String orderId;
    /**
     * Starts as NULL so the first resolveState call picks a real state; onUnsubscribe resets it to
     * NULL so the next subscription decides again.
     */
    private CloseCurrencyBottomSheetFragment.ScreenState state = CloseCurrencyBottomSheetFragment.ScreenState.NULL;

    /**
     * Latest parsed preview reply; it is null until a preview arrives, and sendPreviewRequest does
     * nothing while it is null.
     */
    private CloseCurrencyPreview preview;
    /**
     * Prompt received from the server that the warning dialog is built from; it is cleared once an
     * option is chosen or on unsubscribe.
     */
    ConversionOrderRequest pendingRequest;
    List<String> currencies;
    String account;
    long amount;
    long quantity;
    /**
     * The dialog is created on demand from pendingRequest; returning null when there is no
     * activity or no request means nothing is shown.
     */
    private DialogState warningDialog = new DialogState() {
        @Override
        protected Dialog createDialog() {
            Activity host = getActivity();
            ConversionOrderRequest pendingRequest = CloseCurrencyPresenter.this.pendingRequest;
            if (host == null || pendingRequest == null) {
                return null;
            }
            return new ConversionRequestTask(pendingRequest).createDialog(host, 146, false);
        }
    };

    /**
     * Deferred step for LOAD_BASE_CURRENCY, cleared by the fetchBaseCurrency callback on both
     * success and error.
     */
    private DeferredState loadBaseCurrency = new DeferredState(false) {
        @Override
        protected void execute() {
            fetchBaseCurrency();
        }
    };

    /**
     * Deferred step for LOAD_PREVIEW that builds the order from the fields stored by setData,
     * which the constructor always calls first; it is cleared when the preview reply arrives.
     */
    private DeferredState loadPreview = new DeferredState(false) {
        @Override
        protected void execute() {
            sendOrder(CloseCurrencyOrder.create(currencies, account, amount, quantity));
        }
    };

    public CloseCurrencyPresenter(BaseSubscription.SubscriptionKey key, List<String> currencies, String account, long amount, long quantity) {
        super(key);
        setData(currencies, account, amount, quantity);
    }

    @Override
    public ActivityHost getFragment() {
        return closeCurrencyFragment();
    }

    public CloseCurrencyBottomSheetFragment closeCurrencyFragment() {
        return (CloseCurrencyBottomSheetFragment) super.getFragment();
    }

    public CloseCurrencyBottomSheetFragment.ScreenState state() {
        return state;
    }

    public void setScreenState(CloseCurrencyBottomSheetFragment.ScreenState newState) {
        this.state = newState;
    }

    /**
     * Stores the order inputs and resolves the initial state; the volume argument is kept in
     * quantity.
     */
    protected void setData(List<String> currencies, String account, long amount, long volume) {
        this.currencies = currencies;
        this.account = account;
        this.amount = amount;
        this.quantity = volume;
        resolveState();
    }

    /**
     * Called from setData and onSubscribed; because it only acts on NULL, the second call changes
     * anything only after onUnsubscribe has reset the state.
     */
    private void resolveState() {
        // A state that is already set, for example after setScreenState with a non-NULL value, is
        // left alone.
        if (CloseCurrencyBottomSheetFragment.ScreenState.isNull(state)) {
            // If the warning is suppressed, skip directly to loading; otherwise show the warning, loading the base currency first if missing
            if (AbstractSuppressibleDialog.isSuppressed(144)) {
                state = CloseCurrencyBottomSheetFragment.ScreenState.LOAD_PREVIEW;
            } else {
                if (AvailableCurrenciesManager.INSTANCE.hasBaseCurrency()) {
                    state = CloseCurrencyBottomSheetFragment.ScreenState.SHOW_WARNING;
                } else {
                    state = CloseCurrencyBottomSheetFragment.ScreenState.LOAD_BASE_CURRENCY;
                }
            }
        }
    }

    /**
     * Resolves the state again, which matters after a previous unsubscribe, then starts the
     * matching deferred step; SHOW_WARNING starts nothing here.
     */
    @Override
    protected void onSubscribed() {
        resolveState();
        if (state == CloseCurrencyBottomSheetFragment.ScreenState.LOAD_PREVIEW) {
            loadPreview.start2();
        } else if (state == CloseCurrencyBottomSheetFragment.ScreenState.LOAD_BASE_CURRENCY) {
            loadBaseCurrency.start2();
        }
    }

    /**
     * Steps run in order: report the outstanding order id, forget it, detach the listener so late
     * replies are not handled, drop cached data, and reset the state so a later subscription
     * starts over.
     */
    @Override
    protected void onUnsubscribe() {
        Control.getInstance().sendFixMessageRequest(orderId);
        orderId = null;
        Control.getInstance().removeListener(messageHandler);
        preview = null;
        pendingRequest = null;
        state = CloseCurrencyBottomSheetFragment.ScreenState.NULL;
    }

    @Override
    protected void onAttachBase(ActivityHost fragment) {
        // Flag file loads redraw the fragment as each flag arrives; the immediate call shows
        // whatever preview is cached, passing false for subscribed.
        FlagLoader.getInstance().addListener(connectionListener);
        propagateSubscribed(false);
    }

    @Override
    protected void onUnbindBaseHook(ActivityHost fragment) {
        FlagLoader.getInstance().removeListener(connectionListener);
    }

    public void fetchBaseCurrency() {
        // Both callbacks end the same way, clearing the deferred step and showing the warning, so
        // a failed lookup still lets the user continue; the error is only logged.
        AvailableCurrenciesManager.INSTANCE.requestBaseCurrency(new AvailableCurrenciesManager.AvailableCurrenciesCallback() {
            @Override
            public void onResult(List<CurrencyPair> pairs) {
                clearState(loadBaseCurrency);
                showInitialWarning();
            }

            @Override
            public void onError(String errorMsg) {
                clearState(loadBaseCurrency);
                showInitialWarning();
                AppLog.logAlert("Could not get base currency: " + errorMsg);
            }
        });
    }

    public void loadPreview() {
        loadPreview.start2();
    }

    /**
     * The message label is stored as orderId before sending, so onUnsubscribe can refer to this
     * order.
     */
    public void sendOrder(Message2 m) {
        orderId = m.getLabel();
        Control.getInstance().send(m, messageHandler);
    }

    public void requestFromCurrencyPreview() {
        sendPreviewRequest(true);
    }

    public void requestSellPreview() {
        sendPreviewRequest(false);
    }

    /**
     * When fromCurrency is true the request uses the preview's source currency, otherwise its
     * target; it is sent with no listener, so no reply is handled here.
     */
    private void sendPreviewRequest(boolean fromCurrency) {
        if (preview != null) {
            ConversionOrderRequest r = new ConversionOrderRequest(
                    preview.getAccountId(),
                    fromCurrency ? preview.getCurrencyFrom() : preview.getCurrencyTo()
            );
            Control.getInstance().send((OutgoingMessage) r, (MessageListener) null);
        }
    }

    /**
     * subscribed is true only right after a fresh preview arrives; attaching and flag loads pass
     * false.
     */
    private void propagateSubscribed(boolean subscribed) {
        if (closeCurrencyFragment() != null) {
            closeCurrencyFragment().updateFromPreviewResponse(preview, subscribed);
        }
    }

    private void showInitialWarning() {
        if (closeCurrencyFragment() != null) {
            closeCurrencyFragment().showInitialWarning();
        }
    }

    /**
     * Routes replies for the sent order: a CL type with order type C means the order was
     * submitted, an R type carries a preview (B) or a prompt (T), and anything else is ignored.
     */
    private class ConversionMessageHandler extends MessageHandler implements CurrencyPreviewPrompt {
        @Override
        protected void handleMessage(MessageProxy m) {
            String type = m.getField(35);
            String header = MessageFields.ORDER_TYPE.getValue(m.getFieldMap());
            if (AppLog.isEqual("CL", type) && AppLog.isEqual("C", header)) {
                if (closeCurrencyFragment() != null) {
                    closeCurrencyFragment().onOrderSubmittedResponse(null);
                }
            } else {
                if ("R".equals(type)) {
                    if ("B".equals(header)) {
                        // The preview is replaced, the load step cleared and flags requested for
                        // both sides of each row before the fragment is updated; flags that finish
                        // later trigger another update through connectionListener.
                        preview = new CloseCurrencyPreview(m);
                        clearState(loadPreview);

                        for (CloseCurrencyPreview.PreviewRow r : preview.getRows()) {
                            FlagLoader.getInstance().loadFlag(r.getFlagFrom());
                            FlagLoader.getInstance().loadFlag(r.getFlagTo());
                        }

                        propagateSubscribed(true);
                    } else if ("T".equals(header)) {
                        pendingRequest = new ConversionOrderRequest(m);
                        // The warning dialog is started through post instead of directly inside
                        // this handler callback.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                warningDialog.start3();
                            }
                        });
                    }
                }
            }
        }

        @Override
        protected void showMessage(String message) {
            if (closeCurrencyFragment() != null) {
                closeCurrencyFragment().onOrderSubmittedResponse(message);
            }
        }
    }

    /**
     * Builds the confirmation dialog for a pending prompt; selecting any option ends the warning
     * state and sends the answer.
     */
    class ConversionRequestTask extends AbstractConfirmDialogBuilder {
        public ConversionRequestTask(ConversionOrderRequest request) {
            super(request);
        }

        @Override
        protected SuppressibleDialog.OptionListener createOptionListener(final SuppressibleDialog dialog) {
            return new SuppressibleDialog.OptionListener() {
                @Override
                public void onOptionSelected(final String option) {
                    // The warning state and pendingRequest are cleared before the send is queued
                    // on WorkerThread.
                    clearState(warningDialog);
                    pendingRequest = null;
                    WorkerThread.getInstance().submit(new Runnable() {
                        @Override
                        public void run() {
                            // The reply carries the request key, the chosen option and flags
                            // computed from the dialog.
                            Control.getInstance().send((OutgoingMessage) new ConversionOrderRequest(getKey(), option, computeFlags((AbstractSuppressibleDialog) dialog)), (MessageListener) null);
                        }
                    });
                }
            };
        }
    }

    /**
     * Every loaded file triggers a redraw; the url and path are not checked.
     */
    private final RemoteFileLoader.FileLoadListener connectionListener = new RemoteFileLoader.FileLoadListener() {
        @Override
        public void onFileLoaded(String url, String path) {
            propagateSubscribed(false);
        }
    };

    static class ConversionOrderRequest extends PromptRequest {

        public ConversionOrderRequest(MessageProxy proxy) {
            super(proxy);
        }

        public ConversionOrderRequest(String account, String previewValue) {
            super(account, previewValue);
        }

        public ConversionOrderRequest(String secretKey, String previewValue, int confirmFlags) {
            super(secretKey, previewValue, confirmFlags);
        }

        /**
         * Returns true unconditionally, so the request counts as ready as soon as it is built.
         */
        @Override
        public boolean isReady() {
            return true;
        }
    }
}
