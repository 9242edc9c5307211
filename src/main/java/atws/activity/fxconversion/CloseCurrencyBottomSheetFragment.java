/*
 * Shows a bottom sheet that takes the user from a warning, through a preview of the currency
 * conversions, to submitting a close order for one or more currency balances. The symbols, order
 * origin and optional manual order times come from the fragment arguments and are passed to a
 * CloseCurrencyPresenter. The presenter does the requests and calls back into showInitialWarning,
 * updateFromPreviewResponse and onOrderSubmittedResponse. Those callbacks post their work to a
 * Handler, and setScreenState records each state in the presenter, so a recreated view can
 * re-apply it. attachAsDelegateToParent lets a parent subscription keep the presenter across
 * fragment recreation by matching its key, and the static openCloseCurrencyBottomSheet methods
 * decide whether a manual cancel time dialog is shown before the sheet.
 */
package atws.activity.fxconversion;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import account.Account;

import app.control.Control;
import app.control.LinksCache;
import app.core.AppLog;
import app.currency.cache.AvailableCurrenciesManager;

import atws.activityhelper.ActivityHelper;
import atws.activity.base.BaseActivity;
import atws.activity.base.SubscriptionLifecycle;
import atws.activity.base.ActivityHost;
import atws.activity.orders.CashBalanceManualCancelTimeDialog;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.dialogs.AbstractSuppressibleDialog;
import atws.shared.flags.FlagLoader;
import atws.shared.localization.AppResources;
import atws.shared.util.ExternalUrls;
import atws.shared.util.PrivacyModeUtils;
import atws.shared.util.UiUtils;
import atws.ui.TwsBottomSheetDialogFragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import links.LinkItem;
import links.LinksCallback;

public class CloseCurrencyBottomSheetFragment extends TwsBottomSheetDialogFragment implements ActivityHost {

    private ViewGroup m_currencyRows;
    private TextView m_closeCurrencyWarning;
    private TextView m_orderType;
    private TextView m_routing;
    private TextView m_estimatedCommission;
    private TextView m_estimatedTotal;
    private CheckBox m_doNotShowAgain;

    private View m_content;
    private View m_warningContainer;
    private View m_loadingContainer;
    private View m_submitContainer;

    /**
     * Lifecycle helper built in onCreate and driven from onResume, onPause, onStop, onDestroy and
     * onSaveInstanceState.
     */
    private SubscriptionLifecycle m_logic;

    /**
     * Created lazily by getSubscription or injected by attachAsDelegateToParent, and cleared in
     * onDestroy so the next access builds or finds a fresh one.
     */
    private CloseCurrencyPresenter m_subscription;
    private SubscriptionKey m_subscriptionKey;

    /**
     * Parsed from the symbols argument by reinit and set back to null in onDestroy, which makes
     * initIfNeeded read the arguments again.
     */
    private List<String> m_currenciesToClose;
    /**
     * Zero when the argument was never put, because Bundle.getLong defaults to 0;
     * CloseCurrencyOrder adds the time fields only when they are positive.
     */
    private long m_manualOrderTime;
    private long m_manualOrderCancelTime;
    private String m_orderOrigin;

    public static final String CLOSE_CURRENCY_BOTTOM_SHEET_TAG = "closeCurrencyBottomSheet";
    /**
     * Splits the symbols argument; text shown to the user joins the symbols with a comma and a
     * space instead.
     */
    public static final String SYMBOLS_SEPARATOR = ",";

    private static final String MANUAL_CANCEL_TIME_TAG = "manualCancelTime";

    /**
     * Created with the fragment, so posted runnables run on the looper of the thread that
     * constructed it; every presenter callback goes through it before touching views.
     */
    private Handler m_handler = new Handler();
    private View m_commissionRatesButton;

    /**
     * First entry's URL is opened by the commission rates button; stays null until the links
     * request returns a list.
     */
    private List<LinkItem> m_linkData;

    /**
     * States stored in the presenter; setScreenState maps NULL, both loading states and
     * PLACE_ORDER to the loading view, and each remaining state to its own container.
     */
    public enum ScreenState {
        NULL,
        LOAD_BASE_CURRENCY,
        SHOW_WARNING,
        LOAD_PREVIEW,
        SHOW_PREVIEW,
        PLACE_ORDER;

        /**
         * Treats a missing state and the NULL constant the same.
         */
        public static boolean isNull(ScreenState screenState) {
            return screenState == null || screenState == NULL;
        }
    }

    @Override
    public int getTheme() {
        return UiUtils.isDarkTheme() ? R.style.CloseCurrencyDialogDark : R.style.CloseCurrencyDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before any view exists, because onResume uses it.
        m_logic = new SubscriptionLifecycle(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_content = inflater.inflate(R.layout.close_currency_bottom_sheet, container, false);
        // Arguments must be parsed before setData, otherwise the presenter would get null symbols
        // and origin.
        initIfNeeded();
        // Runs on every view creation, so a reused presenter gets the current arguments again.
        getSubscription().setData(m_currenciesToClose, m_orderOrigin, m_manualOrderTime, m_manualOrderCancelTime);
        initWarningContainer();
        initLoadingContainer();
        initSubmitContainer();
        return m_content;
    }

    private void initIfNeeded() {
        // Either field being null, e.g. after onDestroy, triggers a full re-read of the arguments.
        if (m_currenciesToClose == null || m_orderOrigin == null) {
            reinit();
        }
    }

    private void reinit() {
        Bundle args = getArguments();
        // A symbols argument of "USD,EUR" becomes the list [USD, EUR]; a missing or empty one
        // gives an empty list.
        m_currenciesToClose = parseSymbols(args.getString("atws.activity.close.currency.symbols"));
        m_manualOrderTime = args.getLong("atws.close.currency.order.time.extra");
        m_manualOrderCancelTime = args.getLong("atws.close.currency.order.cancel.time.extra");
        m_orderOrigin = args.getString("atws.act.contractdetails.orderOrigin");
    }


    private void initWarningContainer() {
        m_warningContainer = m_content.findViewById(R.id.warning_container);
        m_closeCurrencyWarning = m_warningContainer.findViewById(R.id.close_currency_warning);
        TextView fxPositionsWarning = m_warningContainer.findViewById(R.id.fx_positions_warning);
        TextView learnMoreButton = m_warningContainer.findViewById(R.id.learn_more_btn);
        m_doNotShowAgain = m_warningContainer.findViewById(R.id.dialog_check_box);
        Button continueButton = m_warningContainer.findViewById(R.id.continue_button);
        // Joined form such as "USD, EUR" is used in both warning texts.
        String currenciesToClose = symbolsToDisplay(m_currenciesToClose);
        m_closeCurrencyWarning.setText(getCloseCurrencyWarningText(currenciesToClose));
        fxPositionsWarning.setText(AppResources.getFormattedString(R.string.CLOSE_CURRENCY_FX_POSITIONS_WARNING, currenciesToClose));

        // Demo builds hide the learn more button and get no click handler for it.
        if (Control.isDemoBuild()) {
            learnMoreButton.setVisibility(View.GONE);
        } else {
            learnMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLearnMoreLink();
                }
            });
            learnMoreButton.setVisibility(View.VISIBLE);
        }
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Suppression is recorded only when the box is checked at the moment Continue is
                // pressed, before the preview is requested.
                if (m_doNotShowAgain.isChecked()) {
                    AbstractSuppressibleDialog.suppress(144);
                }
                requestPreview();
            }
        });
    }

    /**
     * Rebuilt on each SHOW_WARNING, because the base currency may not have been known when
     * initWarningContainer first set the text.
     */
    private void updateWarningMessage() {
        String currenciesToClose = symbolsToDisplay(m_currenciesToClose);
        m_closeCurrencyWarning.setText(getCloseCurrencyWarningText(currenciesToClose));
    }

    private String getCloseCurrencyWarningText(String currenciesToClose) {
        // With a known base currency the string gets it as a second argument; otherwise the other
        // resource is formatted with the symbols alone.
        return AvailableCurrenciesManager.INSTANCE.hasBaseCurrency() ?
                AppResources.getFormattedString(R.string.CLOSE_CURRENCY_WARNING, currenciesToClose, AvailableCurrenciesManager.INSTANCE.getBaseCurrency()) :
                AppResources.getFormattedString(R.string.CLOSE_CURRENCY_WARNING_WITH_BASE_CURRENCY, currenciesToClose);
    }

    private void initLoadingContainer() {
        m_loadingContainer = m_content.findViewById(R.id.loading_container);
    }

    private void initSubmitContainer() {
        m_submitContainer = m_content.findViewById(R.id.submit_container);
        m_currencyRows = m_submitContainer.findViewById(R.id.currency_rows);
        m_orderType = m_submitContainer.findViewById(R.id.order_type_value);
        m_routing = m_submitContainer.findViewById(R.id.routing_value);
        m_estimatedCommission = m_submitContainer.findViewById(R.id.estimated_commission_value);
        m_estimatedTotal = m_submitContainer.findViewById(R.id.estimated_total_value);
        m_submitContainer.findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateFromPreviewResponse ignores valid previews while in PLACE_ORDER, so a
                // preview that arrives late cannot replace the loading view.
                getSubscription().requestFromCurrencyPreview();
                // The order request is sent first, then the sheet switches to the loading view
                // until onOrderSubmittedResponse dismisses it.
                setScreenState(ScreenState.PLACE_ORDER);
            }
        });
        m_commissionRatesButton = m_submitContainer.findViewById(R.id.commission_rates_btn);
        // The commission rates button is made visible only after the link arrives.
        requestCommissionRatesLinkIfNeeded();
    }

    private void setScreenState(ScreenState state) {
        // The presenter keeps the state so updateFromPreviewResponse can re-apply it, then exactly
        // one of the three containers is made visible.
        getSubscription().setScreenState(state);
        switch (state) {
            case NULL:
            case LOAD_BASE_CURRENCY:
            case LOAD_PREVIEW:
            case PLACE_ORDER:
                m_warningContainer.setVisibility(View.GONE);
                m_submitContainer.setVisibility(View.GONE);
                m_loadingContainer.setVisibility(View.VISIBLE);
                break;
            case SHOW_WARNING:
                m_loadingContainer.setVisibility(View.GONE);
                m_submitContainer.setVisibility(View.GONE);
                // Warning text is refreshed before the container appears.
                updateWarningMessage();
                m_warningContainer.setVisibility(View.VISIBLE);
                // In privacy mode the activity also shows dialog 158 on top of the warning.
                if (privacyMode()) {
                    showDialog(158);
                }
                break;
            case SHOW_PREVIEW:
                m_warningContainer.setVisibility(View.GONE);
                m_loadingContainer.setVisibility(View.GONE);
                m_submitContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void openLearnMoreLink() {
        // Asks the presenter for the link stored under this key, with the knowledge base URL as
        // fallback; the callback casts the result to String and passes it to UiUtils.showMessage.
        getSubscription().fetchLink("fx_close_learn_url",
                ExternalUrls.getKnowledgeBaseUrl(),
                new ExternalUrls.UrlFetchCallback() {
                    @Override
                    public void onResult(Object url) {
                        UiUtils.showMessage((String) url);
                    }
                }
        );
    }

    /**
     * Symbols are not trimmed, so "USD, EUR" yields " EUR" as the second entry; the list from
     * Arrays.asList is fixed-size.
     */
    private static List<String> parseSymbols(String value) {
        if (AppLog.isNotEmpty(value)) {
            return Arrays.asList(value.split(SYMBOLS_SEPARATOR));
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * [USD, EUR] gives "USD, EUR", a single symbol has no separator, and an empty list gives "".
     */
    private static String symbolsToDisplay(List<String> symbols) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < symbols.size(); i++) {
            result.append(symbols.get(i));
            if (i < symbols.size() - 1) {
                result.append(", ");
            }
        }
        return result.toString();
    }

    /**
     * Posts instead of switching directly, so the caller need not be on the handler's thread.
     */
    public void showInitialWarning() {
        m_handler.post(new Runnable() {
            public void run() {
                setScreenState(ScreenState.SHOW_WARNING);
            }
        });
    }

    private void requestPreview() {
        // The loading view is shown before the request, so a fast response cannot be overwritten
        // by it.
        setScreenState(ScreenState.LOAD_PREVIEW);
        getSubscription().loadPreview();
    }

    /**
     * Renders a preview answer, or falls back to the state the presenter already holds; a
     * cold-start preview that is invalid closes the sheet instead.
     */
    public void updateFromPreviewResponse(final CloseCurrencyPreview preview, final boolean previewFromColdStart) {
        m_handler.post(new Runnable() {
            public void run() {
                // Late responses after the fragment was removed are dropped.
                if (isAdded() && getActivity() != null) {
                    // Only a non-null invalid preview on cold start closes the sheet; a null
                    // preview goes to the fallback branch below.
                    if (previewFromColdStart && preview != null && !preview.isValid()) {
                        dismiss();
                        Toast.makeText(getContext(), R.string.CLOSE_CASH_PREVIEW_FAIL, Toast.LENGTH_LONG).show();
                        return;
                    }
                    ScreenState state = getSubscription().state();
                    // A preview is drawn only when it is valid and no order is being placed;
                    // otherwise the stored state is re-applied, e.g. PLACE_ORDER keeps the loading
                    // view and an invalid preview leaves the current view as it was.
                    if (preview != null && preview.isValid() && !ScreenState.PLACE_ORDER.equals(state)) {
                        setScreenState(ScreenState.SHOW_PREVIEW);
                        // Old rows are cleared first so a repeated preview does not duplicate
                        // them.
                        m_currencyRows.removeAllViews();
                        LayoutInflater inflater = getLayoutInflater();
                        for (CloseCurrencyPreview.PreviewRow previewRow : preview.getRows()) {
                            // Inflated without a parent, so the row's layout parameters come from
                            // addView.
                            View row = inflater.inflate(R.layout.close_currency_row, null);
                            ((TextView) row.findViewById(R.id.currency_from)).setText(previewRow.getCurrencyFrom());
                            ((TextView) row.findViewById(R.id.amount_from)).setText(previewRow.getAmountFrom());
                            ((ImageView) row.findViewById(R.id.flag_from)).setImageBitmap(FlagLoader.getInstance().getFlag(previewRow.getFlagFrom()));
                            ((TextView) row.findViewById(R.id.currency_to)).setText(previewRow.getCurrencyTo());
                            ((TextView) row.findViewById(R.id.amount_to)).setText(previewRow.getAmountTo());
                            ((ImageView) row.findViewById(R.id.flag_to)).setImageBitmap(FlagLoader.getInstance().getFlag(previewRow.getFlagTo()));
                            m_currencyRows.addView(row);
                        }
                        m_orderType.setText(preview.getOrderType());
                        m_routing.setText(preview.getRouting());
                        // StringPair holds currency first and value second, so ("USD", "1.25") is
                        // shown as "1.25 USD"; the total uses the same order.
                        String commission = preview.getCommission().getSecond() + " " + preview.getCommission().getFirst();
                        m_estimatedCommission.setText(commission);
                        String total = preview.getTotal().getSecond() + " " + preview.getTotal().getFirst();
                        m_estimatedTotal.setText(total);
                    } else {
                        setScreenState(state);
                    }
                }
            }
        });
    }

    /**
     * Shows the outcome of the order submission and closes the sheet whether it was rejected or
     * accepted.
     */
    public void onOrderSubmittedResponse(final String rejectMessage) {
        m_handler.post(new Runnable() {
            public void run() {
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                // A non-empty reject message is logged as an alert and shown as a short toast.
                if (AppLog.isNotEmpty(rejectMessage)) {
                    AppLog.logAlert(rejectMessage);
                    Toast.makeText(getContext(), rejectMessage, Toast.LENGTH_SHORT).show();
                } else {
                    Activity activity = getActivity();
                    if (activity instanceof BaseActivity) {
                        // Builds the CLOSED string, a space, then the symbols joined by ", ", e.g.
                        // "<CLOSED> USD, EUR", for the activity's order notification.
                        StringBuilder orderAccepted = new StringBuilder();
                        orderAccepted.append(AppResources.getString(R.string.CLOSED)).append(" ");
                        for (int i = 0; i < m_currenciesToClose.size(); i++) {
                            orderAccepted.append(m_currenciesToClose.get(i));
                            if (i < m_currenciesToClose.size() - 1) {
                                orderAccepted.append(", ");
                            }
                        }
                        ((BaseActivity) activity).notifyOrderSubmit(orderAccepted.toString());
                    } else {
                        // Activities that are not a BaseActivity get a generic toast instead of
                        // the symbol list.
                        Toast.makeText(getContext(), R.string.ORDER_SUBMITTED, Toast.LENGTH_SHORT).show();
                    }
                }
                // Reached on both reject and accept.
                dismiss();
            }
        });

    }

    @Override
    public View findViewById(int id) {
        if (m_content != null) {
            return m_content.findViewById(id);
        }
        AppLog.logError("Can not find view by id, m_content==null on " + this, new Exception("TRACE"));
        return null;
    }

    /**
     * Key comes from the raw symbols argument, not the parsed list, so "USD,EUR" and "EUR,USD"
     * give different keys; it is cached until onDestroy clears it.
     */
    public SubscriptionKey subscriptionKey() {
        if (m_subscriptionKey == null) {
            String currenciesToClose = getArguments().getString("atws.activity.close.currency.symbols");
            m_subscriptionKey = generateSubscriptionKey(currenciesToClose);
        }
        return m_subscriptionKey;
    }

    public SubscriptionKey generateSubscriptionKey(String currenciesToClose) {
        // Class name, a colon and the symbols string, e.g.
        // "...CloseCurrencyBottomSheetFragment:USD,EUR"; parent subscriptions match children by
        // this key.
        return new SubscriptionKey(CloseCurrencyBottomSheetFragment.class.getName() + ":" + currenciesToClose);
    }

    public void setSubscription(CloseCurrencyPresenter subscription) {
        m_subscription = subscription;
    }

    @Override
    public CloseCurrencyPresenter getSubscription() {
        // Arguments are parsed first so the presenter is constructed with the symbols, origin and
        // both manual times.
        if (m_subscription == null) {
            initIfNeeded();
            m_subscription = new CloseCurrencyPresenter(subscriptionKey(), m_currenciesToClose, m_orderOrigin, m_manualOrderTime, m_manualOrderCancelTime);
        }
        return m_subscription;
    }

    @Override
    public void onResume() {
        // Each lifecycle callback calls the superclass first and then forwards to m_logic.
        super.onResume();
        m_logic.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        m_logic.release();
    }

    @Override
    public void onStop() {
        super.onStop();
        m_logic.destroy();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        m_logic.resume();
        // Clearing these forces initIfNeeded, subscriptionKey and getSubscription to rebuild from
        // the arguments on next use.
        m_currenciesToClose = null;
        m_subscriptionKey = null;
        m_subscription = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        m_logic.stop();
    }

    /**
     * Joins this sheet's presenter to a parent subscription: an existing child with the same key
     * is reused, otherwise a new presenter is created and added as a child.
     */
    public void attachAsDelegateToParent(BaseSubscription parentSubscription) {
        // Arguments are re-read so the key and a new presenter reflect the current bundle.
        reinit();

        BaseSubscription closeSubscription = null;
        SubscriptionKey key = subscriptionKey();
        // The scan does not stop at a match, so with duplicate keys the last matching child is
        // used.
        for (Object ch : parentSubscription.getChildren()) {
            if (((BaseSubscription) ch).getKey().equals(key)) {
                closeSubscription = (BaseSubscription) ch;
            }
        }
        if (closeSubscription == null) {
            CloseCurrencyPresenter logic = getSubscription();
            if (logic != null) {
                parentSubscription.addChild(logic);
            }
        } else {
            CloseCurrencyPresenter logic = (CloseCurrencyPresenter) closeSubscription;
            setSubscription(logic);
        }
    }

    /**
     * With a visible selected account the manual cancel time dialog comes first; otherwise the
     * sheet opens directly with no manual times. A non-FragmentActivity does nothing.
     */
    public static void openCloseCurrencyBottomSheet(Activity activity, String currenciesToClose, String orderOrigin) {
        if (activity instanceof FragmentActivity) {
            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            if (Account.isVisibleAccount(Control.getInstance().getSelectedAccount())) {
                showManualOrderTimeDialogIfNeeded(fragmentManager, currenciesToClose, orderOrigin);
            } else {
                openCloseCurrencyBottomSheet(activity, fragmentManager, currenciesToClose, orderOrigin,
                        null, null);
            }
        }
    }

    /**
     * Creates the dialog with the selected account, symbols and origin, and shows it under
     * MANUAL_CANCEL_TIME_TAG.
     */
    public static void showManualOrderTimeDialogIfNeeded(FragmentManager fragmentManager, String currenciesToClose, String orderOrigin) {
        CashBalanceManualCancelTimeDialog dialog = new CashBalanceManualCancelTimeDialog();
        dialog.setCashBalanceCloseInitialArguments(Control.getInstance().getSelectedAccount(), currenciesToClose, orderOrigin);
        dialog.show(fragmentManager, MANUAL_CANCEL_TIME_TAG);
    }


    public static void openCloseCurrencyBottomSheet(Activity activity, FragmentManager fragmentManager, String currenciesToClose, String orderOrigin,
                                                    Long orderTime, Long cancelTime) {
        // When startFullAuth returns true the sheet is not shown.
        if (ActivityHelper.startFullAuth(activity)) {
            return;
        }
        if (activity instanceof FragmentActivity) {
            Bundle args = new Bundle();
            args.putString("atws.activity.close.currency.symbols", currenciesToClose);
            args.putString("atws.act.contractdetails.orderOrigin", orderOrigin);
            // Null times are left out of the bundle, so reinit reads them as 0.
            if (orderTime != null) {
                args.putLong("atws.close.currency.order.time.extra", orderTime);
            }
            if (cancelTime != null) {
                args.putLong("atws.close.currency.order.cancel.time.extra", cancelTime);
            }
            CloseCurrencyBottomSheetFragment closeCurrencyBottomSheetFragment = new CloseCurrencyBottomSheetFragment();
            closeCurrencyBottomSheetFragment.setArguments(args);
            closeCurrencyBottomSheetFragment.show(fragmentManager, CLOSE_CURRENCY_BOTTOM_SHEET_TAG);
        }
    }

    private void requestCommissionRatesLinkIfNeeded() {
        // Requests the commission rates link and, if the map has a list for that key, wires and
        // shows the button.
        LinksCache.getInstance().requestLinks("fx_commission_rates_url", new LinksCallback() {
            @Override
            public void onLinks(Map<String, List<LinkItem>> map) {
                m_linkData = map.get("fx_commission_rates_url");
                if (m_linkData != null) {
                    // A detached fragment has no activity, so the result is dropped.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        // Views are changed on the activity's UI thread rather than in the
                        // callback's own thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_commissionRatesButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        UiUtils.showMessage(m_linkData.get(0).getUrl());
                                    }
                                });
                                m_commissionRatesButton.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(String s) {
                // On error only an alert is logged and the button is left as it was.
                AppLog.logAlert("Failed to get fx_commission_rates_url");
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the sheet asks the presenter for a sell preview.
        getSubscription().requestSellPreview();
    }

    private boolean privacyMode() {
        // Privacy mode applies unless the order origin is one of these two codes.
        boolean ignoreAdvisorPrivacyMode =
                "clsacsh".equals(m_orderOrigin) ||
                        "clspcsh".equals(m_orderOrigin);
        return PrivacyModeUtils.isPrivacyMode(getActivity()) && !ignoreAdvisorPrivacyMode;
    }

    private void showDialog(int id) {
        Activity activity = getActivity();
        // A detached fragment shows no dialog.
        if (activity != null) {
            activity.showDialog(id);
        }
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        return null;
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        return false;
    }

    @Override
    public void onResultCancel() {
    }
}
