/*
 * Holds the editable state of the trading-assistant alert behind an activity that implements
 * MtaView: it loads the alert, keeps a private working copy, adds items for a picked contract and
 * submits the copy through the inherited alert machinery. getAlertInfo lazily copies the
 * subscription alert, and buildAlertMessage and saveAlert both act on that copy. The saving and
 * alertAdded flags gate what loadAlert and onAlertInfoReceived may change, and the nested
 * FutureRollState shows a confirmation dialog after a future is picked. Closing that dialog
 * triggers save, and a finished save releases the dialog state.
 */
package atws.shared.activity.mta;

import android.app.Activity;
import android.app.Dialog;

import alerts2.AlertCategory;
import alerts2.AlertDetailsProcessor;
import alerts2.AlertInfo;
import alerts2.AlertKeys;

import app.control.Control;
import app.core.AppLog;
import data.quote.Quote;
import app.table.OrderRow;
import app.mta.MtaAlertDetails;
import app.mta.MtaDefaults;
import app.prompt.SecType;

import atws.shared.localization.AppResources;
import atws.shared.activity.alert.AbstractAlertState;
import atws.shared.activity.alert.AlertHelper;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.app.WorkerThread;
import atws.shared.connection.Providers;
import atws.shared.dialogs.SuppressibleDialog;
import atws.shared.persistent.ApplicationSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MtaAlertState extends AbstractAlertState {

    /**
     * Serves as the details processor for the superclass; loadAlert asks it to request the alert
     * under the current request key.
     */
    private final MtaAlertDetails loadingState = new MtaAlertDetails();
    /**
     * Maps a view id to an on/off value; ids that were never set read back as null.
     */
    private Map<Integer, Boolean> flags = new HashMap<>();
    /**
     * Set once a contract's items have been appended, after which loadAlert skips reloading so
     * those unsaved items are not replaced.
     */
    private boolean alertAdded;
    /**
     * True from saveAlert until the next loadAlert; while it is set, incoming alert info is stored
     * but not pushed into the view.
     */
    private boolean saving;
    private FutureRollState futureRollState = new FutureRollState();
    /**
     * Working copy edited by this state; it is assigned only in getAlertInfo and is not replaced
     * afterwards here.
     */
    private AlertInfo alertInfo;

    public MtaAlertState(ActivityStateBinder<?> binder, MtaView controller) {
        super(binder);
        Providers.getActivityProvider().addActivity(binder);
    }


    @Override
    public AlertDetailsProcessor getAlertDetailsProcessor() {
        return loadingState;
    }

    @Override
    public int getFailedMessageId() {
        return AppResources.StringIds.MTA_ALERT_FAILED;
    }

    private static Control getControl() {
        return Control.getInstance();
    }


    /**
     * Returns null when there is no activity or the activity does not implement MtaView, so
     * callers check before using it.
     */
    protected MtaView getMtaView() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof MtaView) {
            return (MtaView) activity;
        } else {
            return null;
        }
    }


    @Override
    public void onAlertInfoReceived(AlertInfo alertInfo) {
        // The received alert is always stored, even when the view is not updated.
        AlertHelper.storeAlert(alertInfo);
        if (!saving && getMtaView() != null) {
            getMtaView().updateFromAlertInfo(alertInfo);
        }
    }

    public AlertInfo getAlertInfo() {
        AlertInfo alert = getSubscriptionAlert();
        // Copies the subscription alert only on the first call that finds one; edits then go to
        // the copy, and it stays null while no subscription alert exists.
        if (alertInfo == null && alert != null) {
            alertInfo = alert.copy();
        }
        return alertInfo;
    }

    @Override
    public void onAlertSubmitted() {
        if (getMtaView() != null) {
            getMtaView().alertSubmited();
        }
    }

    @Override
    public void loadAlert() {
        AlertInfo alertInfo = getSubscriptionAlert();
        // Reloads only when no contract was added locally and either no alert exists yet or the
        // existing alert's key is set.
        if (!alertAdded && (alertInfo == null || !AlertKeys.isNullOrUnset(alertInfo.getKey()))) {
            getPresenter().cancel();
            // Clearing saving lets the reloaded alert info reach the view again.
            saving = false;
            loadingState.request(getRequestKey(), true);
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        releaseState(getPresenter());
        releaseState(getFutureRollState());
    }

    public void onAlertClosed(ActivityStateBinder.AbstractState state) {
        // Only the future-roll dialog state leads to a save; any other state, or null, is ignored.
        if (state != null) {
            if (state == getFutureRollState()) {
                save();
            }
        }
    }


    public Boolean getFlag(int id) {
        return flags.get(id);
    }

    public void setFlag(int id, Boolean value) {
        flags.put(id, value);
    }

    /**
     * The message of a contract's alert items: its symbol and type as the trading assistant lists them.
     */
    public static String alertMessage(Quote quote) {
        // Picks one of five layouts from the security type and which of symbol, local symbol and
        // description are present. Example: a warrant with ticker T, local symbol "ABC (C 12)" and
        // short label L finds "(" at index 4 and yields "T ABC L (C 12)". A quote with symbol S
        // and no local symbol yields "S L".
        StringBuilder sb = new StringBuilder();
        String symbol = quote.getSymbol();
        String localSymbol = quote.getLocalSymbol();
        String desc = quote.getDescription();
        SecType sectType = SecType.forCode(quote.getSecTypeCode());
        String code = sectType.getShortLabel();
        String ticker = quote.getTicker();

        if (SecType.CFD.getShortLabel().equalsIgnoreCase(code)) {
            sb.append(ticker).append(" ").append(code);
        } else if (SecType.WARRANT.getShortLabel().equalsIgnoreCase(code) && !AppLog.isEmpty(localSymbol)) {
            sb.append(ticker).append(" ");
            int idx = localSymbol.indexOf("(");
            if (idx < 0) {
                sb.append(localSymbol).append(" ").append(code);
            } else {
                // The text before "(" keeps its trailing space, so the label follows it directly
                // and the bracketed part follows after one more space.
                sb.append(localSymbol.substring(0, idx)).append(code).append(" ").append(localSymbol.substring(idx));
            }
        } else if (!AppLog.isEmpty(symbol) && !AppLog.isEmpty(localSymbol)) {
            sb.append(symbol).append(" ").append(localSymbol);
        } else if (!AppLog.isEmpty(symbol) && AppLog.isEmpty(localSymbol)) {
            sb.append(symbol).append(" ").append(code);
        } else {
            sb.append(ticker);
            if (!AppLog.isEmpty(desc)) {
                sb.append(" ").append(code).append(" (").append(desc).append(")");
            } else {
                sb.append(" ").append(code);
            }
        }

        // For currency pairs the ticker is put in front of whatever was built above, so it can
        // appear twice.
        if (OrderRow.isCurrencyPair(quote.getSecTypeCode())) {
            sb = new StringBuilder(quote.getTicker()).append(" ").append(sb);
        }
        return sb.toString();
    }

    public void buildAlertMessage(ContractSelectedParcelable csp) {
        Control control = getControl();
        MtaDefaults.ContractDefaults conDef = control.getAccountState().getContractDefaults();
        // Appends two items built from the account's contract defaults to the working copy;
        // getAlertInfo must already return an alert here.
        getAlertInfo().getItems().addAll(createAlertItems(csp.getQuoteId(), alertMessage(csp.getQuote()), conDef.getMin2(), conDef.getMax2()));
        setFlag(AppResources.ViewIds.mta_mkt, true);
        alertAdded = true;
    }


    /**
     * Builds two items for the same contract id, category, type "o" and message. The first holds
     * min with operator "<=" and the second holds max with ">=". Example: min 90 and max 110 give
     * values "90.0" and "110.0" through String.valueOf. The list comes from Arrays.asList, so it
     * has a fixed size, and callers copy it with addAll.
     */
    public static List<AlertInfo.AlertItem> createAlertItems(String conId, String msg, double min, double max) {
        AlertInfo.AlertItem upVal = new AlertInfo.AlertItem();
        upVal.setSymbol(conId);
        upVal.setCategory(AlertCategory.SEPTENARY.getId());
        upVal.setValue(String.valueOf(min));
        upVal.setOperator("<=");
        upVal.setType("o");
        upVal.setMessage(msg);

        AlertInfo.AlertItem downVal = new AlertInfo.AlertItem();
        downVal.setSymbol(conId);
        downVal.setCategory(AlertCategory.SEPTENARY.getId());
        downVal.setValue(String.valueOf(max));
        downVal.setOperator(">=");
        downVal.setType("o");
        downVal.setMessage(msg);

        return Arrays.asList(upVal, downVal);
    }

    /**
     * Saves and dismisses dialogs, with nothing to run afterwards.
     */
    public void save() {
        saveAlert(true, null);
    }

    public void saveAlert(boolean dismissDialogs, Runnable runnable) {
        AlertInfo alert = getAlertInfo();
        // Without an alert id nothing is submitted; the attempt is only logged.
        if (alert.getAlertId() != null) {
            if (!ApplicationSettings.instance.isMtaCreated()) {
                ApplicationSettings.instance.setMtaCreated(true);
            }

            // The saving flag is set before submitting, so alert info that arrives during the save
            // does not overwrite the view.
            saving = true;
            prepareSave();

            super.submitAlert(false, alert, dismissDialogs, null, runnable);
        } else {
            AppLog.logAlert("Can't save MTA alert, since MTA alertID is missed.");
        }

    }


    @Override
    public void onAlertSaved(final boolean alertSaved, final Boolean suggestedTemporaryUnfires, final Runnable dismissAction) {
        // The future-roll dialog state is released before the saved alert is stored and recorded
        // as the saved copy, and only then does the superclass handle the result.
        releaseState(getFutureRollState());
        AlertInfo alert = getAlertInfo();
        if (alert != null) {
            AlertHelper.storeAlert(alert);
            setSavedAlert(alert.copy());
        }
        super.onAlertSaved(alertSaved, suggestedTemporaryUnfires, dismissAction);
    }

    public void showFutureRoll() {
        futureRollState.confirmRoll();
    }

    /**
     * Confirmation dialog shown after a future is chosen. confirmRoll marks it current on the
     * worker thread, and the dialog's OK option releases it; both then ask the controller to
     * re-check.
     */
    private class FutureRollState extends ActivityStateBinder.ManagedDialogState {
        private boolean confirmed;

        @Override
        protected boolean isStale() {
            // Reports stale once confirmRoll has run, until onPrepare clears the flag again.
            return confirmed;
        }

        public FutureRollState() {
            // the dialog state is bound to the controller instance
            MtaAlertState.this.getController().super();
        }

        public void confirmRoll() {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Runs on the worker thread: it marks the state current and confirmed, then
                    // asks the controller to check again.
                    markCurrent();
                    confirmed = true;
                    getController().scheduleCheck();
                }
            };
            WorkerThread.getInstance().submit(runnable);
        }

        @Override
        protected void onPrepare() {
            confirmed = false;
            super.onPrepare();
        }

        @Override
        protected Dialog createDialog() {
            // Returns null when the controller has no activity, so no dialog is built then.
            Activity activity = getController().getActivity();
            if (activity != null) {
                SuppressibleDialog dialog = new SuppressibleDialog(activity, getDialogId(),
                        "FutureRollMsgState", true, false);
                dialog.setMessageId(AppResources.StringIds.MTA_FUT_ROLL_MSG);
                dialog.setTitle(AppResources.getString(AppResources.StringIds.CONFIRM));
                List<String> opts = new ArrayList<>();
                opts.add(AppResources.getString(AppResources.StringIds.OK) + "|s");
                dialog.showOptions(opts, null, new Runnable() {
                    @Override
                    public void run() {
                        releaseCurrent();
                        getController().scheduleCheck();
                    }
                }, null);
                return dialog;
            }
            return null;
        }

        @Override
        public int getDialogId() {
            // The same id that MtaPresenter.onCreateDialog routes to createFutureRollDialog.
            return 72;
        }
    }

    private FutureRollState getFutureRollState() {
        return futureRollState;
    }

    public Dialog createFutureRollDialog() {
        return futureRollState.getDialog();
    }


    @Override
    public int getAlertTypeId() {
        // Fixed type id that this state reports to the superclass.
        return 58;
    }
}
