/*
 * Keeps the contract-details screen's live state across activity instances: a chart delegate keyed
 * by the contract, a live-orders model, lazily created child subscriptions (news, reports,
 * performance, funds, calendar, REST web-app and per-key sections), research HTML and TipRanks
 * support info. Activity callbacks forward to onSectionAttach, onSectionDetach and onSectionPause,
 * which bind tables and point the record dispatcher at the current activity. onSubscribed and
 * onUnsubscribe register and unregister the record with that dispatcher and start or stop orders,
 * news and reports. The dispatcher must be given through setChartSubscription before the first
 * attach or subscribe.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import fields.FieldIds;
import fields.FieldSet;
import request.RequestFilter;
import app.control.Control;
import app.control.ContractRecord;
import app.core.AppLog;
import app.core.PrefixedLogger;
import app.prompt.ContractDetails;
import prompt.ContractDetailsListener;
import app.prompt.ContractSpec;
import app.prompt.MessageReply;
import prompt.ResearchCallback;
import app.prompt.ResearchCommand;
import app.prompt.SecType;
import app.prompt.TextMessageFactory;
import atws.activity.calendar.CalendarSubscription;
import atws.activity.funds.MFundsFragment;
import atws.activity.orders.OrderEditActivity;
import atws.activity.performance.PerformanceDetailsWebAppSubscription;
import atws.activity.tipranks.TipRanksUrlFormer;
import atws.activity.webdrv.restapiwebapp.RestWebAppSectionSubscription;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.DelegatingActivityHelper;
import atws.shared.activity.base.KeyParamSubscription;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.activity.liveorders.LiveOrdersModel;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.localization.AppResources;
import atws.shared.news.BaseNewsFragment;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.recordupdate.RecordDispatcher;
import atws.shared.util.UiUtils;
import messages.Message2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscription behind the contract details screen: record updates, live orders,
 * news, reports, research and the web app sections.
 */
public class ContractDetailsSubscription2 extends DelegatingActivityHelper<ContractDetailsActivity2, ContractSpec, ContractRecord> {

    private static final PrefixedLogger LOG = new PrefixedLogger("ContractDetailsSubscription2: ");

    /**
     * Fields the live-orders model requests for each order; a new ArrayList copy is handed to the
     * model.
     */
    private static final List<Integer> ORDER_FIELDS = Arrays.asList(FieldIds.SYMBOL, FieldIds.SEC_TYPE, FieldIds.EXCHANGE,
            FieldIds.CURRENCY, FieldIds.DESCRIPTION, FieldIds.COMBO_LEGS);

    /**
     * The one contract this subscription serves; isSameContract compares it with another record by
     * conidEx.
     */
    private final ContractRecord contractRecord;
    /**
     * Passed to removeList when unsubscribing and then reset to false; openOrderEditor sets it to
     * true just before launching the order editor.
     */
    private boolean wasSubscribed;

    private ReportSubscription reportSubscription;
    private NewsSubscription newsSubscription;
    private MFundsFragment orderSection;
    private PerformanceDetailsWebAppSubscription positionSection;
    private CalendarSubscription calendarSection;
    private final Map<String, RestWebAppSectionSubscription> restApiWebappsByKey;

    /**
     * Latest research reply text, or the failure reason wrapped in minimal HTML; the activity
     * reads it through getResearchHtml.
     */
    private String researchHtml;

    /**
     * Width of the research container, stored by the research view while no HTML is loaded yet.
     */
    private int researchWidth;

    /**
     * Last shortable text given to parseConidEx, so the same text is not parsed twice.
     */
    private String lastConidEx;

    /**
     * Closing conids read from the "CLSC" and "CLSP" keys; both null when the shortable text is
     * empty, and an empty string when the key is absent, since optString returns that.
     */
    private String closeCallConid;

    private String closePutConid;

    /**
     * Record dispatcher supplied from outside; it receives record events and forwards them to the
     * attached activity. It is a different object from the chart delegate that
     * getChartSubscription returns.
     */
    private RecordDispatcher chartSubscription;
    private final LiveOrdersModel liveOrders;

    /**
     * Sections created by getOrCreateSection, each also added as a child; closeAllSections empties
     * it.
     */
    private Map<String, SectionSubscription> sectionsByKey = new HashMap<>();
    /**
     * Set once the analyst-ratings request answers, with a result or an error, so onSubscribed
     * does not ask again.
     */
    private boolean dataLoaded = false;
    /**
     * True while a TipRanks support or token request is in flight; blocks duplicate requests and
     * is cleared in the reply callbacks.
     */
    private boolean tipRanksRequestPending;

    /**
     * Label of the research message in flight, or null when none; requestResearch returns early
     * while it is set.
     */
    private AtomicReference<String> researchRequestId = new AtomicReference<>(null);

    /**
     * Shared callback run once TipRanks support is known, so the research view reloads with it.
     */
    private Runnable researchRefresher = new Runnable() {
        @Override
        public void run() {
            refreshResearch();
        }
    };

    ContractDetailsSubscription2(ContractDetailsActivity2 activity, ContractRecord contractRecord) {
        super(activity);
        restApiWebappsByKey = new HashMap<>();
        this.contractRecord = contractRecord;
        // This local is the chart delegate created by createDelegate, not the RecordDispatcher
        // field of the same name.
        final ChartSubscription<ContractDetailsActivity2> chartSubscription = getChartSubscription();
        chartSubscription.setKeyAndParam(contractRecord.getContractSpec(), contractRecord);

        // Orders model limited to this contract's spec, with its capabilities widened beyond the
        // base value, its own empty text and the source tag "cd".
        liveOrders = new LiveOrdersModel(contractRecord.getContractSpec(), new ArrayList<>(ORDER_FIELDS)) {

            @Override
            protected long getCapabilities() {
                return super.getCapabilities() | 0x1800000L;
            }

            @Override
            public String getEmptyText() {
                return AppResources.getString(R.string.NO_ORDERS);
            }

            @Override
            protected String getSource() {
                return "cd";
            }
        };

        getLiveOrders().getConfig().setShowHeader(true);
        getLiveOrders().getConfig().setShowFooter(false);

        if (ChartTraderModel.isSupportedContract(contractRecord)) {
            chartSubscription.onPause(getLiveOrders());
        }

        // A subscription already registered under the same key is unsubscribed only when it
        // belongs to another contract; one for the same conidEx is left running, and this one is
        // then registered.
        ContractDetailsSubscription2 existingSubscription = (ContractDetailsSubscription2) SubscriptionManager.getSubscription(getKey());
        if (existingSubscription != null && !existingSubscription.isSameContract(contractRecord)) {
            existingSubscription.setSubscribed(false);
        }
        SubscriptionManager.addSubscription(this);
    }

    public LiveOrdersModel getLiveOrders() {
        return liveOrders;
    }

    RecordDispatcher getRecordDispatcher() {
        return chartSubscription;
    }

    void setWasSubscribed(boolean wasSubscribed) {
        this.wasSubscribed = wasSubscribed;
    }

    /**
     * The three lifecycle overrides forward to the onSection methods, which do screen-specific
     * work around the base calls.
     */
    @Override
    protected void onActivityAttached(Activity activity) {
        onSectionAttach((ContractDetailsActivity2) activity);
    }

    @Override
    protected void onActivityDetached(Activity activity) {
        onSectionDetach((ContractDetailsActivity2) activity);
    }

    @Override
    protected void onActivityPause(Activity activity) {
        onSectionPause((ContractDetailsActivity2) activity);
    }

    String getResearchHtml() {
        return researchHtml;
    }

    void setResearchHtml(String researchHtml) {
        this.researchHtml = researchHtml;
    }

    /**
     * Stores the width and passes it on as requestResearch's argument, which is ignored while an
     * earlier request is still pending.
     */
    void setResearchWidth(int researchWidth) {
        this.researchWidth = researchWidth;
        requestResearch(researchWidth);
    }

    /**
     * Null until a TipRanks support reply has been parsed; while null, the three support checks
     * below return false.
     */
    private TipRanksUrlFormer.SupportInfo tipRanksSupport;

    boolean isTipRanksSupported() {
        return (tipRanksSupport != null && tipRanksSupport.isSupported);
    }

    boolean hasTipRanksSummary() {
        return (tipRanksSupport != null && tipRanksSupport.hasSummary);
    }

    boolean hasTipRanksDetailed() {
        return (tipRanksSupport != null && tipRanksSupport.hasDetailed);
    }

    /**
     * Ticker for the TipRanks widgets: the underlying symbol, as the support request uses.
     */
    String ticker() {
        return contractRecord.getUnderlyingSymbol();
    }

    public String getSymbol() {
        return contractRecord.getSymbol();
    }

    public ContractSpec getContractSpec() {
        return contractRecord.getContractSpec();
    }

    public String getDetailsName() {
        // Null-safe: returns null when there is no record or the record has no details yet.
        ContractDetails details = contractRecord != null ? contractRecord.getContractDetails() : null;
        return details != null ? details.getName() : null;
    }

    /**
     * Created lazily and not added as a child here; onSubscribed and onUnsubscribe switch it on
     * and off once it exists.
     */
    public NewsSubscription getNewsSubscription() {
        if (newsSubscription == null) {
            newsSubscription = new NewsSubscription();
        }
        return newsSubscription;
    }

    ReportSubscription getReportSubscription() {
        if (reportSubscription == null) {
            reportSubscription = new ReportSubscription();
        }
        return reportSubscription;
    }


    /**
     * Null when subscribeRestApiSection has not run for this section id.
     */
    public RestWebAppSectionSubscription getRestWebApp(CdSectionWrapperId id) {
        return restApiWebappsByKey.get(id.getId());
    }

    void setChartSubscription(RecordDispatcher chartSubscription) {
        this.chartSubscription = chartSubscription;
    }

    public static Control defaultSession() {
        return Control.getInstance();
    }

    /**
     * Returns without effect when the permission key is not allowed or the contract has no spec.
     * The first call creates the web-app section, adds it as a child, binds the current activity
     * and subscribes it; later calls only refresh its title from the spec string.
     */
    public void subscribePerformanceDetails() {
        if (!PerformanceDetailsWebAppSubscription.isAllowed(contractRecord.getPermissionKey())) {
            return;
        }

        ContractSpec contractSpec = contractRecord.getContractSpec();
        if (contractSpec == null) {
            return;
        }

        boolean isNewSubscription = false;
        if (positionSection == null) {
            positionSection = new PerformanceDetailsWebAppSubscription();
            addChild(positionSection);
            isNewSubscription = true;
        }
        positionSection.setTitle(contractSpec.getSpecString());

        if (isNewSubscription) {
            positionSection.bindActivity(getActivity());
            positionSection.setSubscribed(true);
        }
    }

    /**
     * Same create-once pattern as subscribePerformanceDetails, without the permission check.
     */
    public void subscribeFunds() {
        ContractSpec contractSpec = contractRecord.getContractSpec();
        if (contractSpec == null) {
            return;
        }

        boolean isNewSubscription = false;
        if (orderSection == null) {
            orderSection = new MFundsFragment();
            addChild(orderSection);
            isNewSubscription = true;
        }
        orderSection.setTitle(contractSpec.getSpecString());

        if (isNewSubscription) {
            orderSection.bindActivity(getActivity());
            orderSection.setSubscribed(true);
        }
    }

    /**
     * Same create-once pattern, but the spec string is given as the calendar's conid-exchange
     * instead of a title.
     */
    public void subscribeCalendar() {
        ContractSpec contractSpec = contractRecord.getContractSpec();
        if (contractSpec == null) {
            return;
        }

        boolean isNewSubscription = false;
        if (calendarSection == null) {
            calendarSection = new CalendarSubscription();
            addChild(calendarSection);
            isNewSubscription = true;
        }
        calendarSection.setConidExchange(contractSpec.getSpecString());

        if (isNewSubscription) {
            calendarSection.bindActivity(getActivity());
            calendarSection.setSubscribed(true);
        }
    }

    /**
     * One REST web-app subscription per section id, created with the section's expanded state at
     * that moment, added as a child and bound to the activity. Every call re-resolves the URL
     * conid when the web app is activated, fills in a missing title with the contract's conidEx,
     * and subscribes it only when this parent is subscribed and it already has a section item.
     */
    public void subscribeRestApiSection(CdSectionWrapperId cdSection, ContractDetailsSection section) {
        RestWebAppSectionSubscription restWebAppSection = restApiWebappsByKey.get(cdSection.getId());

        if (restWebAppSection == null) {
            restWebAppSection = new RestWebAppSectionSubscription(cdSection, section.isExpanded(), contractRecord);
            restApiWebappsByKey.put(cdSection.getId(), restWebAppSection);
            addChild(restWebAppSection);
            restWebAppSection.bindActivity(getActivity());
        }

        if (AppLog.isTrue(restWebAppSection.isActivated())) {
            // Zero is the fallback when a future group contract has no size text or the text
            // does not parse; the zero check below keeps it from reaching setConidForUrl.
            int conid = 0;
            // Future-group contracts take the conid from the size text; all other types take it
            // from the contract spec.
            if (SecType.forCode(contractRecord.getSecTypeCode()).isInFutureGroup()) {
                String conidTxt = contractRecord.getSizeText();
                if (AppLog.isSet(conidTxt)) {
                    try {
                        conid = Integer.parseInt(conidTxt);
                    } catch (NumberFormatException formatException) {
                        AppLog.logAlert("ContractDetailsSubscription2.subscribeForRestApiWebappSections. Conid parse error. Conid value = " + conidTxt);
                    }
                }
            } else {
                conid = contractRecord.getContractSpec().getConid();
            }
            if (!AppLog.isZero(conid)) {
                restWebAppSection.setConidForUrl(conid);
            }
        }

        // Only an empty title is replaced, so a title set earlier is kept.
        if (AppLog.isNullOrEmpty(restWebAppSection.getTitle())) {
            restWebAppSection.setTitle(contractRecord.getConidEx());
        }

        if (this.isSubscribed() && !restWebAppSection.isSubscribed() && restWebAppSection.getSectionItem() != null) {
            restWebAppSection.setSubscribed(true);
        }
    }

    /**
     * Runs from onUnsubscribe after the base unsubscribe; each web app is unsubscribed and
     * detached from the children, and the map is emptied so the next subscribeRestApiSection
     * builds fresh ones.
     */
    private void clearRestApiWebapps() {
        for (RestWebAppSectionSubscription webApp : restApiWebappsByKey.values()) {
            webApp.onUnsubscribe();
            restApiWebappsByKey.remove(webApp);
            getChildren().remove(webApp);
        }
        restApiWebappsByKey.clear();
    }

    /**
     * The delegate is a chart-trader ChartSubscription; getChartSubscription relies on this to
     * cast it back.
     */
    @Override
    protected KeyParamSubscription<ContractDetailsActivity2, ContractSpec, ContractRecord> createDelegate() {
        return new ChartSubscription<ContractDetailsActivity2>(this, false, ChartView.ChartMode.chartTrader);
    }

    /**
     * One section per key, created on first request and added as a child. The related-positions
     * and underlying ids get their own controller types; any other key gets a plain
     * SectionSubscription. A second call with the same key returns the stored instance and ignores
     * the activity argument.
     */
    public SectionSubscription getOrCreateSection(Activity activity, String key) {
        SectionSubscription sectionSubscription = sectionsByKey.get(key);
        if (sectionSubscription == null) {
            if (CdSectionWrapperId.RELATED_POSITIONS.getId().equals(key)) {
                sectionSubscription = new RelatedPositionsController(activity);
            } else if (CdSectionWrapperId.UNDERLYING.getId().equals(key)) {
                sectionSubscription = new ResearchController(activity);
            } else {
                sectionSubscription = new SectionSubscription(activity, key);
            }
            sectionsByKey.put(key, sectionSubscription);
            addChild(sectionSubscription);
        }
        return sectionSubscription;
    }

    public ChartSubscription<ContractDetailsActivity2> getChartSubscription() {
        //noinspection unchecked
        return (ChartSubscription<ContractDetailsActivity2>) getDelegate();
    }

    boolean isSameContract(ContractRecord record) {
        return AppLog.areEqual(contractRecord.getConidEx(), record.getConidEx());
    }

    /**
     * The table is bound before the base attach runs, and the chart dispatcher then gets the
     * activity as listener and the record is delivered to it. chartSubscription must already be set through
     * setChartSubscription, or this fails on null.
     */
    protected void onSectionAttach(ContractDetailsActivity2 activity) {
        if (activity.adapter() != null) {
            activity.bindTable();
        }
        super.onActivityAttached(activity);
        chartSubscription.setListener(activity);
        chartSubscription.onEvent(contractRecord);
    }

    /**
     * The record listener is cleared before the base detach so record events stop reaching the
     * outgoing activity; the table is unbound only when the activity has an adapter.
     */
    protected void onSectionDetach(ContractDetailsActivity2 activity) {

        activity.removeDialog(40);

        if (activity.adapter() != null) {
            activity.unbindTable();
        }

        chartSubscription.setListener(null);
        super.onActivityDetached(activity);
    }

    /**
     * Stops live orders and releases the chart's orders model. News and report subscriptions are
     * destroyed only when they are not among the children. The performance, funds and calendar
     * sections are destroyed for this activity and released, but their fields stay set. The base
     * pause runs last.
     */
    protected void onSectionPause(ContractDetailsActivity2 activity) {

        if (liveOrders != null) {
            pauseLiveOrders();
        }

        getChartSubscription().releaseOrdersModel();

        if (newsSubscription != null && !getChildren().contains(newsSubscription)) {
            newsSubscription.destroyForActivity(activity);
        }

        if (reportSubscription != null && !getChildren().contains(reportSubscription)) {
            reportSubscription.destroyForActivity(activity);
        }

        if (positionSection != null) {
            positionSection.destroyForActivity(activity);
            positionSection.release();
        }

        if (orderSection != null) {
            orderSection.destroyForActivity(activity);
            orderSection.release();
        }

        if (calendarSection != null) {
            calendarSection.destroyForActivity(activity);
            calendarSection.release();
        }

        super.onActivityPause(activity);
    }

    /**
     * Order matters: the record is added to the dispatcher, live orders resume, any existing news
     * and report subscriptions are subscribed, and the subscription is registered again before the
     * base subscribe runs.
     */
    @Override
    protected void onSubscribed() {

        contractRecord.addList(chartSubscription, true);

        resumeLiveOrders();

        if (newsSubscription != null && !newsSubscription.isSubscribed()) {
            newsSubscription.setSubscribed(true);
        }

        if (reportSubscription != null && !reportSubscription.isSubscribed()) {
            reportSubscription.setSubscribed(true);
        }

        SubscriptionManager.addSubscription(this);
        super.onSubscribed();

        LOG.logWithFlag("CDSubscription2  subscribed", true);


        // Only when no TipRanks former exists yet: links are requested, and their callback reloads
        // research and analyst ratings on the current activity, then schedules the TipRanks
        // support check on the app thread.
        if (TipRanksUrlFormer.getInstance() == null) {
            TipRanksUrlFormer.requestLinks(new Runnable() {
                @Override
                public void run() {
                    ContractDetailsActivity2 activity = getActivity();
                    if (activity != null) {
                        activity.onResearchLoaded();
                        activity.onAnalystRatingsLoaded();

                        UiUtils.runOnAppThread(new Runnable() {
                            @Override
                            public void run() {
                                runWhenTipRanksReady(researchRefresher);
                            }
                        });
                    }
                }
            });
        }

        SecType secType = SecType.forCode(contractRecord.getSecTypeCode());
        // Bond types ask for analyst ratings only until a reply has arrived; a resubscribe while
        // the first request is still pending asks again.
        if (SecType.isBondType(secType) && !dataLoaded) {
            subscribeAnalystRatings();
        }
    }

    /**
     * The account summary is requested only when subscribing, not when unsubscribing.
     */
    @Override
    protected void onSubscriptionChanged(boolean subscribe) {
        if (subscribe)
        {
            Control.getInstance().requestAccountSummary();
        }
    }

    /**
     * Removes the record from the dispatcher using the flag set by openOrderEditor, then resets
     * it. Orders, news and reports are stopped, the base unsubscribe runs, web apps are dropped,
     * and the pending research label, possibly null, is passed to sendFixMessageRequest and
     * cleared so a later requestResearch is not blocked.
     */
    @Override
    protected void onUnsubscribe() {

        contractRecord.removeList(chartSubscription, wasSubscribed);
        wasSubscribed = false;

        pauseLiveOrders();

        if (newsSubscription != null && newsSubscription.isSubscribed()) {
            newsSubscription.setSubscribed(false);
        }

        if (reportSubscription != null && reportSubscription.isSubscribed()) {
            reportSubscription.setSubscribed(false);
        }

        super.onUnsubscribe();

        clearRestApiWebapps();
        Control.getInstance().sendFixMessageRequest(researchRequestId.getAndSet(null));

        LOG.logWithFlag("CDSubscription2  unsubscribed", true);
    }

    /**
     * Asks the record for the analyst-ratings field only. A result is applied to the record and
     * re-dispatched so the screen redraws; a result or an error both set dataLoaded.
     */
    private void subscribeAnalystRatings() {
        ContractDetailsListener cdListener = new ContractDetailsListener() {
            @Override
            public void onResult(ContractDetails details) {
                contractRecord.applyContractDetails(details);
                chartSubscription.onEvent(contractRecord);
                dataLoaded = true;
            }

            @Override
            public void onError(String error) {
                dataLoaded = true;
            }
        };
        FieldSet fields = new FieldSet(FieldIds.ANALYST_RATINGS);
        RequestFilter filter = RequestFilter.build(RequestFilter.build(fields));
        contractRecord.requestDetails(cdListener, RequestFilter.format(filter));
    }

    /**
     * Both helpers check the model's state first, so repeated calls do nothing.
     */
    private void resumeLiveOrders() {
        if (liveOrders != null && !liveOrders.isSubscribed()) {
            liveOrders.subscribe();
        }
    }

    private void pauseLiveOrders() {
        if (liveOrders != null && liveOrders.isSubscribed()) {
            liveOrders.unsubscribe();
        }
    }

    /**
     * Does nothing without an activity; otherwise the message goes to the dialog in a bundle under
     * "JS_MESSAGE".
     */
    void showJsAlert(String message) {
        LOG.logDebug("showJsAlert()");
        final Activity activity = getActivity();
        if (activity != null) {
            Bundle bundle = new Bundle();
            bundle.putString("JS_MESSAGE", message);
            activity.showDialog(84, bundle);
        }
    }

    /**
     * At most one request at a time: the message label is stored before sending, and both
     * callbacks clear it. A reply stores its text; a failure stores the reason, wrapped in a body
     * if it has no "<html>" tag (checked case-insensitively). Either path ends with
     * refreshResearch. A TipRanks support request also starts here so the research view can use
     * it.
     */
    void requestResearch(int reutersConid) {
        if (AppLog.isSet(researchRequestId.get())) {
            return;
        }
        final Message2 messageReply = TextMessageFactory.create(getContractSpec(), reutersConid, 14);
        ResearchCommand command = new ResearchCommand(new ResearchCallback() {
            @Override
            public void onResult(MessageReply reply) {
                researchRequestId.set(null);
                researchHtml = reply.getText();
                LOG.logDebug("ResearchCommand.onResearch()");
                refreshResearch();
            }

            @Override
            public void onFailure(String reason) {
                researchRequestId.set(null);
                LOG.logFatal("ResearchCommand fail: reason=" + reason);
                researchHtml = reason;
                if (!researchHtml.toLowerCase().contains("<html>")) {
                    // Example: the reason "timeout" becomes "<html><body>timeout" followed by six
                    // line breaks and the closing tags.
                    researchHtml = "<html><body>" + researchHtml + "<br/><br/><br/><br/><br/><br/></body></html>";
                }
                refreshResearch();
            }
        });

        requestTipRanks(researchRefresher);

        LOG.logDebug("requestResearch()...");
        researchRequestId.set(messageReply.getLabel());
        defaultSession().sendResearchRequest(messageReply, command);
    }

    /**
     * While support is unknown, the runnable is handed to the support request and runs only after
     * a successful parse; once support is known it runs at once, with a NullPointerException
     * swallowed. A null runnable does nothing in that case.
     */
    void runWhenTipRanksReady(Runnable runnable) {
        if (tipRanksSupport == null) {
            requestTipRanks(runnable);
        } else if (runnable != null) {
            try {
                runnable.run();
            } catch (NullPointerException ex) {

            }
        }
    }

    private void requestTipRanks(Runnable runWhenReady) {
        requestTipRanksSupport(runWhenReady, false);
    }

    /**
     * Requests support only for security types passing isCommodityOrDefault that have an
     * underlying symbol, and only when a former exists, support is still unknown and no request is
     * pending. An invalid token leads to one token fetch and one retry with isRetry set; a second
     * token failure just clears the pending flag.
     */
    private void requestTipRanksSupport(final Runnable runWhenReady, final boolean isRetry) {
        final SecType secType = SecType.forCode(contractRecord.getSecTypeCode());
        if (!secType.isCommodityOrDefault()) {
            return;
        }

        String underlying = contractRecord.getUnderlyingSymbol();
        if (AppLog.isNullOrEmpty(underlying)) {
            AppLog.debug("ContractDetailsSubscription2.requestTipRanksSupport skipped due to missing underlying");
            return;
        }

        final TipRanksUrlFormer former = TipRanksUrlFormer.getInstance();
        if (former != null && tipRanksSupport == null && !tipRanksRequestPending) {
            try {
                // Set before getUrl, because getUrl can throw the token exception; the catch
                // branch either keeps it set during the token fetch or clears it.
                tipRanksRequestPending = true;
                String url = former.getUrl(TipRanksUrlFormer.WidgetType.SUPPORT, underlying);

                former.sendRequest(new TipRanksUrlFormer.TipRanksRequest(url) {
                    @Override
                    public void onSuccess(String result) {
                        // If parsing throws, tipRanksRequestPending is cleared so a later
                        // support request can be sent.
                        try {
                            tipRanksSupport = former.parseSupport(result);
                            tipRanksRequestPending = false;
                            if (runWhenReady != null) {
                                runWhenReady.run();
                            }
                        } catch (JSONException ex) {
                            tipRanksRequestPending = false;
                            AppLog.logAlert("TipRanks support request error: " + ex.getMessage());
                        } catch (NullPointerException nex) {
                        }
                    }

                    @Override
                    public void onCancel() {
                        super.onCancel();
                        tipRanksRequestPending = false;
                    }

                    @Override
                    public void onError(int errorCode, String message, String title) {
                        super.onError(errorCode, message, title);
                        tipRanksRequestPending = false;
                    }
                });
            } catch (TipRanksUrlFormer.TokenNotValidException e) {
                if (!isRetry) {
                    String tokenUrl = former.getApiUrl();
                    former.sendRequest(new TipRanksUrlFormer.TipRanksRequest(tokenUrl) {
                        @Override
                        public void onSuccess(String result) {
                            former.setToken(result);
                            tipRanksRequestPending = false;
                            // The flag is cleared first so the retry passes the pending check.
                            requestTipRanksSupport(runWhenReady, true);
                        }

                        @Override
                        public void onError(int errorCode, String message, String title) {
                            super.onError(errorCode, message, title);
                            tipRanksRequestPending = false;
                        }
                    });
                } else {
                    tipRanksRequestPending = false;
                }
            }
        }
    }

    private void refreshResearch() {
        ContractDetailsActivity2 activity = getActivity();
        if (activity != null) {
            activity.onResearchLoaded();
        }
    }

    /**
     * Reads the closing conids from the record's shortable JSON, using the cached values when the
     * text is unchanged, picks the put or call side and opens an order editor for it. It logs and
     * stops when that conid is missing or empty.
     */
    public void closeComboPart(boolean isPut) {
        parseConidEx(contractRecord.getShortable());

        final String conid = isPut ? closePutConid : closeCallConid;
        if (AppLog.isNullOrEmpty(conid)) {
            LOG.logFatal("Unable to close part of combo due to missing legs info !");
            return;
        }

        openOrderEditor(conid);
    }

    /**
     * The signed position is passed as the order size and decides the side. Example: a position of
     * 2.0 gives side 83 ('S') and size 2.0; a position of -3.0 gives 66 ('B'). The combo's own
     * conidEx goes along, and wasSubscribed is set so the coming unsubscribe passes true to
     * removeList.
     */
    private void openOrderEditor(String conidEx) {
        ContractDetailsActivity2 owner = getActivity();
        if (owner != null) {
            final double position = owner.getPosition();
            // 'S' to close a long position, 'B' otherwise
            final int orderSide = position > .0d ? 83 : 66;
            ContractSelectedParcelable cp = new ContractSelectedParcelable(conidEx, getDetailsName(), null,
                    SecType.BAG.getCode(), null, null, null, null, null, null, null);
            Intent intent = new Intent(owner.getBaseContext(), OrderEditActivity.class);
            intent.putExtra("atws.contractdetails.data", cp);
            intent.putExtra("atws.act.contractdetails.orderSize", position);
            intent.putExtra("atws.act.contractdetails.orderSide", (char) orderSide);
            intent.putExtra("atws.activity.orders.sameRecord", true);
            intent.putExtra("atws.activity.order.open.combo.conid", contractRecord.getConidEx());
            setWasSubscribed(true);
            owner.startActivity(intent);
        }
    }

    /**
     * Example: {"CLSC":"a","CLSP":"b"} sets the call conid to "a" and the put conid to "b". On a
     * JSON error, the earlier conids stay but the text is still recorded as parsed.
     */
    private void parseConidEx(String shortable) {
        if (!AppLog.areEqual(lastConidEx, shortable)) {
            if (AppLog.isNullOrEmpty(shortable)) {
                closeCallConid = null;
                closePutConid = null;
            } else {
                try {
                    JSONObject obj = new JSONObject(shortable);
                    closeCallConid = obj.optString("CLSC");
                    closePutConid = obj.optString("CLSP");
                } catch (JSONException ex) {
                    AppLog.logAlert("PositionAdapter: cannot parse conidEx " + ex);
                }
            }
            lastConidEx = shortable;
        }
    }

    /**
     * News for this contract, attached to the outer subscription's activity and capped at 5 rows.
     * Its identifier joins the caption, "_N_" and the subscribe count; for example, caption "XYZ"
     * at count 2 gives "XYZ_N_2".
     */
    public class NewsSubscription extends BaseNewsFragment {
        @Override
        public Activity getActivity() {
            return getDetailsActivity();
        }

        NewsSubscription() {
            super(BaseSubscription.SubscriptionKey.EMPTY_KEY);
            initTableModel();
        }

        @Override
        public String getIdentifier() {
            return contractRecord.getCaption() + "_N_" + getSubscribeCount();
        }

        @Override
        public ContractSpec getContractSpec() {
            return contractRecord.getContractSpec();
        }

        @Override
        public int getRowLimit() {
            return 5;
        }

        @Override
        protected void onNewsSubscribed() {

        }

        public ContractDetailsActivity2 getDetailsActivity() {
            return ContractDetailsSubscription2.this.getActivity();
        }
    }

    /**
     * Same as NewsSubscription but for reports: the identifier uses "_R_", the code prefix is
     * "UR", and it has its own empty message.
     */
    class ReportSubscription extends BaseNewsFragment {
        @Override
        public Activity getActivity() {
            return getDetailsActivity();
        }

        ReportSubscription() {
            super(BaseSubscription.SubscriptionKey.EMPTY_KEY);
            initTableModel();
        }

        @Override
        public String getIdentifier() {
            return contractRecord.getCaption() + "_R_" + getSubscribeCount();
        }

        @Override
        public ContractSpec getContractSpec() {
            return contractRecord.getContractSpec();
        }

        public ContractDetailsActivity2 getDetailsActivity() {
            return ContractDetailsSubscription2.this.getActivity();
        }

        @Override
        public String getCodePrefix() {
            return "UR";
        }

        @Override
        public int getRowLimit() {
            return 5;
        }

        @Override
        protected void onNewsSubscribed() {

        }

        @Override
        public int getEmptyMessageId() {
            return R.string.NO_REPORTS;
        }

    }

    /**
     * Each per-key section gets propagateSubscribed(true) and is removed from the children; the
     * map is then cleared so getOrCreateSection builds new ones, and an account summary is
     * requested.
     */
    public void closeAllSections() {
        Collection<SectionSubscription> values = sectionsByKey.values();
        final List<BaseSubscription<ContractDetailsActivity2>> children = getChildren();
        for (SectionSubscription section : values) {
            section.propagateSubscribed(true);
            children.remove(section);
        }
        sectionsByKey.clear();
        Control.getInstance().requestAccountSummary();
    }

    /**
     * An account summary is requested after the base resubscribe.
     */
    @Override
    public void resubscribeAll() {
        super.resubscribeAll();
        Control.getInstance().requestAccountSummary();
    }
}
