/*
 * Keeps the state of a currency conversion screen while activities and fragments bind and unbind.
 * On subscribe it loads the account's cash balances into source and target maps, and it narrows
 * each side to the currencies that pair with the other side's selection. Selections and amounts go
 * through the setters into updateSelectedPairs, which finds a direct or inverse CurrencyPair; that
 * pair then drives rate, increment, preview and order requests. Cache-manager callbacks refill the
 * shared position collections under the instance lock and notify fragment listeners, which are
 * held only between onAttachBase and onUnbindBaseHook.
 */
package atws.activity.converter;

import account.Account;
import account.AccountChangeListener;

import app.order.ContractDetails;
import app.order.OrderType2;
import app.order.TimeInForce;
import af.preview.OrderPreviewRequest;
import af.preview.PreviewAdapter;
import af.preview.PreviewListener;

import app.control.Control;

import app.currency.cache.AvailableCurrenciesManager;
import app.currency.cache.AvailableCurrenciesManager.AvailableCurrenciesCallback;
import app.currency.cache.CashBalance;
import app.currency.cache.CashPositionsManager;
import app.currency.cache.CashPositionsManager.CashPositionsCallback;
import app.currency.cache.CurrencyIncrementManager;
import app.currency.cache.CurrencyIncrementManager.CurrencyIncrementCallback;
import app.currency.cache.CurrencyPair;
import app.currency.cache.RateCache;
import app.currency.cache.RateCache.RateCallback;

import app.core.NumberFormats;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import atws.activity.base.ActivityHost;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.ActivityStateBinder.AbstractState;
import atws.shared.activity.base.ActivityStateBinder.ProgressDialogState;
import atws.shared.activity.base.ActivityStateBinder.TextDialogState;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orderparam.AbstractDialogActivity;
import atws.shared.activity.orderparam.OrderSubmitCallback;
import atws.shared.connection.Providers;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.localization.AppResources;

import messages.fields.MessageFields;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.connection.util.BaseUtils.info;
import static com.connection.util.BaseUtils.isNotBlankText;
import static com.connection.util.BaseUtils.isNullOrEmpty;
import static com.connection.util.BaseUtils.isSameText;
import static com.connection.util.BaseUtils.isSameValue;
import static com.connection.util.BaseUtils.logAlert;
import static com.connection.util.BaseUtils.logWithFlag;

public class ConverterSubscription2 extends AbstractDialogActivity {

    /**
     * Started after the OK result is set in finishWithResult, and also when cash positions fail to
     * load.
     */
    private final ActivityStateBinder<ConverterActivity>.ActivityFinishState loader = new ActivityStateBinder.ActivityFinishState();

    private ConverterSubscription converterSettings;

    /**
     * Set once the order is accepted; if no activity is bound at that moment, onBindActivity
     * replays finishWithResult on the next one.
     */
    private boolean resultPending;

    /**
     * Lock that stops a second submit: transmitOrder sets it and onStateChanged clears it.
     */
    private AtomicBoolean transmitting = new AtomicBoolean(false);

    private CurrencyPairListener fromListener;
    private CurrencyPairListener toListener;
    private ChartListener chartListener;
    private CurrencyPairDataListener dataListener;

    private CashBalance fromCurrency;
    private CashBalance toCurrency;

    /**
     * Only one amount is held at a time: each amount setter nulls the other, and
     * propagateSubscribed nulls both.
     */
    private Double toAmount;
    private Double fromAmount;

    /**
     * directPair is the pair whose matchDirection returned true for (from, to), and inversePair is
     * the one that returned false; either, both or neither may be set.
     */
    private CurrencyPair directPair;
    private CurrencyPair inversePair;

    /**
     * Pairs returned for the current anchor currency; it is null while a loadPairs request is
     * pending, so updateSelectedPairs finds no pair until the result arrives.
     */
    private List<CurrencyPair> currencyPairs;

    private Intent orderIntent;
    /**
     * Marks which side anchors the selection: null means nothing is chosen yet, false means the
     * source was chosen first and narrows the targets, and true means the reverse.
     */
    private Boolean lastEditedTo;

    private OrderPreviewRequest.Response impactData;
    private ConverterAlert alert;
    /**
     * Records an account change that arrived with no fragment attached, so that onAttachBase can
     * apply it later.
     */
    private boolean accountChangedPending;

    /**
     * Both values are copied onto the order in createOrder; the date is sent only while enabled.
     */
    private boolean goodTillEnabled;
    private Long goodTillDate;

    private ProgressDialogState loadingState = new ProgressDialogState(false);

    /**
     * Pushes the new account to the fragment and resets it, or defers that step, then resubscribes
     * in either case so positions reload for the new account.
     */
    private AccountChangeListener accountListener = new AccountChangeListener() {
        @Override
        public void onAccountChanged(Account newAccount) {
            ConverterFragment f = getFragment2();
            if (f != null) {
                f.accountChanged(newAccount);
                f.reset();
            } else {
                // no fragment yet: applied in onAttachBase
                accountChangedPending = true;
            }
            resubscribeAll();
        }
    };

    /**
     * Keyed by currency name. The long map keeps positive balances. The short map keeps negative
     * balances plus every base or quote currency of the pairs returned for the long names. The
     * copy-on-write value sets are what the UI lists, and loadPairs may narrow them to the
     * currencies that pair with the selection.
     */
    private final ConcurrentMap<String, CashBalance> longPositions = new ConcurrentHashMap<String, CashBalance>();
    private final ConcurrentMap<String, CashBalance> shortPositions = new ConcurrentHashMap<String, CashBalance>();
    private final CopyOnWriteArraySet<CashBalance> longPositionValues = new CopyOnWriteArraySet<CashBalance>();
    private final CopyOnWriteArraySet<CashBalance> shortPositionValues = new CopyOnWriteArraySet<CashBalance>();

    @Override
    public ActivityHost getFragment() {
        return getFragment2();
    }

    @Override
    protected void onBindActivity(Activity activity) {
        // Binding a new activity completes a result that was accepted while no activity was
        // attached.
        finishIfResultPending((ConverterActivity) activity);
    }

    ConverterSubscription2(BaseSubscription.SubscriptionKey subKey) {
        super(subKey);
        // Registers this instance with SubscriptionManager as soon as it is constructed.
        SubscriptionManager.addSubscription(this);
    }

    public ConverterFragment getFragment2() {
        return (ConverterFragment) super.getFragment();
    }

    public CashBalance getSelectedFrom() {
        // Returns null both when nothing is selected and when the held balance is no longer long
        // and positive, for example after a positions refresh dropped it.
        return isFromValid() ? fromCurrency : null;
    }

    public CashBalance getSelectedTo() {
        return isToValid() ? toCurrency : null;
    }

    public Double getToAmount() {
        return toAmount;
    }

    public Double getFromAmount() {
        return fromAmount;
    }

    /**
     * Returns a snapshot, so callers can keep it while callbacks clear and refill the live set.
     */
    public Set<CashBalance> getLongPairs() {
        return new HashSet<CashBalance>(longPositionValues);
    }

    public Set<CashBalance> getShortPairs() {
        return new HashSet<CashBalance>(shortPositionValues);
    }

    public OrderPreviewRequest.Response getImpact() {
        return impactData;
    }

    /**
     * Prefers the direct pair and falls back to the inverse one; it is null when neither matched.
     */
    public CurrencyPair getActivePair() {
        return directPair == null ? inversePair : directPair;
    }

    public ConverterAlert getAlert() {
        return alert;
    }

    public ConverterSubscription getConverterSettings() {
        return converterSettings;
    }

    public void setGoodTillDate(Long goodTillDate) {
        this.goodTillDate = goodTillDate;
    }

    public void setGoodTillEnabled(boolean goodTillEnabled) {
        this.goodTillEnabled = goodTillEnabled;
    }

    /**
     * The comparison is by identity. When the source side anchors (lastEditedTo null or false),
     * picking a source clears the target and reloads the target list to currencies that pair with
     * it; when the target anchors, only the field changes. For example, a first pick of USD on a
     * fresh screen sets lastEditedTo to false, nulls toCurrency, starts loadPairs with progress,
     * and sets toAmount to 1.0.
     */
    public void setFromCurrency(CashBalance fromCurrency) {
        if (this.fromCurrency != fromCurrency) {
            this.fromCurrency = fromCurrency;
            if (this.fromCurrency != null) {
                if (lastEditedTo == null || !lastEditedTo) {
                    lastEditedTo = false;
                    toCurrency = null;
                    loadPairs(this.fromCurrency, shortPositions, shortPositionValues, toListener, true);
                }
            }
            updateSelectedPairs();
            if (lastEditedTo == Boolean.TRUE) {
                updateExchangeRate();
            } else if (toAmount == null) {
                setToAmount(1.0);
            }
        }
    }

    /**
     * Mirrors setFromCurrency: when the target anchors, picking a target clears the source and
     * narrows the source list. The 1.0 default for fromAmount applies only when the target is the
     * anchor; with the source anchoring, it fetches the rate instead.
     */
    public void setToCurrency(CashBalance toCurrency) {
        if (this.toCurrency != toCurrency) {
            this.toCurrency = toCurrency;
            if (this.toCurrency != null) {
                if (lastEditedTo == null || lastEditedTo) {
                    lastEditedTo = true;
                    fromCurrency = null;
                    loadPairs(this.toCurrency, longPositions, longPositionValues, fromListener, true);
                }
            }
            updateSelectedPairs();
            if (lastEditedTo == Boolean.FALSE) {
                updateExchangeRate();
            } else if (lastEditedTo == Boolean.TRUE && fromAmount == null) {
                setFromAmount(1.0);
            }
        }
    }

    /**
     * Drops both pairs at once, so the screen is not orderable until the result arrives. It then
     * empties the visible list and asks AvailableCurrenciesManager for the pairs of the selected
     * currency. On success it refills the list, notifies the listener, hides progress, recomputes
     * the pairs and requests the rate. On error the list stays empty.
     */
    private void loadPairs(final CashBalance selection, final Map<String, CashBalance> pairsTo,
                           final Set<CashBalance> pairsBalance,
                           final CurrencyPairListener pairListener,
                           final boolean showProgress) {
        directPair = null;
        inversePair = null;
        AvailableCurrenciesCallback c = new AvailableCurrenciesCallback() {
            @Override
            public void onResult(List<CurrencyPair> currencyPairsList) {
                // The list is copied before it is stored; updateSelectedPairs scans this field
                // later.
                currencyPairs = new ArrayList<CurrencyPair>(currencyPairsList);
                synchronized (ConverterSubscription2.this) {
                    addMatchingPairs(currencyPairs, selection, pairsTo, pairsBalance);
                }
                if (pairListener != null) {
                    pairListener.onChanged();
                }
                if (showProgress) {
                    clearState(loadingState);
                }
                updateSelectedPairs();
                updateExchangeRate();
            }

            @Override
            public void onError(String why) {
                // Clears loadingState even when showProgress was false.
                clearState(loadingState);
                if (pairListener != null) {
                    pairListener.onChanged();
                }
            }
        };
        if (showProgress) {
            loadingState.start2();
        }
        currencyPairs = null;
        synchronized (this) {
            pairsBalance.clear();
        }
        AvailableCurrenciesManager.INSTANCE.requestByKey(selection.getName(), c);
    }

    /**
     * Adds the balance of each currency that forms a pair with the selection. For example, with
     * selection EUR and pairs {EUR/USD, GBP/JPY}, where pairsTo holds USD, only the USD balance is
     * added. A partner with no entry in pairsTo is skipped.
     */
    private void addMatchingPairs(List<CurrencyPair> pairs, CashBalance selection,
                                  Map<String, CashBalance> pairsTo,
                                  Set<CashBalance> pairsBalance) {
        for (CurrencyPair pair : pairs) {
            if (pair.involves(selection.getName())) {
                CashBalance balance = pairsTo.get(pair.getOtherCurrency(selection));
                if (balance != null) {
                    pairsBalance.add(balance);
                }
            }
        }
    }

    /**
     * Finds nothing unless the source is in the long map and the target is in the short map. Every
     * pair is scanned; matchDirection returns null for pairs that do not involve both names, and a
     * later match overwrites an earlier one in the same direction.
     */
    private void updateSelectedPairs() {
        directPair = null;
        inversePair = null;

        if (fromCurrency == null || !longPositions.containsKey(fromCurrency.getName())) {
            return;
        }

        if (toCurrency == null || !shortPositions.containsKey(toCurrency.getName())) {
            return;
        }

        if (currencyPairs != null) {
            for (CurrencyPair p : currencyPairs) {
                Boolean canBoth = p.matchDirection(fromCurrency.getName(), toCurrency.getName());
                if (canBoth != null) {
                    if (canBoth) {
                        directPair = p;
                    } else {
                        inversePair = p;
                    }
                }
            }
        }
    }

    /**
     * Returns to the unselected state and restores the full, unnarrowed lists. The collections are
     * swapped under the lock because position callbacks change them under the same lock.
     */
    public void propagateSubscribed(boolean updateListeners) {
        synchronized (this) {
            fromCurrency = null;
            longPositionValues.clear();
            longPositionValues.addAll(longPositions.values());

            toCurrency = null;
            shortPositionValues.clear();
            shortPositionValues.addAll(shortPositions.values());
        }
        lastEditedTo = null;
        toAmount = null;
        fromAmount = null;
        currencyPairs = null;
        this.directPair = null;
        this.inversePair = null;
        // Pass false when the maps are about to be cleared, as resetPositions does, so listeners
        // are not shown lists that are about to empty.
        if (updateListeners) {
            notifyCurrencyPairListeners();
        }
    }

    /**
     * Acts only on a real change, compared with isSameValue. Setting 1.0 twice leaves fromAmount
     * and the impact from the first call intact.
     */
    public void setToAmount(Double toAmountx) {
        if (!isSameValue(this.toAmount, toAmountx)) {
            this.toAmount = toAmountx;
            fromAmount = null;
            clearImpact();
        }
    }

    public void setFromAmount(Double fromAmountx) {
        if (!isSameValue(this.fromAmount, fromAmountx)) {
            this.fromAmount = fromAmountx;
            toAmount = null;
            clearImpact();
        }
    }

    private void notifyCurrencyPairListeners() {
        // Does nothing unless both listeners are bound, which happens only between onAttachBase
        // and onUnbindBaseHook.
        if (toListener != null && fromListener != null) {
            toListener.onChanged();
            fromListener.onChanged();
        }
    }

    @Override
    public void onStateChanged() {
        // Releases the transmit lock that transmitOrder took, so the slider can submit again.
        transmitting.set(false);
        final ConverterFragment f = getFragment2();
        if (f != null) {
            f.resetSlider();
        }
    }

    @Override
    protected void requestOrder(Long orderId, Long contractId) {
        // The flag is set before the activity check, so the result still completes on a later bind
        // when no activity is attached now.
        resultPending = true;
        ConverterActivity activity = (ConverterActivity) getActivity();
        if (activity != null) {
            finishWithResult(activity);
        }
    }

    private void finishWithResult(ConverterActivity activity) {
        // Uses the orderIntent that transmitOrder built before submitting.
        activity.setResult(Activity.RESULT_OK, orderIntent);
        loader.start2();
    }

    /**
     * Expects both currencies to be set. With toAmount 100 and a USD to EUR selection, the extra
     * reads "100 USD", then the TO text, then "EUR", with the amount in the default number format.
     * With only fromAmount set, the amount and the target name come first, followed by the FROM
     * text and the source name.
     */
    private Intent createResultIntent() {
        Intent r = new Intent();
        StringBuilder data = new StringBuilder();
        boolean fromCurrency;
        if (toAmount != null) {
            fromCurrency = true;
        } else {
            fromCurrency = false;
        }
        if (fromCurrency) {
            data.append(NumberFormats.newDefaultFormat().format(toAmount))
                    .append(" ")
                    .append(this.fromCurrency.getName())
                    .append(" ")
                    .append(AppResources.getString(R.string.TO))
                    .append(" ")
                    .append(toCurrency.getName());
        } else {
            data.append(NumberFormats.newDefaultFormat().format(fromAmount))
                    .append(" ")
                    .append(toCurrency.getName())
                    .append(" ")
                    .append(AppResources.getString(R.string.FROM))
                    .append(" ")
                    .append(this.fromCurrency.getName());
        }
        r.putExtra("order_submit_extra", data.toString());
        return r;
    }

    /**
     * Shows the account that the conversion is made for on the attached fragment.
     */
    private void onAccountLoaded(Account account) {
        ConverterFragment f = getFragment2();
        if (f != null) {
            f.accountChanged(account);
        }
    }

    @Override
    protected void onSubscribed() {
        // The account listener is added before the account check, so later account changes are
        // heard even when the current selection is not a real account.
        Control.getInstance().addAccountListener(accountListener);
        Account account = Control.getInstance().getSelectedAccount();
        if (account != null && account.isAccount()) {
            onAccountLoaded(account);

            CashPositionsManager.INSTANCE.request(new CashPositionsCallback() {
                @Override
                public void onResult(Map<String, CashBalance> result) {
                    ArrayList<String> namesList = new ArrayList<String>();

                    boolean firstLoad;
                    synchronized (ConverterSubscription2.this) {
                        // Both maps being empty means nothing has loaded yet, or resetPositions
                        // ran. Only in that case does the progress dialog show; later refreshes
                        // update silently.
                        firstLoad = longPositions.isEmpty() && shortPositions.isEmpty();
                        longPositions.clear();
                        shortPositions.clear();

                        for (Map.Entry<String, CashBalance> position : result.entrySet()) {
                            CashBalance value = position.getValue();
                            // Zero balances go to neither map, so they are never offered on either
                            // side.
                            if (value.getBalance() > 0) {
                                longPositions.put(position.getKey(), value);
                            } else if (value.getBalance() < 0) {
                                shortPositions.put(position.getKey(), value);
                            }
                        }

                        // Only long currency names are sent, so targets come from pairs that
                        // involve a held currency.
                        for (Map.Entry<String, CashBalance> entry : longPositions.entrySet()) {
                            String name = entry.getKey();
                            namesList.add(name);
                        }
                    }

                    if (firstLoad) {
                        loadingState.start2();
                    }

                    final boolean loading = firstLoad;

                    AvailableCurrenciesCallback callback = new AvailableCurrenciesCallback() {
                        @Override
                        public void onResult(List<CurrencyPair> pairs) {
                            synchronized (ConverterSubscription2.this) {
                                for (CurrencyPair pair : pairs) {
                                    String base = pair.getBaseCurrencyName();
                                    String quote = pair.getQuoteCurrencyName();
                                    // Existing negative entries are kept. A currency that is also
                                    // long reuses the same CashBalance object, and otherwise an
                                    // empty one is created. For example, with long USD 500 and
                                    // pair EUR/USD, EUR gets CashBalance.create("EUR") and USD
                                    // gets the long USD object.
                                    if (!shortPositions.containsKey(base)) {
                                        shortPositions.put(base, longPositions.containsKey(base) ? longPositions.get(base) : CashBalance.create(base));
                                    }
                                    if (!shortPositions.containsKey(quote)) {
                                        shortPositions.put(quote, longPositions.containsKey(quote) ? longPositions.get(quote) : CashBalance.create(quote));
                                    }
                                }

                                longPositionValues.clear();
                                shortPositionValues.clear();
                                longPositionValues.addAll(longPositions.values());
                                shortPositionValues.addAll(shortPositions.values());
                            }

                            // Re-applies the narrowing for the current anchor without progress,
                            // because the value sets were just refilled in full.
                            if (lastEditedTo != null) {
                                if (lastEditedTo && toCurrency != null) {
                                    loadPairs(toCurrency, longPositions, longPositionValues, fromListener, false);
                                } else if (fromCurrency != null) {
                                    loadPairs(fromCurrency, shortPositions, shortPositionValues, toListener, false);
                                }
                            }

                            if (loading) {
                                clearState(loadingState);
                            }
                            notifyCurrencyPairListeners();
                        }

                        @Override
                        public void onError(String why) {
                            if (loading) {
                                clearState(loadingState);
                            }
                            notifyCurrencyPairListeners();
                        }
                    };

                    AvailableCurrenciesManager.INSTANCE.requestCurrencyList(namesList, callback);
                }

                @Override
                public void onError(String why) {
                    // A failed position load still starts the loader state and notifies listeners
                    // so the lists redraw.
                    logAlert("Failed to retrieve cash positions");
                    loader.start2();
                    notifyCurrencyPairListeners();
                }
            });
        }
    }

    @Override
    protected void onUnsubscribe() {
        // Undoes the listener registration from onSubscribed and clears CashPositionsManager.
        Control.getInstance().removeAccountListener(accountListener);
        CashPositionsManager.INSTANCE.clear();
    }

    /**
     * Left empty on purpose: impact previews go through requestOrderImpact instead.
     */
    @Override
    protected void requestOrderRefresh(Long orderId, Long contractId, boolean silent) {
    }

    @Override
    protected void requestPreview(Long orderId, boolean silent) {
    }

    /**
     * Emptying both maps after the selection reset makes the next position result count as a first
     * load, which shows progress again.
     */
    protected void resetPositions() {
        propagateSubscribed(false);
        synchronized (this) {
            longPositions.clear();
            shortPositions.clear();
        }
        clearImpact();
    }

    /**
     * from and to are only logged; the chart receives getActivePair, which may be null.
     */
    void subscribeChart(CashBalance from, CashBalance to) {
        info("ConverterSubscription.subscribeChart: from=" + from + "; to=" + to + " selected=" + directPair);
        if (chartListener != null) {
            chartListener.onPairSelected(getActivePair());
        }
    }

    void unsubscribeChart() {
        info("ConverterSubscription.unsubscribeChart() selectedCurrencyPair=" + directPair);
        if (chartListener != null) {
            chartListener.onPairSelected(null);
        }
    }

    /**
     * Requests the rate first. Then, if a selected currency lacks an increment, it fetches one,
     * checking the source first; only one currency is fetched per call. The result is stored on
     * the currency's name object, so later calls skip it.
     */
    private void updateExchangeRate() {
        requestPairData();
        boolean updateFrom = fromCurrency != null && fromCurrency.getCurrencyName().getIncrement() == null;
        boolean updateTo = toCurrency != null && toCurrency.getCurrencyName().getIncrement() == null;
        if (updateFrom || updateTo) {
            final CashBalance target = updateFrom ? fromCurrency : toCurrency;
            CurrencyIncrementManager.INSTANCE.request(target.getName(), new CurrencyIncrementCallback() {
                @Override
                public void onResult(Integer result) {
                    target.getCurrencyName().setIncrement(result);
                }

                @Override
                public void onError(String why) {
                    logAlert("Currency data exchange failed with reason: " + why);
                }
            });
        }
    }

    private void requestPairData() {
        // When both pairs exist, direct goes first and inverse second; otherwise the one existing
        // pair goes alone.
        CurrencyPair first = directPair != null ? directPair : inversePair;
        CurrencyPair second = directPair != null ? inversePair : null;
        if (first != null && isSubscribed()) {
            RateCache.INSTANCE.requestRate(first, second, new RateCallback() {
                @Override
                public void onValue(Double rate) {
                    if (dataListener != null) {
                        dataListener.onLoaded();
                    }
                }

                @Override
                public void onError(String failureMessage) {
                    // A rate failure resets every selection and amount and redraws the lists.
                    propagateSubscribed(true);
                }

                @Override
                public void onComplete() {
                    // The rate itself is not stored here; the listener only learns that data for
                    // the pair changed.
                    if (dataListener != null) {
                        dataListener.onLoaded();
                    }
                }
            });
        }
    }

    protected void finishIfResultPending(ConverterActivity converter) {
        if (resultPending) {
            finishWithResult(converter);
        }
    }

    @Override
    protected void onAttachBase(ActivityHost activity) {
        // Fragment listeners are rebound on each attach, and any lists already loaded are pushed
        // to them at once.
        super.onAttachBase(activity);
        ConverterFragment f = getFragment2();
        if (f != null) {
            this.chartListener = f.chartListener();
            this.toListener = f.currencyPairListenerForTo();
            this.fromListener = f.currencyPairListenerForFrom();
            this.dataListener = f.currencyPairDataListener();
            if (!longPositionValues.isEmpty()) {
                fromListener.onChanged();
            }

            if (!shortPositionValues.isEmpty()) {
                toListener.onChanged();
            }

            OrderPreviewRequest.Response preview = impactData;
            // A deferred account change takes priority: the fragment is reset and the cached
            // impact is not re-shown.
            if (accountChangedPending) {
                accountChangedPending = false;
                f.accountChanged(Control.getInstance().getSelectedAccount());
                f.reset();
            } else if (preview != null && activity instanceof ConverterFragment) {
                f.showImpactData(preview);
            }

            refreshIfChanged();
        }
    }

    @Override
    protected void onUnbindBaseHook(ActivityHost activity) {
        super.onUnbindBaseHook(activity);
        // Dropped so that notifications sent while unbound, which check for null, skip the
        // departed fragment.
        this.toListener = null;
        this.fromListener = null;
        this.chartListener = null;
        this.dataListener = null;
    }

    /**
     * Both currencies must be set and still valid, and at least one pair must have matched.
     */
    boolean isOrderable() {
        return fromCurrency != null && isFromValid() && toCurrency != null && isToValid()
                && (directPair != null || inversePair != null);
    }

    /**
     * A null currency counts as valid, so callers check null separately, as isOrderable does.
     */
    private boolean isFromValid() {
        return fromCurrency == null || (longPositions.containsKey(fromCurrency.getName()) && fromCurrency.isPositive());
    }

    private boolean isToValid() {
        return toCurrency == null || shortPositions.containsKey(toCurrency.getName());
    }

    /**
     * True only when exactly one pair exists and the entered amount suits it. For example, with
     * only the direct pair and fromAmount set it is true; with both pairs it is always false.
     */
    boolean hasSingleAmount() {
        boolean allowDirect = !hasBothPairs() && directPair != null;
        boolean allowInverse = !hasBothPairs() && inversePair != null;

        return (allowDirect && fromAmount != null) || ((allowInverse && (toAmount != null)));
    }

    private char getOrderSide() {
        // With both pairs, 'B' when no toAmount is set; with one pair, 'B' when only the inverse
        // exists. For example, both pairs with toAmount 100 give 'S'.
        if (hasBothPairs() ? toAmount == null : directPair == null) {
            return 'B';
        } else {
            return 'S';
        }
    }

    private boolean hasBothPairs() {
        return directPair != null && inversePair != null;
    }

    private String getOrderPairName() {
        CurrencyPair direct = directPair;
        CurrencyPair inverse = inversePair;
        if ((direct == null && inverse == null) || !isOrderable()) {
            return null;
        } else {
            if (hasBothPairs()) {
                // With both pairs, the entered amount picks the contract: toAmount means direct,
                // and otherwise inverse.
                return toAmount != null ? direct.getConid() : inverse.getConid();
            } else {
                return direct != null ? direct.getConid() : inverse.getConid();
            }
        }
    }

    public void transmitOrder() {
        // Rejects when logged out, when a submit is already in flight, or when no pair matched; it
        // logs and resets the slider.
        if (!Control.getInstance().isLoggedIn() || transmitting.get() || directPair == null && inversePair == null) {
            logAlert(Control.getInstance().isLoggedIn() ? "Converter transmit lock not released" : "Converter transmit" +
                    " cannot be done as user is not logged in");
            getFragment2().resetSlider();
        } else {
            // The result intent is built before submitting, because requestOrder may finish the
            // activity straight away with orderIntent.
            orderIntent = createResultIntent();
            transmitting.set(true);
            OrderSubmitCallback orderSubmitCallback = getDialogHost();
            Control.getInstance().submitOrder(createOrder(), orderSubmitCallback);
        }
    }

    @Override
    public void clearState(AbstractState state) {
        // The slider resets only while a text dialog is current, and the base class then clears
        // the state.
        if (getCurrentState() instanceof TextDialogState) {
            getFragment2().resetSlider();
        }
        super.clearState(state);
    }

    private ContractDetails createOrder() {
        String accountVar = Control.getInstance().getSelectedAccount().getAllocationOrCode();
        String pairName = getOrderPairName();
        // With a single amount the quantity is null, and the amount goes through setCoupon below;
        // otherwise the entered amount becomes the quantity.
        Double amount = hasSingleAmount() ? null : toAmount != null ? toAmount : fromAmount;
        // A market DAY order for the selected account and pair conid, with the side from
        // getOrderSide and the current time in milliseconds as a string.
        ContractDetails result = ContractDetails.create(accountVar, pairName, amount, null, null, null, OrderType2.MARKET,
                getOrderSide(), Double.MAX_VALUE, Double.MAX_VALUE, Long.toString(System.currentTimeMillis()), null,
                TimeInForce.DAY.getApiName(), false, null, null, false, false);

        if (hasSingleAmount()) {
            result.setCoupon(toAmount != null ? toAmount : fromAmount);
        }
        result.setTradable(goodTillEnabled);
        result.setLotSize(goodTillEnabled ? goodTillDate : null);
        result.setCallable(true);
        result.setSector("fxconv");

        return result;
    }

    public void requestOrderImpact() {
        // The old impact is cleared before the checks, so a non-orderable state leaves no stale
        // preview.
        clearImpact();
        if (Control.getInstance().isLoggedIn() && isOrderable()) {
            OrderPreviewRequest req = new OrderPreviewRequest();
            // The orderSide field "C" is added first; the order's own fields are then written to
            // the same request.
            req.addField(MessageFields.orderSide.createField("C"));
            createOrder().writeTo(req);
            PreviewAdapter adapter = new PreviewAdapter(new PreviewListener() {
                @Override
                public void showResponse(OrderPreviewRequest.Response r) {
                    impactData = r;
                    ConverterFragment f = getFragment2();

                    // The response is always cached, but it is shown only when the fragment is
                    // attached and the selection is still orderable.
                    if (f != null && f.isAdded() && f instanceof ConverterFragment && isOrderable()) {
                        f.showImpactData(r);
                    }

                    info(r.toString());
                }

                @Override
                public void showMessage(String msg) {
                    showToast(msg);
                    logAlert("ConverterSubscription Impact failOnTimeout: " + msg);
                }

                @Override
                public void showError(String err) {
                    showToast(err);
                    logAlert("ConverterSubscription Impact fail: " + err);
                }
            });

            // A blank id from sendPreview means nothing was sent; the toast then falls back to the
            // generic text.
            if (isNullOrEmpty(Control.getInstance().sendPreview(req, adapter))) {
                showToast(null);
                logWithFlag("OrderPreview request failed to send, probably not connected yet.", true);
            }
        }
    }

    private void showToast(final String msg) {
        // Posted so the toast is built through post rather than on the callback's thread.
        post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Providers.getServiceProvider().getContext(),
                        isNotBlankText(msg) ? msg : AppResources.getString(R.string.FAILED_TO_GET_IMPACT), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void clearImpact() {
        impactData = null;
        ConverterFragment f = getFragment2();
        if (f != null) {
            f.clearImpactData();
        }
    }

    /**
     * Cleared when there is no pair, no single amount, or the alert is turned off. A new alert,
     * with visible and dismissed reset, is made only when the pair conid changes; otherwise the
     * same object comes back and its flags persist.
     */
    public ConverterAlert updateAlert() {
        if (getActivePair() == null || !hasSingleAmount() || !isAlertEnabled()) {
            alert = null;
        } else if (alert == null || !isSameText(alert.getText(), getOrderPairName())) {
            alert = new ConverterAlert(getOrderPairName());
        }
        return alert;
    }

    public void clearAlert() {
        this.alert = null;
    }

    private boolean isAlertEnabled() {
        PersistentStore store = UserPersistentStorage.getStore();
        // Enabled when there is no store or when the converter_alert key is absent from its
        // messages map.
        return store == null || !store.getMessagesMap().containsKey("converter_alert");
    }

    /**
     * Matches the impact's two currencies against the selection in either order. For example, from
     * USD to EUR matches both (USD, EUR) and (EUR, USD).
     */
    public boolean hasMatchingImpact() {
        OrderPreviewRequest.Response impact = impactData;
        if (impact == null || !isOrderable() || impact.getImpact() == null) {
            return false;
        }
        OrderPreviewRequest.CurrencyImpact from = impact.getImpact().getFirst();
        OrderPreviewRequest.CurrencyImpact to = impact.getImpact().getSecond();
        String f = fromCurrency.getName();
        String t = toCurrency.getName();
        return (isSameText(f, from.getCurrency()) && isSameText(t, to.getCurrency()))
                || isSameText(f, to.getCurrency()) && isSameText(t, from.getCurrency());
    }

    void setConverterSettings(ConverterSubscription converterSettings) {
        this.converterSettings = converterSettings;
        // Also registers the settings as a child of this subscription.
        addChild(converterSettings);
    }

    public interface CurrencyPairListener {
        void onChanged();
    }

    public interface ChartListener {
        void onPairSelected(CurrencyPair currencyPair);
    }

    public interface CurrencyPairDataListener {
        void onLoaded();
    }

    /**
     * Holds the pair conid as text; visible and dismissed both start false.
     */
    public static class ConverterAlert {
        private String text;
        private boolean visible;
        private boolean dismissed;

        public String getText() {
            return text;
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isDismissed() {
            return dismissed;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public void setDismissed(boolean dismissed) {
            this.dismissed = dismissed;
        }

        public ConverterAlert(String text) {
            this.text = text;
            this.visible = false;
            this.dismissed = false;
        }
    }
}
