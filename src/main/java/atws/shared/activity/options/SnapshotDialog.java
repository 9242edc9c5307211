/*
 * Shows a market data snapshot for one contract in an alert dialog. show() puts the contract id
 * and exchange into a Bundle and asks the activity for dialog 122, and create() builds the dialog
 * from such a bundle. The constructor inflates the layout, labels the rows, sets the symbol and
 * wires the tap handlers. onCreate registers the dialog as an EventReceiver, and each onEvent
 * stores the record and repaints every field on the UI thread. updateRefreshState runs after each
 * subscribe request and on every event, and ties the refresh control and timestamp to the record's
 * pending flag.
 */
package atws.shared.activity.options;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.AppLog;

import app.control.Control;
import app.control.ContractRecord;
import app.control.EventReceiver;
import app.control.MktDataAvailability;

import atws.shared.localization.AppResources;
import atws.shared.app.SafeAlertDialog;
import atws.shared.util.UiUtils;

import java.util.Date;

public class SnapshotDialog extends SafeAlertDialog implements EventReceiver {

    private final Activity activity;
    /**
     * Exchange passed to BboExchangesDialog; it starts from the bundle and is replaced by any
     * non-empty getGamma value from an event, which is why it is not final.
     */
    private String bboExchange;
    /**
     * Contract id from the bundle, checked non-empty in the constructor; it is the key for every
     * Control request, subscription and lookup in this class.
     */
    private final String conidEx;
    private final TextView symbolView;
    private final TextView timestampView;
    private final TextView lastPriceView;
    private final TextView lastSizeView;
    private final TextView lastXView;
    private final TextView changeView;
    private final TextView changePercentView;
    private final TextView bidSizeXPriceView;
    private final TextView askPriceXSizeView;
    private final TextView lastExchangesView;
    private final TextView bidExchangesView;
    private final TextView askExchangesView;
    private final TextView leftValueView;
    private final TextView rightValueView;
    private final TextView highLeftValueView;
    private final TextView highRightValueView;
    private final TextView lowLeftValueView;
    private final TextView lowRightValueView;
    private final ViewGroup refreshGroup;
    private final TextView refreshTextView;

    /**
     * These labels are resolved once, when the class is initialised, and are shared by every
     * dialog instance.
     */
    private static final String lastExchLabel = AppResources.getString(AppResources.StringIds.LAST_EXCH);
    private static final String bidExchLabel = AppResources.getString(AppResources.StringIds.BID_EXCH);
    private static final String askExchLabel = AppResources.getString(AppResources.StringIds.ASK_EXCH);
    private static final String volumeLabel = AppResources.getString(AppResources.StringIds.VOLUME);
    private static final String avgVolLabel = AppResources.getString(AppResources.StringIds.AVG_VOL);
    private static final String highLabel = AppResources.getString(AppResources.StringIds.HIGH_LABEL_LONG);
    private static final String lowLabel = AppResources.getString(AppResources.StringIds.LOW_LABEL_LONG);
    private static final String ftwHighLabel = AppResources.getString(AppResources.StringIds.FTW_HIGH);
    private static final String ftwLowLabel = AppResources.getString(AppResources.StringIds.FTW_LOW);
    /**
     * Format string that receives the formatted snapshot time in formatSnapshotTime.
     */
    private static final String asOfFormat = AppResources.getString(AppResources.StringIds.AS_OF_DATE);
    private static final String refreshLabel = AppResources.getString(AppResources.StringIds.REFRESH);
    private static final String loadingLabel = AppResources.getString(AppResources.StringIds.LOADING_);
    // Last received market data; null until the first update arrives
    private ContractRecord snapshot;

    /**
     * Requires a bundle with a non-empty conidex_key, as written by show(); otherwise it throws
     * IllegalArgumentException before any view is built. bbo_exchange_key may be absent, which
     * leaves bboExchange null until an event supplies one.
     */
    public SnapshotDialog(final Activity activity, Bundle bundle) {
        super(activity);
        this.activity = activity;
        if (bundle == null) {
            throw new IllegalArgumentException("Cannot create SnapshotDialog with missing bundle");
        }
        conidEx = bundle.getString("conidex_key");
        if (AppLog.isEmpty(conidEx)) {
            throw new IllegalArgumentException("Cannot create SnapshotDialog with empty conidEx");
        }
        bboExchange = bundle.getString("bbo_exchange_key");
        
        // Inflated without a parent because the view is handed to the dialog through setView.
        final View view = getLayoutInflater().inflate(AppResources.LayoutIds.vendor_rule_market_data, null);
        setView(view);

        symbolView = (TextView) view.findViewById(AppResources.ViewIds.symbol);
        timestampView = (TextView) view.findViewById(AppResources.ViewIds.timestamp);
        UiUtils.setContentDescriptionPair(timestampView, null, "TIMESTAMP");
        lastPriceView = (TextView) view.findViewById(AppResources.ViewIds.last_price);
        UiUtils.setContentDescriptionRes(lastPriceView, AppResources.StringIds.LAST_PRICE, "LAST_PRICE");
        lastSizeView = (TextView) view.findViewById(AppResources.ViewIds.last_size);
        UiUtils.setContentDescriptionRes(lastSizeView, AppResources.StringIds.LAST_SIZE, "LAST_SIZE");
        lastXView = (TextView) view.findViewById(AppResources.ViewIds.lastX);
        UiUtils.setContentDescriptionPair(lastXView, null, "LAST_X");
        changeView = (TextView) view.findViewById(AppResources.ViewIds.change);
        UiUtils.setContentDescriptionRes(changeView, AppResources.StringIds.CHANGE_FULL, "CHANGE");
        changePercentView = (TextView) view.findViewById(AppResources.ViewIds.change_percent);
        UiUtils.setContentDescriptionRes(changePercentView, AppResources.StringIds.CHANGE_PERCENT, "CHANGE_PERCENT");
        bidSizeXPriceView = (TextView) view.findViewById(AppResources.ViewIds.bidSizeXPrice);
        UiUtils.setContentDescriptionPair(bidSizeXPriceView, null, "BID_SIZE_X_PRICE");
        askPriceXSizeView = (TextView) view.findViewById(AppResources.ViewIds.askPriceXSize);
        UiUtils.setContentDescriptionPair(askPriceXSizeView, null, "ASK_PRICE_X_SIZE");

        // The contract record supplies the symbol text and the market data code that decides
        // whether the refresh row is shown.
        ContractRecord contract = Control.getInstance().requestContract(conidEx);
        symbolView.setText(contract.getPriceText());
        UiUtils.setContentDescriptionPair(symbolView, contract.getPriceText(), "SYMBOL");

        // The refresh row and its separator appear only for a code that MktDataAvailability treats
        // as primary; otherwise both are GONE and take no space.
        final int visibility = MktDataAvailability.isPrimary(contract.getMarketDataCode()) ? View.VISIBLE : View.GONE;
        view.findViewById(AppResources.ViewIds.refresh_row).setVisibility(visibility);
        view.findViewById(AppResources.ViewIds.refresh_separator).setVisibility(visibility);

        // Each exchange row uses the same inner layout: a row_title label filled from the static
        // label, and an exchanges value view kept for onEvent.
        ViewGroup lastExchGroup = (ViewGroup) view.findViewById(AppResources.ViewIds.last_exch);
        ((TextView) lastExchGroup.findViewById(AppResources.ViewIds.row_title)).setText(lastExchLabel);
        lastExchangesView = (TextView) lastExchGroup.findViewById(AppResources.ViewIds.exchanges);
        UiUtils.setContentDescriptionRes(lastExchangesView, AppResources.StringIds.LAST_EXCHANGES, "LAST_EXCHANGES");

        ViewGroup bidExchGroup = (ViewGroup) view.findViewById(AppResources.ViewIds.bid_exch);
        ((TextView) bidExchGroup.findViewById(AppResources.ViewIds.row_title)).setText(bidExchLabel);
        bidExchangesView = (TextView) bidExchGroup.findViewById(AppResources.ViewIds.exchanges);
        UiUtils.setContentDescriptionRes(bidExchangesView, AppResources.StringIds.BID_EXCHANGES, "BID_EXCHANGES");

        ViewGroup askExchGroup = (ViewGroup) view.findViewById(AppResources.ViewIds.ask_exch);
        ((TextView) askExchGroup.findViewById(AppResources.ViewIds.row_title)).setText(askExchLabel);
        askExchangesView = (TextView) askExchGroup.findViewById(AppResources.ViewIds.exchanges);
        UiUtils.setContentDescriptionRes(askExchangesView, AppResources.StringIds.ASK_EXCHANGES, "ASK_EXCHANGES");

        // Each of the three additional rows holds a left and a right label/value pair; the labels
        // are fixed here and the values are filled from each event.
        ViewGroup additionalRow0 = (ViewGroup) view.findViewById(AppResources.ViewIds.additional_md0);
        ((TextView) additionalRow0.findViewById(AppResources.ViewIds.left_label)).setText(volumeLabel);
        leftValueView = (TextView) additionalRow0.findViewById(AppResources.ViewIds.left_value);
        UiUtils.setContentDescriptionRes(leftValueView, AppResources.StringIds.LEFT_VALUE, "LEFT_VALUE");
        ((TextView) additionalRow0.findViewById(AppResources.ViewIds.right_label)).setText(avgVolLabel);
        rightValueView = (TextView) additionalRow0.findViewById(AppResources.ViewIds.right_value);
        UiUtils.setContentDescriptionRes(rightValueView, AppResources.StringIds.RIGHT_VALUE, "RIGHT_VALUE");

        ViewGroup additionalRow1 = (ViewGroup) view.findViewById(AppResources.ViewIds.additional_md1);
        ((TextView) additionalRow1.findViewById(AppResources.ViewIds.left_label)).setText(highLabel);
        highLeftValueView = (TextView) additionalRow1.findViewById(AppResources.ViewIds.left_value);
        UiUtils.setContentDescriptionRes(highLeftValueView, AppResources.StringIds.HIGH_LEFT_VALUE, "HIGH_LEFT_VALUE");
        ((TextView) additionalRow1.findViewById(AppResources.ViewIds.right_label)).setText(ftwHighLabel);
        highRightValueView = (TextView) additionalRow1.findViewById(AppResources.ViewIds.right_value);
        UiUtils.setContentDescriptionRes(highRightValueView, AppResources.StringIds.HIGH_RIGHT_VALUE, "HIGH_RIGHT_VALUE");

        ViewGroup additionalRow2 = (ViewGroup) view.findViewById(AppResources.ViewIds.additional_md2);
        ((TextView) additionalRow2.findViewById(AppResources.ViewIds.left_label)).setText(lowLabel);
        lowLeftValueView = (TextView) additionalRow2.findViewById(AppResources.ViewIds.left_value);
        UiUtils.setContentDescriptionRes(lowLeftValueView, AppResources.StringIds.LOW_LEFT_VALUE, "LOW_LEFT_VALUE");
        ((TextView) additionalRow2.findViewById(AppResources.ViewIds.right_label)).setText(ftwLowLabel);
        lowRightValueView = (TextView) additionalRow2.findViewById(AppResources.ViewIds.right_value);
        UiUtils.setContentDescriptionRes(lowRightValueView, AppResources.StringIds.LOW_RIGHT_VALUE, "LOW_RIGHT_VALUE");

        refreshGroup = (ViewGroup) view.findViewById(AppResources.ViewIds.refresh);
        refreshTextView = (TextView) refreshGroup.findViewById(AppResources.ViewIds.refresh_text);
        // Tapping refresh subscribes again, and updateRefreshState then disables the control until
        // the pending flag clears.
        refreshGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSnapshot();
            }
        });
        
        // Close goes through cancel(), so it gets the same teardown as a back-press cancel.
        view.findViewById(AppResources.ViewIds.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        // These handlers read the last received update, which stays null until the first event
        // arrives, so a tap made before any data has come in is ignored.
        lastExchGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (snapshot == null) {
                    return;
                }
                // Each row opens BboExchangesDialog with the current exchange and the same value
                // that row displays; for example, the last-exchange row passes getDelta, which
                // onEvent also puts into lastExchangesView.
                BboExchangesDialog.show(SnapshotDialog.this.activity, bboExchange, snapshot.getDelta());
            }
        });
        bidExchGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (snapshot == null) {
                    return;
                }
                BboExchangesDialog.show(SnapshotDialog.this.activity, bboExchange, snapshot.getImpliedVol());
            }
        });
        askExchGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (snapshot == null) {
                    return;
                }
                BboExchangesDialog.show(SnapshotDialog.this.activity, bboExchange, snapshot.getOpenInterest());
            }
        });
    }

    /**
     * A fresh dialog runs requestSnapshot, which also sets the refresh state; a restored one only
     * subscribes again, without the availability argument. Both happen before super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            requestSnapshot();
        } else {
            Control.getInstance().subscribe(conidEx, this);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void cancel() {
        // Requests market data for the contract and removes dialog 122, the id show() uses, so the
        // activity builds a new dialog on the next show instead of reusing this one.
        Control.getInstance().requestMarketData(conidEx);
        activity.removeDialog(122);
    }

    @Override
    public void onEvent(final ContractRecord msg) {
        // The update is posted to the UI thread because it changes views; the record is stored
        // first so the row tap handlers can read it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                snapshot = msg;
                // A non-empty getGamma value replaces the exchange used by the tap handlers; an
                // empty one keeps the previous value.
                String bboGamma = msg.getGamma();
                if (AppLog.isNotEmpty(bboGamma)) {
                    bboExchange = bboGamma;
                }
                updateRefreshState(msg);
                String lastPrice = msg.getLastPrice();
                String lastX = msg.getLabel6();

                lastPriceView.setText(lastPrice);
                lastSizeView.setText(lastX);
                // Hidden only when both the price and the getLabel6 value are empty; for example,
                // price "12.5" with an empty size keeps it visible.
                lastXView.setVisibility(AppLog.isEmpty(lastPrice) && AppLog.isEmpty(lastX) ? View.GONE : View.VISIBLE);
                changeView.setText(msg.getDisplayName());
                // The colour comes from UiUtils.getPriceColor on the same text, so the change and
                // the percent are coloured independently.
                changeView.setTextColor(UiUtils.getPriceColor(msg.getDisplayName(), getContext()));
                changePercentView.setText(msg.getSubtitle3());
                changePercentView.setTextColor(UiUtils.getPriceColor(msg.getSubtitle3(), getContext()));

                lastExchangesView.setText(AppLog.valueOrDash(msg.getDelta()));
                bidExchangesView.setText(AppLog.valueOrDash(msg.getImpliedVol()));
                askExchangesView.setText(AppLog.valueOrDash(msg.getOpenInterest()));

                String bidPrice = msg.getFooter2();
                String bidSize = msg.getHeader2();
                String askPrice = msg.getCaption();
                String askSize = msg.getFootnote();
                // A side counts as present if either its price or its size is non-empty.
                boolean bidNotEmpty = AppLog.isNotEmpty(bidPrice) || AppLog.isNotEmpty(bidSize);
                boolean askNotEmpty = AppLog.isNotEmpty(askPrice) || AppLog.isNotEmpty(askSize);
                // When both sides are empty, the views keep their previous text rather than being
                // cleared. Otherwise bid shows size x price and ask shows price x size, with
                // valueOrDash filling a missing half; for example, bid size "100" and price "1.25"
                // give "100 x 1.25". A side with neither value is set to empty text.
                if (bidNotEmpty || askNotEmpty) {
                    bidSizeXPriceView.setText(bidNotEmpty ? String.format("%s x %s", AppLog.valueOrDash(bidSize), AppLog.valueOrDash(bidPrice)) : "");
                    askPriceXSizeView.setText(askNotEmpty ? String.format("%s x %s", AppLog.valueOrDash(askPrice), AppLog.valueOrDash(askSize)) : "");
                }

                leftValueView.setText(msg.getSummary());
                rightValueView.setText(msg.getCurrentYield());

                highLeftValueView.setText(msg.getExtra2());
                highRightValueView.setText(msg.getOpenPrice());

                lowLeftValueView.setText(msg.getTag());
                lowRightValueView.setText(msg.getHighPrice());
            }
        });
    }

    /**
     * Reads the contract's market data code, subscribes this receiver with the matching
     * MktDataAvailability, then reads the record back through findContract. This way the refresh
     * control reflects a pending request right away instead of waiting for the first event.
     */
    private void requestSnapshot() {
        Control control = Control.getInstance();
        ContractRecord contract = control.requestContract(conidEx);
        MktDataAvailability md = MktDataAvailability.fromCode(contract.getMarketDataCode());
        control.subscribe(conidEx, this, md);
        ContractRecord c = control.findContract(conidEx);
        updateRefreshState(c);
    }

    // Refresh is only enabled while no snapshot request is pending
    private void updateRefreshState(ContractRecord contract) {
        boolean isEnabled = !contract.getSnapshotPending().get();
        refreshGroup.setEnabled(isEnabled);
        refreshTextView.setEnabled(isEnabled);
        refreshTextView.setText(isEnabled ? refreshLabel : loadingLabel);
        // The timestamp shows only when no request is pending and a time is known; while loading
        // it reads "--", even if an older time exists.
        String timestamp = contract.getSnapshotTime();
        if (isEnabled && AppLog.isNotEmpty(timestamp)) {
            timestampView.setText(formatSnapshotTime(timestamp));
        } else {
            timestampView.setText("--");
        }
    }

    /**
     * Treats the string as milliseconds since the epoch for Date, formats it with
     * UiUtils.timeFormat and inserts the result into asOfFormat; for example, "0" becomes the
     * epoch instant. A non-numeric string is logged and yields "--", as does an empty one.
     */
    private static String formatSnapshotTime(String time) {
        if (AppLog.isEmpty(time)) {
            return "--";
        }
        try {
            return String.format(asOfFormat, UiUtils.timeFormat.format(new Date(Long.parseLong(time))));
        } catch (NumberFormatException e) {
            AppLog.logError("Could not parse snapshot time", e);
            return "--";
        }
    }

    /**
     * A null activity or empty id only logs an alert and shows nothing; bboExchange may be null.
     * The bundle keys written here are the ones the constructor reads.
     */
    public static void show(Activity activity, String conidEx, String bboExchange) {
        if (activity == null || !AppLog.isNotEmpty(conidEx)) {
            AppLog.logAlert("Cannot open snapshot/consolidated dialog with missing activity or conidex.");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("conidex_key", conidEx);
        bundle.putString("bbo_exchange_key", bboExchange);
        activity.showDialog(122, bundle);
    }
    
    /**
     * Builds a dialog from a bundle; the constructor throws if the bundle lacks a non-empty id.
     */
    public static SnapshotDialog create(Activity activity, Bundle bundle) {
        return new SnapshotDialog(activity, bundle);
    }
}
