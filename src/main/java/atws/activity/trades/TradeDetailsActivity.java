/*
 * Shows the details of one trade execution as a list of label and value rows. On creation the
 * activity takes a subscription found under the shared trade-details key, or builds one from the
 * execution id and time in the launching intent. When subscribed, the subscription asks Control
 * for the trade details with a fixed field set and a callback. The callback stores the returned
 * order in the subscription, which posts onTradeDetails to the UI thread of any attached activity,
 * and that method rebuilds the adapter's rows. Binding replays the cached order, while unbinding
 * and unsubscribing clear it.
 */
package atws.activity.trades;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AppLog;
import app.core.NumberFormats;

import app.control.Control;
import app.control.MessageType;
import app.orders.Order;
import app.orders.OrderListener;
import app.table.Row;
import app.trades.ValueFormatter;

import fields.FieldSet;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.component.FormattedTextView;
import atws.shared.ui.component.PrivacyMode;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.TableAdapter;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Activity to display the trade details.
 * <p>
 * Shows individual trade details such as Side, Size, Price, Exchange, Time etc.
 */

public class TradeDetailsActivity extends BaseActivity<TradeDetailsActivity.TradeDetailsSubscription> {

    /**
     * Every instance returns the same shared key, so locateSubscription in onCreateGuarded can
     * find a subscription that an earlier instance of this screen left behind.
     */
    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.tradeDetailsKey;
    }

    /**
     * Carries the results of the asynchronous trade-details request back into the subscription. It
     * holds the subscription itself rather than an activity, so a result can land while no
     * activity is attached.
     */
    private static class TradeDetailsCallback implements OrderListener {

        private TradeDetailsSubscription subscription;

        TradeDetailsCallback(TradeDetailsSubscription subscription) {
            this.subscription = subscription;
        }

        @Override
        public void onOrder(Order order) {
            // setTradeDetails does the switch to the UI thread itself, so this method may run on
            // whatever thread delivers the result.
            subscription.setTradeDetails(order);
        }

        @Override
        public void onError(String link) {
            // A failure is only logged: no rows are built, so the list keeps whatever it showed
            // before.
            AppLog.logAlert("TradeDetailsProcessor fail: " + link);
        }
    }

    /**
     * Keeps the request parameters and the last received order across activity instances. A newly
     * bound activity can then be filled without sending a new request.
     */
    public static class TradeDetailsSubscription extends BaseSubscription<Activity> {


        /**
         * Both subscribe2 and unregisterActivity are routed to the protected helpers below rather
         * than being handled inline.
         */
        @Override
        protected void subscribe2(Activity activity) {
            onActivityPaused((TradeDetailsActivity) activity);
        }

        @Override
        protected void onBind(Activity activity) {
            // Each bind pushes the cached order again, so a recreated activity shows the details
            // at once.
            rebindActivity((TradeDetailsActivity) activity);
        }

        @Override
        protected void unregisterActivity(Activity activity) {
            // releaseActivity calls the base unregisterActivity and then clears the cached order, so
            // a later rebind has nothing to redraw until onOrder arrives again.
            releaseActivity((TradeDetailsActivity) activity);
        }

        /**
         * execId and time come straight from the intent extras and are passed unchanged into the
         * request in onSubscribed. Either may be null when the extra is absent.
         */
        TradeDetailsSubscription(String execId, String time, SubscriptionKey key) {
            super(key);
            m_execId = execId;
            m_time = time;
            SubscriptionManager.addSubscription(this);
        }

        private final String m_execId;
        private final String m_time;

        /**
         * Last order delivered by the callback. It is null before the first result and again after
         * releaseActivity or onUnsubscribe.
         */
        private Order m_tradeDetails;

        protected void releaseActivity(TradeDetailsActivity activity) {
            super.unregisterActivity(activity);
            m_tradeDetails = null;
        }

        protected void onActivityPaused(TradeDetailsActivity activity) {
        }

        protected void rebindActivity(TradeDetailsActivity activity) {
            // When nothing is cached yet, null is passed on and onTradeDetails returns early, so
            // the list stays empty until a result arrives.
            setTradeDetails(m_tradeDetails);
        }

        @Override
        protected void onSubscribed() {
            // Each subscribe sends a fresh request with a new callback bound to this subscription,
            // so every result is routed through setTradeDetails.
            Control.instance().requestTradeDetails(m_execId, m_time, new FieldSet(MKT_FLAGS), new TradeDetailsCallback(this));
            SubscriptionManager.addSubscription(this);
        }

        @Override
        protected void onUnsubscribe() {
            m_tradeDetails = null;
        }

        /**
         * The order is cached before the activity is looked up, so a result that arrives while no
         * activity is attached is still shown at the next bind.
         */
        void setTradeDetails(final Order order) {
            m_tradeDetails = order;
            final TradeDetailsActivity activity = (TradeDetailsActivity) getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.onTradeDetails(order);
                    }
                });
            }
        }
    }

    private TradeDetailsSubscription m_tradeSubscription;

    @Override
    protected TradeDetailsSubscription getSubscription() {
        return m_tradeSubscription;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // A subscription found under the shared key takes precedence over the intent extras. The
        // execId and time read below are used only when a new subscription has to be built.
        TradeDetailsSubscription tradeSubscription = locateSubscription();

        String execId = getIntent().getStringExtra("atws.trade.execId");
        String time = getIntent().getStringExtra("atws.trade.time");

        m_tradeSubscription = (tradeSubscription != null) ? tradeSubscription : new TradeDetailsSubscription(execId, time, createSubscriptionKey());

        setContentView(R.layout.trade_detail);

        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The DetailAdapter constructor looks up R.id.trade_list in the activity, so it must run
        // after setContentView.
        m_adapter = new DetailAdapter(this);

        // These empty defaults stay only when there are no extras at all. With extras present,
        // getString returns null for a missing key.
        String symbol = "";
        String exchange = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            symbol = extras.getString("atws.trade.symbol");
            exchange = extras.getString("atws.trade.info");
        }
        TextView symbolTv = (TextView) findViewById(R.id.symbol);
        UiUtils.setContentDescriptionPair(symbolTv, symbol, "SYMBOL");
        TextView exchangeTv = (TextView) findViewById(R.id.exchange);
        UiUtils.setContentDescriptionPair(exchangeTv, exchange, "EXCHANGE");
        symbolTv.setText(symbol);
        exchangeTv.setText(exchange);
        // watermark with the login name, hidden when there is none
        final String login = Control.instance().getLoginName();
        final TextView watermarkTextView = (TextView) findViewById(R.id.watermark_text);
        if (AppLog.isNotEmpty(login)) {
            watermarkTextView.setText(login.toUpperCase());
        } else {
            watermarkTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_symbol_exchange;
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }

    @Override
    protected boolean showNavMenu() {
        return true;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    /**
     * A single column spanning the whole row; DetailAdapter passes it an empty header array.
     */
    public static class DetailColumn extends TableColumn {
        DetailColumn(String[] headers) {
            super(100, Gravity.START, R.id.column_0, headers);
        }

        @Override
        public CellViewHolder createHolder(View view) {
            return new DetailViewHolder(view);
        }

        private static class DetailViewHolder extends CellViewHolder {

            private final TextView m_name;
            private final FormattedTextView m_value;

            DetailViewHolder(View v) {
                super(v);
                m_name = (TextView) v.findViewById(R.id.name);
                m_value = (FormattedTextView) v.findViewById(R.id.value);
            }

            @Override
            public void bind(Row row) {
                // Rows of any other type are not bound, so the recycled view keeps its previous
                // text.
                if (row instanceof DetailRow) {
                    DetailRow detailRow = (DetailRow) row;
                    m_name.setText(detailRow.getName());
                    m_value.setText(detailRow.getValue2());
                    PrivacyMode priv = detailRow.getPrivacyMode();
                    // The privacy mode is chosen per row in onTradeDetails: HIDE for size and
                    // money values, MASK for the account, NORMAL for the rest.
                    m_value.initPrivacyDisplayMode(priv);
                }
            }
        }
    }

    /**
     * Immutable label and value pair; getValue2 returns the value.
     */
    public static class DetailRow extends Row {
        private String name;

        public String getName() {
            return name;
        }

        public String getValue2() {
            return value;
        }

        PrivacyMode getPrivacyMode() {
            return privacyMode;
        }

        private String value;
        private PrivacyMode privacyMode;

        DetailRow(String n, String v, PrivacyMode mode) {
            name = n;
            value = v;
            privacyMode = mode;
        }
    }

    /**
     * Rebuilds every row on each call. A null order returns early and leaves the previous rows in
     * place. Rows follow a fixed order, and each is added only when its value is non-empty.
     */
    public void onTradeDetails(Order order) {
        if (order == null) {
            return;
        }
        ArrayList<DetailRow> rows = m_adapter.getRows();
        rows.clear();
        Character orderSide = order.getSide();
        String description = order.getDescription();
        String sizeStr = order.getLastSize();
        String size = order.getFormattedSize();
        String price = order.getPrice();
        String exchange = order.getExchange();
        String account = order.getAccount();
        String name = order.getInvestTradeName();
        String exchExecId = order.getExecExecId();
        String extOrderId = order.getExchOrderId();
        String intOrderId = order.getIntOrderId();
        // The date is formatted against a Calendar for the current time and default time zone.
        String tradeTime = ValueFormatter.formatDate(order, Calendar.getInstance());
        String commission = ValueFormatter.formatCommission(order);
        // Net amount and realized P&L are shown with two fixed decimals. A null source stays null,
        // so its row is skipped.
        String netAmount = order.getNetAmount() != null ? NumberFormats.formatFixed(order.getNetAmount(), 2) : null;
        String realizedPnl = order.getRealPnl() != null ? NumberFormats.formatFixed(order.getRealPnl(), 2) : null;
        Resources r = getResources();
        MessageType mt = null;
        // When the side is null, or fromCode returns no type, there is no Action row. Size can
        // then come only from the last size.
        if (orderSide != null) {
            mt = MessageType.fromCode(orderSide.charValue());
        }

        if (mt != null) {
            // A numeric type with a non-empty description shows the description; otherwise the
            // type's short label is shown. For example, a non-numeric type always shows its short
            // label.
            String k = (AppLog.isNotEmpty(description) && mt.isNumeric()) ? description : mt.getShortLabel();
            rows.add(new DetailRow(r.getString(R.string.ACTION), k, PrivacyMode.NORMAL));
        }
        // The formatted size is used only for a numeric message type; otherwise the raw last size
        // is the fallback. For example, a non-numeric side with last size "100" gives a Size row
        // of "100".
        if (AppLog.isNotEmpty(size) && mt != null && mt.isNumeric()) {
            rows.add(new DetailRow(r.getString(R.string.SIZE), size, PrivacyMode.HIDE));
        } else if (!AppLog.isEmpty(sizeStr)) {
            rows.add(new DetailRow(r.getString(R.string.SIZE), sizeStr, PrivacyMode.HIDE));
        }
        if (AppLog.isNotEmpty(price)) {
            rows.add(new DetailRow(r.getString(R.string.PRICE), price, PrivacyMode.NORMAL));
        }
        if (AppLog.isNotEmpty(exchange)) {
            rows.add(new DetailRow(r.getString(R.string.EXCHANGE), exchange, PrivacyMode.NORMAL));
        }
        if (AppLog.isNotEmpty(tradeTime)) {
            rows.add(new DetailRow(r.getString(R.string.TIME), tradeTime, PrivacyMode.NORMAL));
        }
        if (AppLog.isNotEmpty(account)) {
            rows.add(new DetailRow(r.getString(R.string.ACCOUNT), account, PrivacyMode.MASK));
        }
        if (AppLog.isNotEmpty(name)) {
            rows.add(new DetailRow(r.getString(R.string.NAME), name, PrivacyMode.NORMAL));
        }
        if (AppLog.isNotEmpty(commission)) {
            // The same commission text gets the regulatory fee label when the order reports a zero
            // value.
            rows.add(new DetailRow(r.getString(order.isZeroValue() ? R.string.REGULATORY_FEE : R.string.COMMISSION), commission, PrivacyMode.NORMAL));
        }
        if (AppLog.isNotEmpty(netAmount)) {
            rows.add(new DetailRow(r.getString(R.string.NET_AMOUNT), netAmount, PrivacyMode.HIDE));
        }
        if (AppLog.isNotEmpty(realizedPnl)) {
            rows.add(new DetailRow(r.getString(R.string.REALIZED_PNL), realizedPnl, PrivacyMode.HIDE));
        }
        if (AppLog.isNotEmpty(exchExecId)) {
            rows.add(new DetailRow(r.getString(R.string.EXCH_EXEC_ID), exchExecId, PrivacyMode.NORMAL));
        }
        if (AppLog.isNotEmpty(extOrderId)) {
            rows.add(new DetailRow(r.getString(R.string.EXCH_ORDER_ID), extOrderId, PrivacyMode.NORMAL));
        }
        if (AppLog.isNotEmpty(intOrderId)) {
            rows.add(new DetailRow(r.getString(R.string.ORDER_ID), intOrderId, PrivacyMode.NORMAL));
        }
        // A single refresh once all rows are built, rather than one per added row.
        m_adapter.notifyDataSetChanged();
    }

    private DetailAdapter m_adapter;

    public static class DetailAdapter extends TableAdapter<DetailRow> {

        private final ListView listView;

        /**
         * The adapter attaches itself to the list, so the list view must already be in the
         * activity's layout.
         */
        DetailAdapter(Activity activity) {
            super(activity, R.layout.trade_detail_row_layout, 0, new DetailColumn(new String[0]));
            listView = (ListView) activity.findViewById(R.id.trade_list);
            listView.setAdapter(this);
        }
    }

    /**
     * Field ids sent with every trade-details request; one static set shared by all subscriptions.
     */
    private static final FieldSet MKT_FLAGS = new FieldSet(
            2,
            5,
            6,
            10,
            4,
            13,
            11,
            12,
            7,
            20,
            21,
            22,
            28,
            31
    );
}
