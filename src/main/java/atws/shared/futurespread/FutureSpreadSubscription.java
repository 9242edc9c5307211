/*
 * Loads the future spreads for one contract id on one exchange and turns the reply into a list of
 * front months. Each front month holds back months, and each back month splits its contracts into
 * special and regular lists. subscribe sends a request only while no spreads are held, and
 * changeExchange drops the held spreads and requests again for the new exchange. The reply is
 * built on the activity's thread through activity.post and handed to the listener set at that
 * moment. Errors go to a text dialog state together with the activity's finishIfNeeded runnable.
 */
package atws.shared.futurespread;

import app.control.Control;
import app.core.AppLog;
import app.currency.request.CurrencyListListener;
import app.prompt.SecType;
import app.strategy.model.ContractGroup;
import app.strategy.model.ContractInfo;
import app.strategy.model.ExpiryGroup;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.connection.Providers;

import java.util.ArrayList;
import java.util.List;

public class FutureSpreadSubscription {
    private ActivityStateBinder activity;
    private String conid;
    private FutureSpreadDataListener listener;
    private String exchange;
    private String currency;
    /**
     * This stays null until a reply has been built and is reset to null by changeExchange;
     * subscribe uses null to decide whether to request.
     */
    private List<FutureSpread> spreads;
    private boolean includeAll;
    /**
     * Holds the id of the pending request and is set back to null when either a reply or an error
     * arrives.
     */
    private String requestId;
    private ActivityStateBinder.TextDialogState errorHandler;

    public String getExchange() {
        return exchange;
    }

    public List<FutureSpread> getSpreads() {
        return spreads;
    }

    public FutureSpreadSubscription(ActivityStateBinder activity, String conid, String exchange, String currency, String underlying, boolean includeAll) {
        this.activity = activity;
        this.errorHandler = activity.new TextDialogState();
        Providers.getActivityProvider().addActivity(activity);
        this.conid = conid;
        this.exchange = exchange;
        this.currency = currency;
        this.includeAll = includeAll;
    }

    public void subscribe() {
        if (spreads == null) {
            // The request key joins the two values with "@"; for example, conid "123" on exchange
            // "ABC" gives "123@ABC".
            final String conidEx = conid + "@" + exchange;
            requestSpreads(conidEx);
        }
        // The activity is registered with the provider again on every subscribe, including when
        // held spreads make a new request unnecessary.
        Providers.getActivityProvider().addActivity(activity);
        AppLog.logWithFlag("FutureSpreadSubscription  subscribed", true);
    }

    public void release() {
    }

    public void setListener(FutureSpreadDataListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    private void requestSpreads(final String conidEx) {
        AppLog.logWithFlag("Requesting Future Spreads for conidEx=" + conidEx, true);

        Control.getInstance().sendFixMessageRequest(requestId);
        // The new request id replaces requestId only after the previous id has been passed to
        // sendFixMessageRequest.
        requestId = Control.getInstance().requestFutureSpreads(conidEx, new CurrencyListListener() {

            @Override
            public void onCurrencies(final List<ExpiryGroup> list) {
                requestId = null;
                AppLog.logWithFlag("Request Future Spreads OK. conidEx=" + conidEx, true);
                if (conidEx.equals(conidEx)) {
                    // Posting to the activity means spreads and the listener are read and written
                    // on that activity's thread.
                    activity.post(new Runnable() {
                        @Override
                        public void run() {
                            // Each ExpiryGroup becomes one FrontMonth, and each ContractGroup
                            // inside it becomes one BackMonth. For example, 2 expiry groups with 3
                            // contract groups each give 2 FrontMonths holding 3 BackMonths each.
                            spreads = new ArrayList<FutureSpread>();
                            for (int i = 0; i < list.size(); i++) {
                                ExpiryGroup currencyGroup = list.get(i);
                                List<ContractGroup> frontList = currencyGroup.getGroups();
                                ArrayList<BackMonth> backMonthList = new ArrayList<BackMonth>();
                                for (int j = 0; j < frontList.size(); j++) {
                                    ContractGroup futureSpecs = frontList.get(j);
                                    final ArrayList<Contract> special = new ArrayList();
                                    final ArrayList<Contract> withoutSpecial = new ArrayList();
                                    // This local list hides the reply list only inside the inner
                                    // loop; the outer loop's list.size() still reads the reply.
                                    List<ContractInfo> list = futureSpecs.getContracts();
                                    for (ContractInfo contractInfo : list) {
                                        if (contractInfo.isSpecial()) {
                                            // Each Contract records the front expiry from the
                                            // outer group and the back expiry from the inner
                                            // group.
                                            special.add(new Contract(contractInfo, currencyGroup.getExpiry(), futureSpecs.getExpiry()));
                                        } else {
                                            withoutSpecial.add(new Contract(contractInfo, currencyGroup.getExpiry(), futureSpecs.getExpiry()));
                                        }
                                    }
                                    BackMonth backMonth = new BackMonth(futureSpecs, special, withoutSpecial);
                                    backMonthList.add(backMonth);
                                }
                                FrontMonth frontMonth = new FrontMonth(currencyGroup, backMonthList);
                                spreads.add(frontMonth);
                            }
                            // With no listener set, the data is only kept in spreads for a later
                            // getSpreads call.
                            if (listener != null) {
                                listener.setData(spreads);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
                requestId = null;
                AppLog.logWithFlag("RequestRules FAIL. conidEx=" + conidEx + "; Reason: " + error, true);
                // The error text is shown together with the activity's finishIfNeeded runnable.
                errorHandler.setMessage(error, getErrorRunnable());
            }
        });
    }

    public Runnable getErrorRunnable() {
        return activity.finishIfNeeded;
    }

    /**
     * Builds a ContractSelectedParcelable from msg, the currency and the BAG security type code,
     * with all other fields null. It passes this to the listener along with the finish flag and
     * includeAll, and does nothing when no listener is set.
     */
    public void notifyError(String msg, boolean finishCurrentActivity) {
        ContractSelectedParcelable customer = new ContractSelectedParcelable(msg, currency, null, SecType.BAG.getCode(), null, null,
                null, null, null, null, null);
        if (listener != null) {
            listener.onContractSelected(customer, finishCurrentActivity, includeAll);
        }
    }

    public void changeExchange(String exchange) {
        // Clearing spreads makes getSpreads return null, and makes subscribe request again, until
        // the reply for the new exchange has been built.
        spreads = null;
        this.exchange = exchange;
        final String conidEx = conid + "@" + this.exchange;
        requestSpreads(conidEx);
    }
}
