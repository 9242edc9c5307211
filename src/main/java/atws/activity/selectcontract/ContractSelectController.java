/*
 * Drives contract search and selection between the query screen (QueryContractActivity) and the
 * screens it opens, and registers itself with SubscriptionManager so it persists across activity
 * instances. The ContractSelector model runs searches and reports back through the listener
 * methods. Answers that match the latest searchText are pushed to the bound activity through
 * deferred states started here. Once contracts are picked, one of two things happens: an exit
 * state returns them to the caller, or contractSelectLoader opens an option chain, future spread,
 * web combo or fresh selection screen. subscribeAndLaunch waits for a contract record status, or
 * three seconds, before queuing the wheel launch on the worker thread.
 */
package atws.activity.selectcontract;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;

import app.control.Control;
import app.control.ContractRecord;
import app.control.MktDataAvailability;
import app.core.AppLog;
import app.prompt.ContractInfo;
import app.prompt.SearchType;
import app.prompt.ContractInfo;
import app.prompt.ResponseBase;
import app.prompt.SecType;

import atws.activity.combo.OptionChainActivity;
import atws.activity.combo.OptionChainController;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.activity.base.AddToWatchlistDialog;
import atws.activity.futurespread.FutureSpreadActivity;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.activity.contracts.ContractSelectionListener;
import atws.shared.activity.contracts.ContractSelector;
import atws.shared.app.WorkerThread;
import atws.shared.recordupdate.RecordDispatcher;
import atws.shared.recordupdate.RecordListener;
import atws.shared.util.RequestCodes;

import java.util.ArrayList;
import java.util.List;

import data.quote.Quote;

import fields.FieldIds;
import fields.FieldSet;

public class ContractSelectController extends ActivityStateBinder<AbstractContractSelectActivity> implements ContractSelectionListener {
    /**
     * Set by propagateSubscribed. When true, launched intents get FLAG_ACTIVITY_CLEAR_TOP, and
     * launchOptionChain first drops any existing option chain subscription.
     */
    private boolean clearTop;
    /**
     * Once true, unregisterQueryActivity no longer unregisters the query screen. It is set by
     * startWithIntent, by the plain contract-select launch and by setActive.
     */
    boolean launchedActivity;
    private RecordDispatcher recordSubscription;
    /**
     * Progress shown while a search runs; applySearch and showProgress start it, and hideProgress
     * ends it by clearing the current state.
     */
    private final ProgressDialogState pendingTask = new ActivityStateBinder.ProgressDialogState(
            true,
            null);
    /**
     * Progress state whose cancel callback is the fallback launch runnable posted by
     * subscribeAndLaunch.
     */
    private final RunnableQueue delayedRunner = new RunnableQueue();
    private final TypeGroupLoader typeGroupLoader = new TypeGroupLoader();
    /**
     * Groups from the last accepted onContractsLoaded; set to null when the answer is only a
     * message.
     */
    private ArrayList<ResponseBase> typeGroups;
    /**
     * Trimmed text of the latest search. Callbacks for any other requested symbol are ignored, so
     * late answers to earlier searches cannot overwrite the list.
     */
    private String searchText;
    /**
     * Cleared to null whenever new groups arrive; otherwise it is only read and written through
     * its accessors.
     */
    private Boolean pendingResult;
    private int typeGroupIndex;
    private SearchMode searchMode;
    /**
     * When true, the next startWithIntent finishes the current activity before launching.
     * finishIfRequested consumes it once, and an exit on the query screen drops it.
     */
    private boolean finishOnResult;
    /**
     * Started by setLoading; decides what the query screen opens for the model's current
     * selection.
     */
    private final DeferredState contractSelectLoader = new ActivityStateBinder.ActionState() {
        @Override
        public void onAction() {
            Activity activity = getActivity();
            if (activity instanceof QueryContractActivity) {
                // With the filter enabled, the selection leads to an option-type screen; otherwise
                // a fresh ContractSelectActivity is opened for a new pick.
                if (selectModel.getFilter().isEnabled()) {
                    if (selectModel.getSelected() != null) {
                        if (selectModel.isWebApp()) {
                            // An underlying future trades futures options; everything else trades
                            // plain options.
                            String tradingSecType = selectModel.getSelected().isFuture() ? SecType.FUTURES_OPTION.getCode() : SecType.OPTION.getCode();
                            ContractInfo contract = selectModel.getContractResponse();

                            // secType stays null for any contract that is not a stock, index or
                            // forex, and is passed as null to the web combo screen.
                            String secType = null;
                            if (SecType.STOCK.matchesCode(contract.getSecType())) {
                                secType = SecType.STOCK.getCode();
                            } else if (SecType.INDEX.matchesCode(contract.getSecType())) {
                                secType = SecType.INDEX.getCode();
                            } else if (contract.isForex()) {
                                secType = SecType.FOREX.getCode();
                            }

                            int conid = contract.getConId();
                            String exchange = contract.getExchange();
                            String symbol = contract.getSymbol();

                            Intent webAppIntent = WebAppComboActivity.getStartActivityIntent(activity, String.valueOf(conid), exchange, secType, symbol, tradingSecType, selectModel.getRequestKey());
                            startWithIntent(webAppIntent);

                        } else {
                            if (selectModel.getSelected().isSpread()) {
                                String requestedSymbol = selectModel.getSymbolText();
                                // More than one selected conid opens the spread screen with the
                                // whole list. A single conid opens it with the symbol text cut at
                                // the first '@'; e.g. "ABC@XYZ" gives "ABC".
                                if (selectModel.getSelection().getData().getItems().size() > 1) {
                                    List<String> selectedConids = new ArrayList<>();
                                    selectedConids.addAll(selectModel.getSelection().getData().getItems());
                                    Intent i = FutureSpreadActivity.getStartActivityIntent(activity, requestedSymbol, selectedConids, selectModel.getContractResponse().getExchange(), selectModel.getRequestKey(), activity.getIntent().getIntExtra("atws.intent.counter", -1));
                                    startWithIntent(i);
                                } else {
                                    String selectedConid = selectModel.getSelection().getData().getItems().get(0);
                                    Intent i = FutureSpreadActivity.getStartActivityIntent(activity, selectModel.getSymbolText().split("@")[0], selectedConid, selectModel.getContractResponse().getExchange(), selectModel.getRequestKey(), activity.getIntent().getIntExtra("atws.intent.counter", -1));
                                    startWithIntent(i);
                                }
                            } else if (selectModel.getSelected().isFuture()) {
                                launchOptionChain(activity, SecType.FUTURES_OPTION.getCode());
                            } else {
                                launchOptionChain(activity, SecType.OPTION.getCode());
                            }
                        }
                    } else {
                        // With no selected item, the plain option chain for the contract response
                        // is opened.
                        launchOptionChain(activity, SecType.OPTION.getCode());

                    }
                } else {
                    selectModel.reset();
                    // Set before launching, so unregisterQueryActivity stops unregistering activities
                    // from here on.
                    launchedActivity = true;
                    Intent intent = new Intent(activity,
                            ContractSelectActivity.class);
                    // The quick-add flag from setLoading is carried over, along with the caller's
                    // intent counter (-1 if absent), so the new screen sees the same values.
                    intent.putExtra("atws.selectcontract.quick_add_to_watchlist", quickAddToWatchlist);
                    intent.putExtra("atws.intent.counter", activity.getIntent().getIntExtra("atws.intent.counter", -1));
                    activity.startActivityForResult(intent,
                            RequestCodes.CONTRACT_SELECT);
                }
            } else {
                // Any other activity only logs an alert, and nothing is launched.
                if (activity != null) {
                    AppLog.logAlert("ContractSelect is called form activity=" + activity + "[" + activity.getClass().getName() + "];");
                } else {
                    AppLog.logAlert("Activity is null for ContractSelect");
                }
            }
        }
    };

    /**
     * Deferred exit that hands the picked contracts back. It reports itself stale once it has
     * finished a non-query activity, or has found no activity at all.
     */
    private abstract class ExitAction extends DeferredState {
        private boolean finishedFlag;

        protected ExitAction() {
            super(false);
        }

        @Override
        protected boolean isStale() {
            return finishedFlag;
        }

        @Override
        public void show() {
            Activity activity = getActivity();
            // On the query screen, the subclass exit runs, finishOnResult is dropped and this
            // state is cleared. finishedFlag stays false, so a later start can run it again.
            if (activity instanceof QueryContractActivity) {
                finishedFlag = false;
                finishOnResult = false;
                performExit();
                clearState(this);
            } else if (activity != null) {
                // Not on the query screen: hand the result back and close
                finishedFlag = true;
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else {
                finishedFlag = true;
            }
        }

        abstract void performExit();

        @Override
        protected void execute() {
        }
    }

    /**
     * Exit carrying the single contract passed to addChild.
     */
    private class SingleContractExit extends ExitAction {
        private ContractSelectedParcelable selectedContract;

        @Override
        void performExit() {
            AbstractContractSelectActivity activity = getActivity();
            if (activity != null) {
                ((QueryContractActivity) activity).exitActivity(selectedContract);
            }
        }

        private void setContract(ContractSelectedParcelable contract) {
            selectedContract = contract;
        }
    }

    /**
     * Exit carrying the array passed to onContractsSelected.
     */
    private class MultiContractExit extends ExitAction {
        private ContractSelectedParcelable[] selectedContracts;

        @Override
        void performExit() {
            ((QueryContractActivity) getActivity()).exitActivity(selectedContracts);
        }

        private void setSelection(ContractSelectedParcelable[] contracts) {
            selectedContracts = contracts;
        }
    }

    private final SingleContractExit singleExit = new SingleContractExit();

    private final MultiContractExit multiExit = new MultiContractExit();

    private final WheelLauncher wheelLauncher = new WheelLauncher();

    public enum SearchMode {
        QUERY_RESULT,
        RECENT_SEARCH,
        UNSPECIFIED
    }

    /**
     * Search model that reports its results back to this controller through the listener methods.
     */
    final ContractSelector selectModel = new ContractSelector(this);
    /**
     * Set by setLoading and forwarded to ContractSelectActivity in the launch intent.
     */
    boolean quickAddToWatchlist = false;
    /**
     * Rows from onQuotesLoaded, later handed to the watchlist dialog by bindDialog.
     */
    private List<Quote> recentContracts;

    public ContractSelectController(BaseSubscription.SubscriptionKey key) {
        super(key);
        SubscriptionManager.addSubscription(this);
    }

    ContractSelector getSelectModel() {
        return this.selectModel;
    }

    SearchMode getSearchMode() {
        return this.searchMode;
    }

    public Boolean getPendingResult() {
        return this.pendingResult;
    }

    public boolean isFinishOnResult() {
        return this.finishOnResult;
    }

    void setLaunchedActivity(boolean b) {
        this.launchedActivity = b;
    }

    void setSearchMode(SearchMode mode) {
        this.searchMode = mode;
    }

    void propagateSubscribed(boolean isSubscribed) {
        clearTop = isSubscribed;
    }

    public void setPendingResult(Boolean b) {
        this.pendingResult = b;
    }

    public void setFinishOnResult(boolean b) {
        this.finishOnResult = b;
    }

    /**
     * Marks launchedActivity before anything else, so the query screen stops being unregistered.
     * If no activity is bound, the intent is dropped but the flag stays set.
     */
    private void startWithIntent(Intent intent) {
        launchedActivity = true;
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        Activity activity = getActivity();
        if (activity != null) {
            // A requested finish runs before the launch and applies to the activity that starts
            // the next screen.
            finishIfRequested(activity);
            activity.startActivityForResult(intent, RequestCodes.CONTRACT_SELECT);
        }
    }

    public void finishIfRequested(Activity activity) {
        if (finishOnResult) {
            finishOnResult = false;
            activity.finish();
        }
    }

    /**
     * Builds the intent from the contract response's conid-exchange spec string and symbol. Under
     * clearTop, any existing option chain controller is unsubscribed and deactivated before the
     * new screen starts.
     */
    private void launchOptionChain(Activity activity, String tradingSecType) {
        Intent intent = OptionChainActivity.getStartActivityIntent(activity,
                selectModel.getContractResponse().conidExchange().getSpecString(), selectModel.getContractResponse().getSymbol(), tradingSecType, selectModel.getRequestKey(), activity.getIntent().getIntExtra("atws.intent.counter", -1));

        if (clearTop) {
            OptionChainController chain = SubscriptionManager.getOptionChain();
            if (chain != null) {
                SubscriptionManager.removeSubscription(chain);
                chain.setActive(false);
            }
        }
        startWithIntent(intent);
    }

    /**
     * Empties the query screen's list first (null groups, index 0) and marks the loader so its
     * running state counts as stale. It then starts progress and asks the model to search; the
     * answer comes back through onContractsLoaded or onSymbolResult.
     */
    void applySearch(String query, SearchType.Scope scope, String secTypes) {
        searchText = query.trim();
        Activity activity = getActivity();
        if (activity instanceof QueryContractActivity) {
            hideProgress();
            setSearchMode(SearchMode.UNSPECIFIED);
            ((QueryContractActivity) activity).typeGroupLoaded(null, null, 0);
        }
        typeGroupLoader.markReloadPending();
        pendingTask.start();
        selectModel.search(searchText, scope, secTypes);
    }

    /**
     * Searches again with a picked company: a name search also looks through the company names.
     */
    void searchContracts(String query, SearchType.Mode mode, String secTypes) {
        // Every mode other than NAME narrows the scope to SYMBOL.
        applySearch(query, mode == SearchType.Mode.NAME ? SearchType.Scope.SYMBOL_AND_COMPANY : SearchType.Scope.SYMBOL, secTypes);
    }

    // The follow-up screen is the active one, so the query screen is not registered again
    public void setActive(boolean active) {
        setLaunchedActivity(active);
    }

    void setTypeGroupIndex(int index) {
        typeGroupIndex = index;
    }

    @Override
    public void onContractsLoaded(String requestedSymbol, ArrayList<ResponseBase> typeGroups) {
        if (requestedSymbol.equals(searchText)) {
            this.typeGroups = typeGroups;
            typeGroupIndex = 0;
            pendingResult = null;
            typeGroupLoader.start();
        }
    }

    void showTypeGroups() {
        typeGroupLoader.start();
    }

    @Override
    public void onSymbolResult(String requestedSymbol, String result) {
        if (requestedSymbol.equals(searchText)) {
            typeGroups = null;
            typeGroupIndex = 0;
            onMessage(result);
            clearState(null);
        }
    }

    @Override
    public void setLoading(boolean b) {
        quickAddToWatchlist = b;
        contractSelectLoader.start();
    }

    @Override
    public void addChild(ContractSelectedParcelable selectedContract) {
        singleExit.setContract(selectedContract);
        singleExit.start();
    }

    @Override
    public void onContractsSelected(ContractSelectedParcelable[] selections) {
        multiExit.setSelection(selections);
        multiExit.start();
    }

    @Override
    public void showProgress() {
        pendingTask.start();
    }

    @Override
    public void onMessage(final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                AbstractContractSelectActivity activity = getActivity();
                if (activity != null) {
                    activity.showMessage(message);
                }
            }
        });
    }

    @Override
    protected void unregisterActivity(AbstractContractSelectActivity activity) {
        unregisterQueryActivity(activity);
    }

    // Only the query screen is unregistered, and only until it has launched a follow-up activity
    protected void unregisterQueryActivity(
            AbstractContractSelectActivity activity) {
        if (!launchedActivity && activity instanceof QueryContractActivity) {
            super.unregisterActivity(activity);
        }
    }

    @Override
    protected void onSubscribed() {
    }

    @Override
    protected void onUnsubscribe() {
    }

    @Override
    public void hideProgress() {
        clearState(null);
    }

    @Override
    public void onRefresh() {
        post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity instanceof ContractSelectActivity) {
                    ((ContractSelectActivity) activity).reload();
                }
            }
        });
    }

    @Override
    public void onQuotesLoaded(List<Quote> rows) {
        this.recentContracts = rows;
        post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.showDialog(127);
                }
            }
        });
    }

    /**
     * Both kinds of message go to the bound activity's snackbar; the page name and number are not
     * used.
     */
    public Dialog createDialog(Activity activity) {
        return new AddToWatchlistDialog(activity) {
            @Override
            protected void showMessageForPage(String msg, String pageName, int pageNum) {
                AbstractContractSelectActivity activity = ContractSelectController.this.getActivity();
                if (activity != null) {
                    activity.makeSnackbar(msg);
                }
            }

            @Override
            protected void showMessage(String msg) {
                AbstractContractSelectActivity activity = ContractSelectController.this.getActivity();
                if (activity != null) {
                    activity.makeSnackbar(msg);
                }
            }
        };
    }

    public void bindDialog(Dialog dialog) {
        ((AddToWatchlistDialog) dialog).setPages(recentContracts);
    }

    /**
     * Starts progress, then races a three-second timeout against the first status update of the
     * contract record. Whichever comes first calls launchWhenReady.
     */
    public void subscribeAndLaunch(final Intent intent, final ContractSelectedParcelable selected) {

        final ContractRecord record = Control.getInstance().requestContract(selected.getQuoteId());
        final FieldSet fieldSet = new FieldSet(FieldIds.CONID, FieldIds.SYMBOL, FieldIds.MKT_DATA_AVAILABILITY);

        showProgress();

        // Launches anyway if no status arrives within 3 seconds
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            public void run() {
                // Removing itself makes the timeout a no-op if the runnable is run first through
                // the progress cancel callback.
                handler.removeCallbacks(this);
                launchWhenReady(record, intent, selected, false);
            }
        };
        // The same runnable is also set as the progress cancel callback, so cancelling the
        // progress launches straight away.
        delayedRunner.postRunnable(runnable);
        handler.postDelayed(runnable, 3000);

        recordSubscription = new RecordDispatcher(new RecordListener() {
            @Override
            public void updateFromRecord(ContractRecord rec) {
                String code = rec.getStatusCode();
                // Updates without a status code are ignored and leave the timeout pending. The
                // first status cancels the timeout and launches, with reopen set when the
                // availability code is a waiting state.
                if (code != null) {
                    handler.removeCallbacks(runnable);
                    boolean reopen = MktDataAvailability.isWaiting(code);
                    launchWhenReady(rec, intent, selected, reopen);
                }
            }
        }, fieldSet);
        record.addDispatcher(recordSubscription);
    }

    /**
     * Detaches the record listener first, so later updates stop reaching it. The wheel launch is
     * then queued on the worker thread.
     */
    private void launchWhenReady(ContractRecord record, final Intent intent, final ContractSelectedParcelable selected, final boolean reopen) {
        record.removeDispatcher(recordSubscription);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                wheelLauncher.queueWheel(intent, selected, reopen);
            }
        };
        WorkerThread.getInstance().submit(runnable);
    }

    private class RunnableQueue extends ProgressDialogState {

        public RunnableQueue() {
            super(true);
        }

        /**
         * Stores the runnable as the cancel callback before starting, so the callback is in place
         * once the progress is shown.
         */
        private void postRunnable(Runnable runnable) {
            setCancelCallback(runnable);
            start();
        }
    }

    /**
     * Pushes typeGroups, searchText and typeGroupIndex to the query screen. checkEmptyList runs
     * only on the first action after each start.
     */
    private class TypeGroupLoader extends ActionState {
        private boolean loadedOnce;
        private boolean reloadPending;

        private TypeGroupLoader() {
        }

        @Override
        public void start() {
            loadedOnce = false;
            super.start();
        }

        @Override
        public void onAction() {
            Activity activity = getActivity();
            if (activity instanceof QueryContractActivity) {
                QueryContractActivity contractsActivity = (QueryContractActivity) activity;
                contractsActivity.typeGroupLoaded(typeGroups, searchText, typeGroupIndex);
                if (!loadedOnce) {
                    loadedOnce = true;
                    contractsActivity.checkEmptyList();
                }
            } else {
                // Any activity other than the query screen only gets a log entry, and the loader
                // clears itself.
                if (activity != null) {
                    AppLog.logWithFlag("TypeGroupLoaded is called form activity=" + activity + "[" + activity.getClass().getName() + "];", true);
                } else {
                    AppLog.logAlert("Activity is null for TypeGroupLoaded");
                }
                clearState(this);
            }
        }

        @Override
        public boolean releaseCurrent() {
            return false;
        }

        public void markReloadPending() {
            reloadPending = true;
        }

        @Override
        protected boolean isStale() {
            // A pending reload makes the state stale exactly once, and the flag is consumed by
            // that check.
            if (reloadPending) {
                reloadPending = false;
                return true;
            }
            return super.isStale();
        }
    }

    /**
     * Opens the wheel on the query screen with the intent, quote item and reopen flag captured by
     * queueWheel.
     */
    private class WheelLauncher extends ActionState {

        private ContractInfo wheelParams;
        private boolean reopenFlag;
        private Intent wheelIntent;

        private WheelLauncher() {
        }

        private void queueWheel(Intent intent, ContractSelectedParcelable selected, boolean reopen) {
            // A request that arrives while this state is already current is dropped. This covers
            // both the timeout and the record status reaching it.
            if (getCurrentState() == this) {
                return;
            }
            wheelIntent = intent;
            wheelParams = selected.getQuoteItem();
            reopenFlag = reopen;
            start();
        }

        @Override
        protected void onAction() {
            QueryContractActivity activity = (QueryContractActivity) getActivity();
            activity.openWheelIfAvailable(wheelIntent, wheelParams, reopenFlag);
        }
    }
}
