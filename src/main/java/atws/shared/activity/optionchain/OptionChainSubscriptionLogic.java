/*
 * Drives the option-chain screen's server traffic and the state behind it. requestCombo asks for
 * the chain's expiries, strike lists and exchange choices; InitialProcessor stores them, and
 * applyExpiries and updateUi bind them into rowModel and push them to chainView. Per-page
 * requestStrikes and requestLegDetails then fill each expiry's rows, and the first leg-details
 * reply triggers one stock-leg request. Every request key is kept so unsubscribe can cancel it,
 * replies are moved to the UI thread through runOnUi, and failures land in errorMessage and
 * errorAction while refreshRunnable releases the progress dialog.
 */
package atws.shared.activity.optionchain;

import android.app.Activity;
import android.content.Intent;

import app.control.Control;
import app.control.ContractRecord;
import app.control.MessageType;
import app.control.MktDataAvailability;
import app.core.AppLog;
import app.core.ExpiryData;
import app.core.ObjectList;
import app.core.StringUtils;

import app.prompt.SecType;
import app.prompt.Side;

import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.app.WorkerThread;
import atws.shared.connection.Providers;
import atws.shared.persistent.DataAvailabilityItem;
import atws.shared.persistent.OptionChainFilter;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.recordupdate.RecordDispatcher;
import atws.shared.ui.table.BaseLayoutManager;

import combo.ComboModel;
import combo.LegContract;
import combo.LegDetailsResult;
import combo.OptionChainRequest;
import combo.RequestProcessor;
import combo.SelectedLeg;
import combo.StockLeg;

import data.quote.Quote;

import fields.FieldIds;
import request.RequestFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subclasses supply showContracts and may override onDetailsLoaded; the inner RequestProcessor
 * classes read and write this outer instance's fields, so a reply changes the state the UI reads
 * next.
 */
public abstract class OptionChainSubscriptionLogic {
    private final ComboModel comboModel = new ComboModel();
    private boolean active;
    protected final List<Quote> legList;
    private LegSubscriptionSet legSubscriptions;
    private final String symbol;
    protected final ActivityStateBinder<?> baseActivity;
    /**
     * Holds one page per expiry; unsubscribe resets it, and an exchange or settings change clears
     * it.
     */
    private final HeartbeatResponse rowModel;
    protected OptionChainBridge chainView;
    private RecordDispatcher callSubscription;
    private RecordDispatcher putSubscription;
    private String exchange;
    private ExpiryData exchanges;
    private final String secType;
    protected ContractRecord marketDataProvider;
    private String currentSymbol;
    /**
     * strikes and standardDeviation go into every requestStrikes call; timePeriod and tradingClass
     * go into requestCombo. All four are set only by loadSettings.
     */
    private String strikes;
    private String standardDeviation;
    private String timePeriod;
    private String tradingClass;
    private boolean display;
    /**
     * Submitted to WorkerThread after each initial reply, combo reply and error, so the dialog
     * started by start2 is released however the request ends.
     */
    private final Runnable refreshRunnable;
    /**
     * Grows by one key per sendRequest; unsubscribe sends each key back to Control to end that
     * request.
     */
    private final ArrayList<String> subscribedKeys;
    private final ActivityStateBinder.ProgressDialogState progressState;
    /**
     * Null until the initial reply arrives, and set back to null by a settings change; onResume
     * uses this to choose between asking again and rebuilding the UI.
     */
    private ExpiryData callExpiries;
    private ExpiryData futUnderlyings;
    private boolean pending;
    /**
     * Null while no initial request has failed; onResume does not re-request while it is set, and
     * unsubscribe clears it.
     */
    private PostAction errorAction;
    private String errorMessage;
    /**
     * Static, so every chain screen in the process shares it, keyed by symbol; used only outside
     * paper trading, where the choice is not written to PersistentStore.
     */
    private static final Map<String, String> exchangeCache = new ConcurrentHashMap<String, String>(100);
    /**
     * Fallback expiry shown by applyExpiry when pendingExpiry is not among callExpiries.
     */
    private String regularExpiry;
    private ExpiryData regularExpiries;
    private ExpiryData callStrikes;
    private ExpiryData putStrikes;
    private boolean comboMode;
    /**
     * Lets only the first leg-details reply after requestCombo trigger requestStockLegDetails.
     */
    private boolean legDetailsLoaded;
    private final String conid;
    /**
     * Expiry to show next; applyExpiry consumes it whether or not it is used.
     */
    private String pendingExpiry;

    /**
     * What the screen does after a failure: InitialProcessor maps code 1 to OPEN_SETTINGS and any
     * other code to CLOSE_SCREEN, while later requests report NOTHING.
     */
    public enum PostAction {
        NOTHING,
        CLOSE_SCREEN,
        OPEN_SETTINGS
    }

    public OptionChainSubscriptionLogic(ActivityStateBinder<?> baseActivity, OptionChainBridge chainView, String symbol, String conid, String secType, ContractRecord marketDataProvider) {
        this.legList = new ArrayList<Quote>();
        this.exchanges = new ExpiryData();
        this.futUnderlyings = new ExpiryData();
        this.pending = false;
        // The runnable reads progressState through the outer instance when it runs, so the field
        // assigned a few lines below is set before any submit can run it.
        this.refreshRunnable = new Runnable() {
            @Override
            public void run() {
                OptionChainSubscriptionLogic.this.progressState.releaseCurrent();
                OptionChainSubscriptionLogic.this.baseActivity.scheduleCheck();
            }
        };
        this.subscribedKeys = new ArrayList<String>();
        this.active = true;
        this.baseActivity = baseActivity;
        this.chainView = chainView;
        this.progressState = baseActivity.new ProgressDialogState(true, null);
        this.symbol = symbol;
        this.conid = conid;
        this.marketDataProvider = marketDataProvider;
        // Reads the exchange stored for this symbol, or null if none, before any request is sent,
        // so requestCombo asks for the last chosen exchange.
        this.exchange = loadExchange(symbol);
        this.secType = secType;
        this.rowModel = new HeartbeatResponse();
        currentSymbol = symbol;
        Providers.getActivityProvider().addActivity(baseActivity);
        // initial is true, so the stored values are loaded without clearing rows or notifying
        // chainView.
        loadSettings(true);
    }

    public HeartbeatResponse getRowModel() {
        return rowModel;
    }

    /**
     * The row of the at-the-money strike on the expiry shown now, or null before its strikes have
     * arrived.
     */
    public OptionChainData getOptionChainData() {
        // Compares each row's strike label with the page's ATM strike by equals and returns the
        // first match; null also comes back when no label matches.
        DataDeliveryResult page = rowModel.getExpiryInfo();
        if (page != null) {
            for (OptionChainData row : page.getRows()) {
                if (row.getStrikeLabel().equals(page.getAtmStrike())) {
                    return row;
                }
            }
        }
        return null;
    }

    public boolean isComboMode() {
        return comboMode;
    }

    public ComboModel getComboModel() {
        return comboModel;
    }

    public boolean isActive() {
        return active;
    }

    public List<Quote> getLegs() {
        return legList;
    }

    public RecordDispatcher getCallSubscription() {
        return callSubscription;
    }

    public RecordDispatcher getPutSubscription() {
        return putSubscription;
    }

    public boolean isPending() {
        // pending only counts for OPTION and STOCK sec types, the same test checkPending applies
        // when it sets it.
        return pending && isOptionOrStock();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public PostAction getErrorAction() {
        return errorAction;
    }

    public String getSecType() {
        return secType;
    }

    public String getSymbol() {
        return symbol;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCallSubscription(RecordDispatcher callSubscription) {
        this.callSubscription = callSubscription;
    }

    public void setPutSubscription(RecordDispatcher putSubscription) {
        this.putSubscription = putSubscription;
    }

    public void setChainView(OptionChainBridge chainView) {
        this.chainView = chainView;
    }

    /**
     * Adds the call list, telling the provider whether a put list follows, then the put list; the
     * adapter is refreshed only while an activity is attached.
     */
    public void subscribe() {
        if (callSubscription != null) {
            marketDataProvider.addList(callSubscription, putSubscription != null);
        }
        if (putSubscription != null) {
            marketDataProvider.addList(putSubscription);
        }
        Providers.getActivityProvider().addActivity(baseActivity);
        if (baseActivity.getActivity6() != null)
            chainView.refreshAdapter();
        AppLog.logWithFlag("OptionChain subscribed", true);
    }

    /**
     * Cancels every request sent so far, removes the lists in the same order subscribe added them,
     * and resets rowModel; clearing errorAction lets the next onResume with no expiries request
     * the chain again.
     */
    public void unsubscribe() {
        Control control = Control.getInstance();
        for (String key : subscribedKeys) {
            control.sendFixMessageRequest(key);
        }
        if (callSubscription != null) {
            marketDataProvider.removeList(callSubscription, putSubscription != null);
        }
        if (putSubscription != null) {
            marketDataProvider.removeList(putSubscription);
        }
        rowModel.reset();
        errorAction = null;
        AppLog.logWithFlag("OptionChain unsubscribed", true);
    }

    public void scheduleRefresh() {
        WorkerThread.getInstance().submit(refreshRunnable);
    }

    /**
     * An empty current exchange stands for the first listed exchange. Example: exchange null,
     * exchanges "A","B": changeExchange("A") returns false and nothing is sent, while "B" leaves
     * combo mode, clears rows, requests the chain for B and stores B for this symbol.
     */
    public boolean changeExchange(String newExchange) {
        String currentExchange = exchange;
        if (AppLog.isEmpty(currentExchange) && !exchanges.isEmpty()) {
            currentExchange = exchanges.get(0);
        }
        boolean changed = !AppLog.equalsIgnoreEmpty(currentExchange, newExchange);
        if (changed) {
            comboMode = false;
            resetState();
            rowModel.clear();
            exchange = newExchange;
            requestCombo();
            saveExchange(symbol, newExchange);
        }
        return changed;
    }

    /**
     * Global settings hold strikes, standard deviation and display; per-symbol settings hold time
     * period and trading class. A change to any of the first four marks the chain dirty, and only
     * a non-initial call then rebuilds it.
     */
    public void loadSettings(boolean initial) {
        PersistentStore store = UserPersistentStorage.getInstance();
        if (store != null) {
            Map<String, String> global = store.getChainData();
            Map<String, String> perSymbol = store.getChainForUnderlying(symbol);
            String strikesKey = global.get("STRIKES");
            String strikesValue = null;
            // Stored strikes and standard deviation are filter keys translated to their values by
            // findFilter; a key with no matching filter is used as the value itself.
            if (AppLog.isNotEmpty(strikesKey)) {
                OptionChainFilter filter = OptionChainFilter.findFilter("STRIKES", strikesKey);
                strikesValue = filter != null ? filter.getValue() : strikesKey;
            }
            String sdKey = global.get("STANDARD_DEVIATION");
            String sdValue = null;
            if (AppLog.isNotEmpty(sdKey)) {
                OptionChainFilter filter = OptionChainFilter.findFilter("STANDARD_DEVIATION", sdKey);
                sdValue = filter != null ? filter.getValue() : sdKey;
            }
            String timeValue = perSymbol.get("TIME_PERIOD");
            String classValue = perSymbol.get("TRADING_CLASS");
            String displayKey = global.get("DISPLAY");
            boolean dirty = false;
            // Changed when the old value is set and the new one is null, or the new one is set and
            // differs; both null counts as unchanged. Example: field "10" and stored value "10"
            // leaves dirty false.
            if (strikes != null && strikesValue == null || strikesValue != null && !strikesValue.equals(strikes)) {
                strikes = strikesValue;
                dirty = true;
            }
            if (standardDeviation != null && sdValue == null || sdValue != null && !sdValue.equals(standardDeviation)) {
                standardDeviation = sdValue;
                dirty = true;
            }
            if (timePeriod != null && timeValue == null || timeValue != null && !timeValue.equals(timePeriod)) {
                timePeriod = timeValue;
                dirty = true;
            }
            if (tradingClass != null && classValue == null || classValue != null && !classValue.equals(tradingClass)) {
                tradingClass = classValue;
                dirty = true;
            }
            if (futUnderlyings != null && displayKey == null || displayKey != null && !displayKey.equals(display)) {
                // Boolean.parseBoolean gives false for null or any text other than "true" in any
                // case.
                display = Boolean.parseBoolean(displayKey);
            }
            // Leaves combo mode, clears rows and tells chainView; nulling callExpiries makes the
            // next onResume request the chain with the new values.
            if (dirty && !initial) {
                comboMode = false;
                resetState();
                rowModel.clear();
                chainView.onSettingsChanged();
                callExpiries = null;
                futUnderlyings = null;
            }
        }
    }

    /**
     * Paper trading reads the per-symbol "exch" entry from PersistentStore, and gives null without
     * a store; otherwise the static cache is used, so the choice lasts only for this process.
     */
    private String loadExchange(String symbol) {
        if (Control.getInstance().stopAuth().isPaperTrading()) {
            PersistentStore store = UserPersistentStorage.getInstance();
            return store != null ? store.getChainForUnderlying(symbol).get("exch") : null;
        }
        return exchangeCache.get(symbol);
    }

    /**
     * Mirrors loadExchange: paper trading writes the per-symbol map back to the store, otherwise
     * only the static cache is updated.
     */
    private void saveExchange(String symbol, String exchange) {
        if (Control.getInstance().stopAuth().isPaperTrading()) {
            PersistentStore store = UserPersistentStorage.getInstance();
            if (store != null) {
                Map<String, String> perSymbol = store.getChainForUnderlying(symbol);
                perSymbol.put("exch", exchange);
                store.saveChainForUnderlying(symbol, perSymbol);
            }
        } else {
            exchangeCache.put(symbol, exchange);
        }
    }

    private void sendRequest(OptionChainRequest settings, RequestProcessor callback) {
        // The request id is the key that unsubscribe later uses to cancel it.
        subscribedKeys.add(Control.getInstance().sendRequest(settings, callback));
    }

    /**
     * Resetting legDetailsLoaded lets the next leg-details reply request the stock leg again for
     * the new chain; the progress started here is released by refreshRunnable on reply or failure.
     */
    private void requestCombo() {
        legDetailsLoaded = false;
        rowModel.resetRows();
        InitialProcessor callback = new InitialProcessor();
        RequestFilter filter = RequestFilter.create(Arrays.asList(FieldIds.DEFAULT));
        OptionChainRequest settings = OptionChainRequest.create(
                symbol, conid, secType,
                filter, null, exchange, timePeriod, tradingClass
        );
        sendRequest(settings, callback);
        progressState.start2();
    }

    /**
     * Before any initial reply, and only if no request has failed, the chain is requested; with
     * expiries in hand the UI is rebuilt on the UI thread instead. Either way the listeners are
     * attached again afterwards.
     */
    public void onResume(Activity activity) {
        if (callExpiries == null) {
            if (errorAction == null) {
                requestCombo();
            }
        } else {
            Activity currentActivity = baseActivity.getActivity6();
            // Without an activity the method ends here, so the listeners stay detached as onPause
            // left them.
            if (currentActivity == null) return;
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // onPause releases rowModel, so it is bound again from the stored expiries
                        // before the UI reads it.
                        if (!rowModel.isLoaded()) {
                            rowModel.bind(callExpiries, regularExpiries);
                        }
                        // updateUi returns false without expiries or an activity, and then the
                        // adapter is left alone.
                        if (updateUi()) {
                            chainView.refreshAdapter();
                        }
                    } catch (Exception e) {
                        AppLog.logError("initUi error: " + e, e);
                    }
                }
            });
        }
        callSubscription.setListener(chainView.headerListener());
        callSubscription.setRecordSource(marketDataProvider);
        putSubscription.setListener(chainView.pricePanelListener());
        putSubscription.setRecordSource(marketDataProvider);
    }

    /**
     * Detaches both listeners and releases rowModel; onResume reattaches and rebinds them.
     */
    public void onPause(Activity activity) {
        callSubscription.setListener(null);
        putSubscription.setListener(null);
        rowModel.release();
    }

    /**
     * Asks for one page's strikes by its expiry, keyed by the combo key from the initial reply and
     * filtered by the stored strikes count and standard deviation; StrikesProcessor applies the
     * reply to that page.
     */
    public void requestStrikes(DataDeliveryResult result) {
        RequestFilter filter = RequestFilter.create(Arrays.asList(FieldIds.DEFAULT));
        OptionChainRequest request = OptionChainRequest.create(
                comboModel.getComboKey(), conid, secType, result.getExpiry(),
                filter, null, strikes, standardDeviation
        );
        sendRequest(request, new StrikesProcessor(result));
    }

    /**
     * Sends two requests, call side then put side, each with its own LegDetailsProcessor over the
     * same strike list.
     */
    public void requestLegDetails(DataDeliveryResult result, ObjectList strikes) {
        requestSideLegDetails(result, strikes, Side.CALL);
        requestSideLegDetails(result, strikes, Side.PUT);
    }

    private void requestSideLegDetails(DataDeliveryResult result, ObjectList strikes, Side right) {
        // The layout's option-chain fields plus dividend date.
        RequestFilter filter = buildFilter(Arrays.asList(FieldIds.DIVIDEND_DATE));
        OptionChainRequest request = OptionChainRequest.create(
                comboModel.getComboKey(), conid, secType,
                filter, null, result.getExpiry(), right, strikes
        );
        sendRequest(request, new LegDetailsProcessor(result, strikes));
    }

    private void requestStockLegDetails() {
        // Stock leg of the same combo: STOCK sec type and no expiry, side or strikes.
        RequestFilter filter = buildFilter(Arrays.asList(FieldIds.DIVIDEND_DATE));
        OptionChainRequest request = OptionChainRequest.create(
                comboModel.getComboKey(), conid, SecType.STOCK.getCode(), filter,
                (Boolean) null, (String) null, (Side) null, (ObjectList) null
        );
        sendRequest(request, new StockLegDetailsProcessor());
    }

    /**
     * Binds on whichever thread runOnUi chose, but touches chainView only while an activity is
     * attached.
     */
    private void applyExpiries() {
        rowModel.bind(callExpiries, regularExpiries);
        if (baseActivity.getActivity6() != null) {
            updateUi();
        }
    }

    /**
     * Returns whether chainView was updated; false when the expiries have not arrived or no
     * activity is attached.
     */
    private boolean updateUi() {
        Activity currentActivity = baseActivity.getActivity6();
        if (callExpiries == null || currentActivity == null) {
            return false;
        }
        chainView.onExchangeChoicesLoaded(exchanges);
        chainView.onExpiriesLoaded(callExpiries, callStrikes, putStrikes, futUnderlyings);
        applyExpiry();
        return true;
    }

    /**
     * pendingExpiry wins only if callExpiries lists it. Example: pendingExpiry "X" absent from the
     * list: regularExpiry is shown and "X" is dropped, because pendingExpiry is nulled either way.
     * The selection is cleared after the new page is selected.
     */
    private void applyExpiry() {
        if (baseActivity.getActivity6() == null) return;
        String newExpiry = callExpiries.contains(pendingExpiry) ? pendingExpiry : regularExpiry;
        pendingExpiry = null;
        rowModel.setExpiry(newExpiry);
        chainView.selectPage(newExpiry);
        chainView.refreshAdapter();
        rowModel.getSelection().clear();
    }

    /**
     * Buttons change only when the combo flips between empty and non-empty. Example: adding the
     * first leg makes wasEmpty true and isEmpty false, so updateButtons shows the options
     * selection.
     */
    public boolean addLeg(LegContract contract, Side right, String expiry, boolean autoSubscribe) {
        boolean wasEmpty = comboModel.isEmpty();
        boolean added = comboModel.addLeg(contract, right, expiry, comboMode, autoSubscribe);
        // A stock leg marks rows dirty, as it is not tied to one strike row.
        if (added && contract.isStock()) {
            rowModel.markDirty();
        }
        boolean isEmpty = comboModel.isEmpty();
        if (isEmpty != wasEmpty) {
            updateButtons();
        }
        return added;
    }

    private void updateButtons() {
        if (baseActivity.getActivity6() == null) return;
        // Options stay shown while legs remain or combo mode is on; they are dismissed only when
        // both are false.
        if (!comboModel.isEmpty() || comboMode) {
            chainView.showOptionsSelection();
        } else {
            chainView.dismissComboOptions();
        }
    }

    /**
     * Returns true only when the new expiry differs under AppLog.equalsIgnoreEmpty; applyExpiry
     * reads it on the next UI update.
     */
    public boolean setPendingExpiry(String expiry) {
        if (!AppLog.equalsIgnoreEmpty(pendingExpiry, expiry)) {
            pendingExpiry = expiry;
            return true;
        }
        return false;
    }

    /**
     * Without an activity the runnable runs at once on the caller's thread, so reply state is
     * still stored when the screen is gone.
     */
    private void runOnUi(Runnable runnable) {
        Activity activity = baseActivity.getActivity6();
        if (activity == null) {
            runnable.run();
        } else {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Without an activity nothing changes and the current mode comes back; otherwise the mode is
     * pushed to rowModel, comboModel and chainView. Turning it off dismisses leg selection, but
     * updateButtons keeps the options shown if legs remain.
     */
    public boolean setComboMode(boolean active) {
        if (baseActivity.getActivity6() == null) {
            return comboMode;
        }
        comboMode = active;
        rowModel.setActive(comboMode);
        comboModel.setComboMode(comboMode);
        chainView.onModeChanged(comboMode);
        if (comboMode) {
            chainView.showOptionsSelection();
            chainView.showLegsSelection();
        } else {
            chainView.dismissLegsSelection();
            updateButtons();
        }
        return comboMode;
    }

    /**
     * Built once and cached. Full settings need a known listing exchange and either data that is
     * not delayed or frozen or an app not in live mode; failing that, both availability key and
     * group must be set and the stored availability item must allow it. Example: a delayed
     * exchange in live mode with no availability key gives only the symbol setting.
     */
    public LegSubscriptionSet columnSettings() {
        if (legSubscriptions == null) {
            legSubscriptions = new LegSubscriptionSet(null);
            String listingExchange = marketDataProvider.getExchange();
            boolean enabled = listingExchange != null;
            if (enabled) {
                enabled = !MktDataAvailability.isDelayedOrFrozen(listingExchange) || !Providers.getAppFacade().isLiveMode();
                if (!enabled) {
                    String availabilityKey = marketDataProvider.getAvailabilityKey();
                    String availabilityGroup = marketDataProvider.getAvailabilityGroup();
                    boolean realtime = AppLog.isNotEmpty(availabilityKey) && AppLog.isNotEmpty(availabilityGroup);
                    if (realtime) {
                        DataAvailabilityItem availability = Providers.getPersistence().findDataAvailability(availabilityGroup, availabilityKey);
                        realtime = availability != null && availability.isAllowed();
                    }
                    enabled = realtime;
                }
            }
            updateLegSubscriptions(true, enabled);
            updateLegSubscriptions(false, enabled);
        }
        return legSubscriptions;
    }

    private void updateLegSubscriptions(boolean flag, boolean realtime) {
        // The symbol setting is always written; sec type, primary exchange and contract key are
        // written only for realtime data. columnSettings calls this for both flag values.
        legSubscriptions.setSymbolEnabled(symbol, flag);
        if (realtime) {
            legSubscriptions.setSecTypeEnabled(marketDataProvider.getSecType(), flag);
            legSubscriptions.setExchangeEnabled(marketDataProvider.getPrimaryExchange(), flag);
            legSubscriptions.setContractEnabled(marketDataProvider.getRecordKey(), flag);
        }
    }

    /**
     * Validates the combo built from comboModel's request key with the layout's fields;
     * CompleteComboProcessor opens its contract details. The row listener also calls this on a
     * refresh swipe.
     */
    public void requestSnapshot() {
        OptionChainRequest settings = OptionChainRequest.create(
                comboModel.getRequestKey(),
                buildFilter(Collections.<Integer>emptyList())
        );
        progressState.start2();
        sendRequest(settings, new CompleteComboProcessor());
    }

    private static RequestFilter buildFilter(List<Integer> list) {
        // Copies the layout manager's fields, so adding extras leaves its own list unchanged; an
        // empty extra list adds nothing.
        List<Integer> fieldsList = new ArrayList<Integer>(
                BaseLayoutManager.getInstance().getOptionChainFields()
        );
        if (!AppLog.isEmpty(list)) {
            fieldsList.addAll(list);
        }
        return RequestFilter.create(fieldsList);
    }

    /**
     * Same combo request as requestSnapshot, but CompleteComboOrderProcessor opens order entry
     * instead of details.
     */
    public void requestQuoteDetails() {
        OptionChainRequest settings = OptionChainRequest.create(
                comboModel.getRequestKey(),
                buildFilter(Collections.<Integer>emptyList())
        );
        progressState.start2();
        sendRequest(settings, new CompleteComboOrderProcessor());
    }

    /**
     * Stores message and action before reportFail so chainView can read them, then releases the
     * progress dialog.
     */
    private void setError(String string, PostAction errorAction) {
        errorMessage = string;
        this.errorAction = errorAction;
        if (baseActivity.getActivity6() != null) {
            chainView.reportFail();
        }
        WorkerThread.getInstance().submit(refreshRunnable);
    }

    /**
     * Also resets rows, so a failed stock-leg request leaves no pending row state behind.
     */
    private void clearPending() {
        pending = false;
        rowModel.resetRows();
    }

    /**
     * Only OPTION and STOCK chains enter the pending state and show leg selection; any other sec
     * type clears it.
     */
    private void checkPending() {
        if (isOptionOrStock()) {
            pending = true;
            chainView.showLegsSelection();
        } else {
            clearPending();
        }
    }

    private boolean isOptionOrStock() {
        return SecType.forCode(secType) == SecType.OPTION || SecType.forCode(secType) == SecType.STOCK;
    }

    protected abstract void showContracts(ContractSelectedParcelable[] contracts);


    /**
     * Hook called after each stock-leg reply with the name of the reply handler.
     */
    protected void onDetailsLoaded(String source) {
        // no-op
    }

    /**
     * Shows one BAG contract carrying the combo's request key and description.
     */
    private void showContractDetails(String symbol, String requestKey, String description) {
        showContracts(new ContractSelectedParcelable[]{
                new ContractSelectedParcelable(
                        symbol, conid, null, SecType.BAG.getCode(),
                        null, null, null, null, description, requestKey, null
                )
        });
    }

    /**
     * Opens details for the most recently selected leg only: a stock leg as STOCK, any other leg
     * under the chain's sec type.
     */
    public void viewQuoteDetails() {
        if (getComboModel().isEmpty()) {
            AppLog.warn("'viewQuoteDetails' failed since no selected legs.");
            return;
        }
        List<SelectedLeg> selectedLegs = getComboModel().getLegs();
        SelectedLeg leg = selectedLegs.get(selectedLegs.size() - 1);
        SecType secType = leg.getContract().isStock() ? SecType.STOCK : SecType.forCode(this.secType);
        ContractSelectedParcelable contract = new ContractSelectedParcelable(
                leg.getContract().getSymbol(), conid, null, secType.getCode(),
                null, null, null, null, null, null, null
        );
        Activity currentActivity = baseActivity.getActivity6();
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, Providers.getNavigation().getActivityClass());
            intent.putExtra("atws.contractdetails.data", contract);
            currentActivity.startActivity(intent);
        }
    }

    /**
     * Opens order entry for the last selected leg with size 0.
     */
    public void order() {
        if (getComboModel().isEmpty()) {
            AppLog.warn("'order' failed since no selected legs.");
            return;
        }
        List<SelectedLeg> selectedLegs = getComboModel().getLegs();
        SelectedLeg leg = selectedLegs.get(selectedLegs.size() - 1);
        SecType secType = leg.getContract().isStock() ? SecType.STOCK : SecType.forCode(this.secType);
        ContractSelectedParcelable contract = new ContractSelectedParcelable(
                leg.getContract().getSymbol(), conid, null, secType.getCode(),
                null, null, null, null, null, null, null
        );
        Activity currentActivity = baseActivity.getActivity6();
        if (currentActivity != null) {
            MessageType orderSide = leg.getContract().getSide();
            // The leg's own side code is passed only when MessageType.STRING equals it; otherwise
            // 'B' is sent.
            char side = MessageType.STRING.equals(orderSide) ? orderSide.getCode() : 'B';
            Intent intent = new Intent(currentActivity, Providers.getNavigation().getOrderActivityClass());
            intent.putExtra("atws.contractdetails.data", contract);
            intent.putExtra("atws.act.contractdetails.orderSize", 0);
            intent.putExtra("atws.act.contractdetails.orderSide", side);
            currentActivity.startActivity(intent);
        }
    }

    /**
     * One contract per selected leg, carrying only its symbol, handed to the subclass in selection
     * order.
     */
    public void addToWatchlist() {
        if (getComboModel().isEmpty()) {
            AppLog.warn("'addToWatchlist' failed since no selected legs.");
            return;
        }
        List<SelectedLeg> selectedLegs = getComboModel().getLegs();
        ContractSelectedParcelable[] contracts = new ContractSelectedParcelable[selectedLegs.size()];
        for (int i = 0; i < selectedLegs.size(); i++) {
            SelectedLeg leg = selectedLegs.get(i);
            contracts[i] = new ContractSelectedParcelable(
                    leg.getContract().getSymbol(), null, null, null,
                    null, null, null, null, null, null, null
            );
        }
        showContracts(contracts);
    }

    /**
     * Does nothing when there are no legs or combo mode is on; otherwise pushes the off mode to
     * both models and clears the selection. changeExchange and loadSettings set comboMode false
     * first, so with legs present it always proceeds there.
     */
    public void resetState() {
        if (comboModel.isEmpty() || comboMode) {
            return;
        }
        rowModel.setActive(comboMode);
        comboModel.setComboMode(comboMode);
        if (baseActivity.getActivity6() != null) {
            chainView.onModeChanged(comboMode);
        }
        rowModel.getSelection().clear();
    }

    /**
     * Moves both lists from the old provider to the contract of the new underlying, in the same
     * order subscribe uses. A null or unchanged underlying does nothing, so a strikes reply for
     * the current symbol leaves the provider as it is.
     */
    public void changeUnderlying(String underlying) {
        if (underlying == null || underlying.equals(currentSymbol)) return;
        if (callSubscription != null) {
            marketDataProvider.removeList(callSubscription, putSubscription != null);
        }
        if (putSubscription != null) {
            marketDataProvider.removeList(putSubscription);
        }
        marketDataProvider = Control.getInstance().requestContract(underlying);
        if (callSubscription != null) {
            marketDataProvider.addList(callSubscription, putSubscription != null);
        }
        if (putSubscription != null) {
            marketDataProvider.addList(putSubscription);
        }
        currentSymbol = underlying;
    }

    /**
     * Handles the chain's first reply: expiries, strike lists, regular expiry, exchanges and
     * underlyings.
     */
    private final class InitialProcessor extends RequestProcessor {
        private InitialProcessor() {
        }

        @Override
        public void fail(String string, int code) {
            AppLog.warn("InitialProcessor.fail() string=" + string);
            setError(string, code == 1 ? PostAction.OPEN_SETTINGS : PostAction.CLOSE_SCREEN);
        }

        @Override
        public void onInitialResponse(
                String comboKey,
                String expiries,
                String callStrikes,
                String putStrikes,
                String regularExpiry,
                String exchanges,
                String underlyings,
                String allExpiries
        ) {
            // The progress dialog is released before the reply is parsed, so a parse failure on
            // the UI thread cannot leave it shown.
            WorkerThread.getInstance().submit(refreshRunnable);
            AppLog.debug(
                    "InitialProcessor.onInitialResponse() comboKey=" + comboKey
                            + ", expiries=" + expiries + ", regularExpiry=" + regularExpiry
                            + ", exchangeChoices=" + exchanges
                            + ", futUnderlyings=" + allExpiries
            );
            // Later strike, leg and stock requests are sent with this combo key.
            comboModel.setComboKey(comboKey);
            // Expiries and underlyings use a separator that depends on paper trading; strike lists
            // and all-expiries always use the one separator, and a null list stays null.
            OptionChainSubscriptionLogic.this.callExpiries =
                    StringUtils.split(expiries, Control.getInstance().stopAuth().isPaperTrading() ? "\u001e" : ";");
            OptionChainSubscriptionLogic.this.callStrikes = callStrikes != null ? StringUtils.split(callStrikes, "\u001e") : null;
            OptionChainSubscriptionLogic.this.putStrikes = putStrikes != null ? StringUtils.split(putStrikes, "\u001e") : null;
            OptionChainSubscriptionLogic.this.regularExpiry = regularExpiry;
            OptionChainSubscriptionLogic.this.exchanges = StringUtils.split(exchanges, ";");
            OptionChainSubscriptionLogic.this.futUnderlyings =
                    StringUtils.split(underlyings, Control.getInstance().stopAuth().isPaperTrading() ? "\u001e" : ";");
            OptionChainSubscriptionLogic.this.regularExpiries = allExpiries != null ? StringUtils.split(allExpiries, "\u001e") : null;
            // Binding and UI work run on the UI thread when an activity is attached; an exception
            // there is logged rather than thrown back into the reply.
            OptionChainSubscriptionLogic.this.runOnUi(new Runnable() {
                @Override
                public void run() {
                    try {
                        applyExpiries();
                    } catch (Exception e) {
                        AppLog.logError("initExpiries error: " + e, e);
                    }
                }
            });
        }
    }

    /**
     * Bound to the page that asked, so each reply fills only that expiry.
     */
    private final class StrikesProcessor extends RequestProcessor {
        private StrikesProcessor(DataDeliveryResult dataResult) {
            super();
            result = dataResult;
        }

        private DataDeliveryResult result;

        @Override
        public void fail(String string, int i) {
            AppLog.warn("StrikesProcessor.fail() string=" + string);
            setError(string, PostAction.NOTHING);
        }

        @Override
        public void onStrikesResponse(
                final String comboKey,
                String expiries,
                String rights,
                final String callStrikes,
                final String putStrikes,
                final String atmStrike,
                String desc1,
                String desc2
        ) {
            AppLog.debug(
                    "StrikesProcessor.onStrikesResponse() comboKey=" + comboKey
                            + ", expiries=" + expiries + ", rights=" + rights
                            + ", callStrikes=" + callStrikes + ", putStrikes=" + putStrikes
                            + ", atmStrike=" + atmStrike + ", desc1=" + desc1
                            + ", desc2=" + desc2
            );
            // Strikes are applied to the page first, then the market data lists move to the page's
            // underlying if it differs.
            OptionChainSubscriptionLogic.this.runOnUi(new Runnable() {
                @Override
                public void run() {
                    result.applyStrikes(comboKey, callStrikes, putStrikes, atmStrike);
                    changeUnderlying(result.getUnderlying());
                }
            });
        }
    }

    /**
     * Handles the single stock-leg request sent after the first leg-details reply.
     */
    private final class StockLegDetailsProcessor extends RequestProcessor {
        private StockLegDetailsProcessor() {
        }

        @Override
        public void fail(String string, int code) {
            AppLog.debug("StockLegDetailsProcessor.fail() string=" + string);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // A failure leaves the pending state and resets rows on the UI thread.
                    clearPending();
                }
            });
        }

        @Override
        public void onLegDetailsResponse(
                final String comboKey,
                String expiries,
                String callStrikes,
                String right,
                final LegDetailsResult result
        ) {
            // Marks the chain pending before looking at the result, even when it is empty; it shows the legs'
            // selection, so on the UI thread, as fail() does.
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    checkPending();
                }
            });
            AppLog.debug("StockLegDetailsProcessor.onLegDetailsResponse() comboKey=" + comboKey
                    + ", expiries=" + expiries + ", callStrikes=" + callStrikes + ", right=" + right
                    + ", simpleContracts=" + result);
            // An empty result attaches nothing, yet onDetailsLoaded is still called below.
            if (!result.isEmpty()) {
                StockLeg stockLeg = findStockLeg(result.getContracts());
                LegSubscriptionSet legSet = columnSettings();
                // Attaches the stock leg once with true and once with false to the shared column
                // settings.
                DataDeliveryResult.attachLegs(legSet, stockLeg, true);
                DataDeliveryResult.attachLegs(legSet, stockLeg, false);
            }
            onDetailsLoaded("onLegDetailsResponse");
        }

        /**
         * Defaults to the first contract; with more than one, the first whose symbol matches the
         * chain's symbol wins. Example: contracts X then SYM for chain SYM returns SYM.
         */
        private StockLeg findStockLeg(ObjectList contracts) {
            StockLeg stockLeg = (StockLeg) contracts.get(0);
            if (contracts.size() > 1) {
                for (int j = 0; j < contracts.size(); j++) {
                    StockLeg tempLeg = (StockLeg) contracts.get(j);
                    if (AppLog.areEqual(tempLeg.getSymbol(), symbol)) {
                        if (AppLog.isTraceEnabled()) {
                            AppLog.debug(String.format("OptionChainSubscriptionLogic.StockLegDetailsProcessor: received more that one STK legs %s, using %s based on original conidex", contracts, tempLeg.getSymbol()));
                        }
                        return tempLeg;
                    }
                }
            }
            return stockLeg;
        }
    }

    /**
     * Bound to one page and the strike list it asked for, one instance per side.
     */
    private final class LegDetailsProcessor extends RequestProcessor {
        private final DataDeliveryResult result;
        private final ObjectList contracts;

        public LegDetailsProcessor(DataDeliveryResult result, ObjectList contracts) {
            super();
            this.result = result;
            this.contracts = contracts;
        }

        @Override
        public void fail(String string, int code) {
            AppLog.warn("LegDetailsProcessor.fail() string=" + string);
            // Resets only the legs whose key is in the requested strike list, so legs filled by
            // other requests keep their data.
            for (LegSubscriptionSet settings : result.getLegs()) {
                if (contracts.contains(settings.getKey())) {
                    settings.reset();
                }
            }
            setError(string, PostAction.NOTHING);
        }

        @Override
        public void onLegDetailsResponse(
                final String comboKey,
                String expiries,
                String callStrikes,
                final String right,
                final LegDetailsResult response
        ) {
            AppLog.debug("LegDetailsProcessor.onLegDetailsResponse() comboKey=" + comboKey
                    + ", expiries=" + expiries + ", callStrikes=" + callStrikes + ", right=" + right
                    + ", simpleContracts=" + response);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (rowModel.getPages().contains(result)) { // not a page that the chain dropped (unsubscribed) since it asked
                        result.applyLeg(Side.isCall(right), response.getContracts());
                    }
                }
            });
            // Both per-side replies reach this point, but the flag lets only the first ask for the
            // stock leg.
            if (!legDetailsLoaded) {
                legDetailsLoaded = true;
                requestStockLegDetails();
            }
        }
    }

    /**
     * Opens order entry for the validated combo as a BAG contract, buy side 'B' and size 0.
     */
    private final class CompleteComboOrderProcessor extends RequestProcessor {
        private CompleteComboOrderProcessor() {
        }

        @Override
        public void fail(String string, int code) {
            AppLog.warn("CompleteComboOrderProcessor() string=" + string);
            WorkerThread.getInstance().submit(refreshRunnable);
            setError(string, PostAction.NOTHING);
        }

        @Override
        public void onValidCombo(final String contractName, String requestKey, final String desc3, final String desc4, String comboInfo, String comboMultiplier) {
            AppLog.info("CompleteComboProcessor.onValidCombo:desc3=" + desc3 + ",desc4=" + desc4 + ",comboMultiplier=" + comboMultiplier);
            WorkerThread.getInstance().submit(refreshRunnable);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    ContractSelectedParcelable contract = new ContractSelectedParcelable(
                            contractName, conid, null, SecType.BAG.getCode(),
                            null, null, conid, null, desc3, desc4, null
                    );
                    Activity currentActivity = baseActivity.getActivity6();
                    if (currentActivity != null) {
                        Intent intent = new Intent(currentActivity, Providers.getNavigation().getOrderActivityClass());
                        intent.putExtra("atws.contractdetails.data", contract);
                        intent.putExtra("atws.act.contractdetails.orderSize", 0);
                        intent.putExtra("atws.act.contractdetails.orderSide", 'B');
                        currentActivity.startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Opens the validated combo's contract details through showContractDetails on the UI thread.
     */
    private final class CompleteComboProcessor extends RequestProcessor {
        private CompleteComboProcessor() {
        }

        @Override
        public void fail(String string, int code) {
            AppLog.warn("CompleteComboProcessor() string=" + string);
            WorkerThread.getInstance().submit(refreshRunnable);
            setError(string, PostAction.NOTHING);
        }

        @Override
        public void onValidCombo(final String contractName, final String requestKey, final String desc3, String desc4, String comboInfo, String comboMultiplier) {
            AppLog.info("CompleteComboProcessor.onValidCombo: desc3=" + desc3 + ", desc4=" + desc4 + ", comboMultiplier=" + comboMultiplier);
            WorkerThread.getInstance().submit(refreshRunnable);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    showContractDetails(contractName, requestKey, desc3);
                }
            });
        }
    }
}
