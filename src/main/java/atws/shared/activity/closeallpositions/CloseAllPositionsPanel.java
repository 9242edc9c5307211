/*
 * Builds and drives the Close All Positions form. Each row is wrapped in an input object and
 * registered in the inputs list, with an optional state key and fallback value; buildOrder later
 * reads these inputs into a ContractLookupRequest. The rows' onDismiss overrides recompute
 * visibility from the order type and the sell limit type, so dependent rows appear only when they
 * apply. Amount and position filter changes rewrite the warning, and sell-side limit changes are
 * mirrored into the read-only buy-side rows. saveState and restoreState round-trip the keyed
 * inputs through the settings from QuotesPageManager, while the two time fields are seeded from
 * constructor strings.
 */
package atws.shared.activity.closeallpositions;

import account.Account;
import account.AllocationDetailsHolder;

import app.control.Control;

import app.core.AppLog;
import app.core.StringPair;

import app.order.ExchangeDescriptor;
import app.order.OrderType;
import af.contract.ContractLookupRequest;

import atws.shared.activity.orderparam.EditRow;
import atws.shared.activity.orderparam.OrderModeInfo;
import atws.shared.activity.orderparam.ViewHost;
import atws.shared.activity.watchlist.QuotesPageManager;
import atws.shared.persistent.PersistentSettings;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.UiUtils;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CloseAllPositionsPanel {
    /**
     * Labels are looked up through AppResources once, when the class is initialized, and every
     * panel shares them.
     */
    private static final String limitPriceBuyLabel = atws.shared.localization.AppResources.getString(atws.shared.R.string.CAP_LIMIT_PRICE_FOR_BUY);
    private static final String capOffsetLabel = atws.shared.localization.AppResources.getString(atws.shared.R.string.CAP_OFFSET);
    private static final String portfolioBuilderLabel = atws.shared.localization.AppResources.getString(atws.shared.R.string.PORTFOLIO_BUILDER);
    private static final String rebalanceToolLabel = atws.shared.localization.AppResources.getString(atws.shared.R.string.REBALANCE_TOOL);
    private static final String closeAllWarning = atws.shared.localization.AppResources.getString(atws.shared.R.string.CAP_WARNING_CLOSE_ALL);
    private static final String closePortionWarning = atws.shared.localization.AppResources.getString(atws.shared.R.string.CAP_WARNING_CLOSE_PORTION);

    private static final String closeAllModelsWarning = atws.shared.localization.AppResources.getString(atws.shared.R.string.CAP_WARNING_CLOSE_ALL_INCLUDING_MODELS);
    private static final String closePortionModelsWarning = atws.shared.localization.AppResources.getString(atws.shared.R.string.CAP_WARNING_CLOSE_PORTION_INCLUDING_MODELS);
    private static final String closeModelAllWarning = atws.shared.localization.AppResources.getString(atws.shared.R.string.CAP_WARNING_CLOSE_MODEL_ALL);
    private static final String closeModelPortionWarning = atws.shared.localization.AppResources.getString(atws.shared.R.string.CAP_WARNING_CLOSE_MODEL_PORTION);
    private static final String allAccountsLabel = atws.shared.localization.AppResources.getString(atws.shared.R.string.ALL_ACCOUNTS);
    private static final String allAccountsInGroupLabel = atws.shared.localization.AppResources.getString(atws.shared.R.string.ALL_ACCOUNTS_IN_GROUP);
    private static final String theAccountLabel = atws.shared.localization.AppResources.getString(atws.shared.R.string.THE_ACCOUNT);

    /**
     * Shared listener for rows whose changes need no reaction from the panel.
     */
    private final static EditRow.ValueListener noopListener = new EditRow.ValueListener() {
        @Override
        public void onValueChanged(Object sender, Object message) {
        }
    };
    /**
     * Order types and time-in-force choices are single shared instances. buildOrder and the
     * visibility checks compare against them by reference with ==, so the selectors must hold
     * these same objects.
     */
    private final static OrderType limitOrderType = new OrderType("LIMIT");
    private final static OrderType marketOrderType = new OrderType("MARKET");
    private final static OrderType relativeOrderType = new OrderType("RELATIVE");
    private final static ExchangeDescriptor dayTif = new ExchangeDescriptor("DAY", 0);
    private final static ExchangeDescriptor gtcTif = new ExchangeDescriptor("GTC", 1);
    /**
     * In each StringPair, the first value is the code buildOrder places in the request and the
     * second is the localized text shown in the form or in the warning.
     */
    private final static StringPair allSecType = new StringPair("ALL", atws.shared.localization.AppResources.getString(atws.shared.R.string.ALL));
    private final static StringPair stockSecType = new StringPair("Stock", atws.shared.localization.AppResources.getString(atws.shared.R.string.STOCK));
    private final static StringPair optionSecType = new StringPair("Option", atws.shared.localization.AppResources.getString(atws.shared.R.string.OPTIONS));
    private final static StringPair futuresSecType = new StringPair("Futures", atws.shared.localization.AppResources.getString(atws.shared.R.string.FUTURES));
    private final static StringPair futuresOptionSecType = new StringPair("Futures_Option", atws.shared.localization.AppResources.getString(atws.shared.R.string.FUTURES_OPTIONS));
    private final static StringPair warrantSecType = new StringPair("Warrant", atws.shared.localization.AppResources.getString(atws.shared.R.string.WARRANT));
    private final static StringPair bondSecType = new StringPair("Bond", atws.shared.localization.AppResources.getString(atws.shared.R.string.BOND));
    /**
     * Choices appear in the security type selector in this order; allSecType, listed first, is
     * also the fallback.
     */
    private final static StringPair[] secTypes = new StringPair[]{
            allSecType,
            stockSecType,
            optionSecType,
            futuresSecType,
            futuresOptionSecType,
            warrantSecType,
            bondSecType
    };

    /**
     * The second value of the chosen filter is inserted into the warning text by updateWarning.
     */
    private final static StringPair longAndShortPosition = new StringPair("SHORT_LONG", atws.shared.localization.AppResources.getString(atws.shared.R.string.LONG_AND_SHORT));
    private final static StringPair longPosition = new StringPair("LONG", atws.shared.localization.AppResources.getString(atws.shared.R.string.LONG_2));
    private final static StringPair shortPosition = new StringPair("SHORT", atws.shared.localization.AppResources.getString(atws.shared.R.string.SHORT_2));
    private final static StringPair[] positionFilters = new StringPair[]{
            longAndShortPosition,
            longPosition,
            shortPosition
    };

    /**
     * Sell limit price sources; sellTypeListener maps each one to its buy-side counterpart.
     */
    private final static StringPair sellTypeNone = new StringPair("NONE", atws.shared.localization.AppResources.getString(atws.shared.R.string.NONE));
    private final static StringPair sellTypeBid = new StringPair("BID", atws.shared.localization.AppResources.getString(atws.shared.R.string.BID));
    private final static StringPair sellTypeAsk = new StringPair("ASK", atws.shared.localization.AppResources.getString(atws.shared.R.string.ASK));
    private final static StringPair sellTypeMidpoint = new StringPair("BIDASK_MIDPOINT", atws.shared.localization.AppResources.getString(atws.shared.R.string.BID_ASK_MIDPOINT));
    private final static StringPair[] sellTypes = new StringPair[]{
            sellTypeNone,
            sellTypeBid,
            sellTypeAsk,
            sellTypeMidpoint

    };
    /**
     * Shared by both time fields. Manual time is offered only when Account.isVisibleAccount
     * accepts the currently selected account, and the form always counts as a new order.
     */
    private static final OrderModeInfo orderTimeSupport = new OrderModeInfo() {
        @Override
        public boolean isManualOrderTimeSupported() {
            return Account.isVisibleAccount(Control.getInstance().getSelectedAccount());
        }

        @Override
        public boolean isNewOrder() {
            return true;
        }
    };

    /**
     * Row inputs are created in initialize and stay null until then; every method below assumes
     * initialize has finished.
     */
    private AmountField amountField;
    private OptionSelector secTypeSelector;
    private OptionSelector positionFilterSelector;
    private OrderTypeSelector orderTypeSelector;
    private OffsetField relativeOffsetField;
    private OrderTypeSelector relativeReplacementSelector;
    private TifSelector tifSelector;
    private OptionSelector sellLimitTypeSelector;
    private OffsetField sellLimitOffsetField;
    private ManualOrderTimeControl orderTimeField;
    private ManualOrderTimeControl cancelTimeField;
    /**
     * Plain views toggled by the onDismiss overrides, so separators and buy rows follow the
     * visibility of the row they belong to.
     */
    private View relOffsetSeparator;
    private View relReplacementSeparator;
    private View sellTypeSeparator;
    private View limitPriceSeparator;
    private View sellOffsetSeparator;
    private View orderTimeSeparator;
    private View cancelTimeSeparator;
    private View limitPriceBuyRow;
    private View limitPriceBuyOffsetRow;
    private View buyTypeSeparator;
    /**
     * Read-only buy-side values, written only by sellTypeListener and sellOffsetListener.
     */
    private TextView buyTypeValue;
    private TextView buyOffsetValue;
    private TextView warningView;

    /**
     * Host passed to the selectors. It reads activity and rootView lazily, so it still works
     * although those fields are assigned after this initializer runs. findViewById searches the
     * whole activity, not only rootView.
     */
    private ViewHost provider = new ViewHost() {
        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public ViewGroup getContainer() {
            return rootView;
        }

        @Override
        public View findViewById(int id) {
            return activity.findViewById(id);
        }

        @Override
        public void setListener(Account account) {
            // do nothing. Close All Positions panel does not support switching accounts
            AppLog.debug("CloseAllPositionsLogic.m_provider.notifyAccountChanged is not supported");
        }
    };

    private Activity activity;
    private ViewGroup rootView;
    /**
     * Every row input in registration order. saveState, restoreState and resetInputs walk it in
     * this order, so the sell limit type must come before the sell limit offset, whose onDismiss
     * reads the type row's visibility.
     */
    private List<CloseAllPositionsListener<?>> inputs = new ArrayList<>();

    /**
     * Runs when the sell limit type changes. It first recomputes the offset row and buy rows,
     * which hide when the type is NONE, then shows the opposite price source for buying. Example:
     * selling at BID shows ASK on the buy row, ASK shows BID, midpoint stays midpoint, and
     * anything else shows NONE. Comparisons are by reference against the sellTypes constants.
     */
    private EditRow.ValueListener sellTypeListener = new EditRow.ValueListener() {
        @Override
        public void onValueChanged(Object sender, Object message) {
            sellLimitOffsetField.onDismiss();
            StringPair sellType = (StringPair) sellLimitTypeSelector.getValueNow();
            if (sellTypeBid == sellType) {
                buyTypeValue.setText(sellTypeAsk.getSecond());
            } else if (sellTypeAsk == sellType) {
                buyTypeValue.setText(sellTypeBid.getSecond());
            } else if (sellTypeMidpoint == sellType) {
                buyTypeValue.setText(sellTypeMidpoint.getSecond());
            } else {
                buyTypeValue.setText(sellTypeNone.getSecond());
            }
        }
    };
    /**
     * Mirrors the sell offset into the buy offset row with the sign flipped, formatted by the sell
     * offset field itself. Example: a sell offset of 0.05 shows -0.05 for buy.
     */
    private EditRow.ValueListener sellOffsetListener = new EditRow.ValueListener() {
        @Override
        public void onValueChanged(Object sender, Object message) {
            Double offset = (Double) sellLimitOffsetField.getValueNow();
            String buyOffset = sellLimitOffsetField.formatValue(0.0 - offset);
            buyOffsetValue.setText(buyOffset);
        }
    };

    /**
     * Stores the activity and root view before initialize, because every setup step looks views up
     * under rootView and the host reads both fields. The two time strings seed the time rows;
     * empty ones fall back to the selected account.
     */
    public CloseAllPositionsPanel(Activity activity, ViewGroup rootView, String manualOrderTime, String cancelOrderTime) {
        this.activity = activity;
        this.rootView = rootView;
        initialize(manualOrderTime, cancelOrderTime);
    }

    /**
     * The time fields carry no state key, so saveState skips them; callers read their text here
     * instead.
     */
    public String getManualOrderTime() {
        return orderTimeField.getMessage();
    }

    public String getCancelOrderTime() {
        return cancelTimeField.getMessage();
    }

    /**
     * Only inputs with a non-empty state key are written. Their message is stored under that key,
     * merged into the values already saved.
     */
    public void saveState() {
        // Without a settings instance, nothing is saved.
        PersistentSettings persistent = QuotesPageManager.getInstance();
        if (persistent != null) {
            Map<String, String> values = persistent.loadValues();
            for (CloseAllPositionsListener<?> input : inputs) {
                String key = input.getStateKey();
                if (AppLog.isNotEmpty(key)) {
                    values.put(key, input.getMessage());
                }
            }
            persistent.saveValues(values);
        }
    }

    /**
     * This runs onDismiss for every input, with a state key or not, so row visibility is
     * recomputed. The buy-side labels and the warning are then refreshed from the restored values.
     */
    public void restoreState() {
        // When no settings instance is available, nothing happens at all, not even visibility
        // updates.
        PersistentSettings persistent = QuotesPageManager.getInstance();
        if (persistent != null) {
            Map<String, String> values = persistent.loadValues();
            for (CloseAllPositionsListener<?> input : inputs) {
                String key = input.getStateKey();
                if (AppLog.isNotEmpty(key)) {
                    // A missing or empty saved message falls back to the input's fallback value.
                    // The raw cast on the next line lets the wildcard-typed input accept the
                    // parsed object.
                    String savedMessage = values.get(key);
                    ((CloseAllPositionsListener) input).assignValue(AppLog.isNotEmpty(savedMessage) ? input.parseMessage(savedMessage) : input.getFallbackValue());
                }
                // Dismiss runs after the assignment so that visibility reflects the restored
                // value. Because the sell limit type precedes the offset in the list, the offset
                // row sees the type row's final visibility.
                input.onDismiss();
            }
            refreshSellLimit();
            updateWarning();
        }
    }

    /**
     * Calls onCancel on every input, time fields included, in registration order.
     */
    public void resetInputs() {
        for (CloseAllPositionsListener<?> input : inputs) {
            input.onCancel();
        }
    }

    /**
     * Builds the close request from the current inputs; a limit order needs a sell limit type.
     */
    public ContractLookupRequest buildOrder() throws NoLimitPriceException {
        // A limit order with no sell price source has no way to set its limit, so it is rejected
        // before anything is read. Market and relative orders pass even with NONE selected.
        if (orderTypeSelector.getValueNow() == limitOrderType && sellLimitTypeSelector.getValueNow() == sellTypeNone) {
            throw new NoLimitPriceException();
        }

        // Hidden rows contribute null instead of their value, so the visibility set by the
        // onDismiss overrides decides what is sent. Example: for a MARKET order, the relative
        // offset, relative replacement and both sell limit values are null, while amount, security
        // type, position filter, order type and time in force are always sent.
        return ContractLookupRequest.buildRequest((Integer) amountField.getValueNow(),
                ((StringPair) secTypeSelector.getValueNow()).getFirst(),
                ((StringPair) positionFilterSelector.getValueNow()).getFirst(),
                orderTypeSelector.getValueNow().getTypeCode().getApiName(),
                relativeOffsetField.isVisible() ? (Double) relativeOffsetField.getValueNow() : null,
                relativeReplacementSelector.isVisible() ? relativeReplacementSelector.getValueNow().getTypeCode().getApiName() : null,
                tifSelector.getValueNow().getTimeInForce().getApiName(),
                sellLimitTypeSelector.isVisible() ? ((StringPair) sellLimitTypeSelector.getValueNow()).getFirst() : null,
                sellLimitOffsetField.isVisible() ? (Double) sellLimitOffsetField.getValueNow() : null,
                orderTimeField.isVisible() ? orderTimeField.getTimeMillis() : null,
                cancelTimeField.isVisible() ? cancelTimeField.getTimeMillis() : null
        );
    }

    /**
     * Looks up the separators and warning view first, because the onDismiss overrides and
     * listeners built next refer to them, then builds each row. The setup order fixes the order of
     * the inputs list. Nothing here calls updateWarning, so the warning text is first set by
     * restoreState or by an input change.
     */
    public void initialize(String manualOrderTime, String cancelOrderTime) {
        relOffsetSeparator = rootView.findViewById(atws.shared.R.id.cap_rel_offset_separator);
        relReplacementSeparator = rootView.findViewById(atws.shared.R.id.cap_rel_replacement_separator);
        sellTypeSeparator = rootView.findViewById(atws.shared.R.id.cap_sell_type_separator);
        limitPriceSeparator = rootView.findViewById(atws.shared.R.id.cap_limit_price_separator);
        sellOffsetSeparator = rootView.findViewById(atws.shared.R.id.cap_sell_offset_separator);
        orderTimeSeparator = rootView.findViewById(atws.shared.R.id.cap_order_time_separator);
        cancelTimeSeparator = rootView.findViewById(atws.shared.R.id.cap_order_cancel_time_separator);
        warningView = (TextView) rootView.findViewById(atws.shared.R.id.cap_warning);

        setupAccountName();
        setupBuyType();
        setupAmount();
        setupSecTypeFilter();
        setupPositionsFilter();
        setupOrderType();
        setupRelativeOffset();
        setupRelativeReplacement();
        setupTif();
        setupSellLimitType();
        setupSellLimitOffset();
        setupOrderTime(manualOrderTime);
        setupCancelTime(cancelOrderTime);
    }

    /**
     * Shows the selected account in parentheses. It uses the display label when stopAuth says to
     * use labels, the localized all-accounts text when the display name is exactly All, and
     * otherwise the display name.
     */
    private void setupAccountName() {
        Account account = Control.getInstance().getSelectedAccount();
        String displayName;
        if (account == null) {
            displayName = "No account selected";
        } else {
            displayName = Control.getInstance().stopAuth().useAccountLabel() ? account.getDisplayLabel() : AppLog.areEqual(account.getDisplayName(), "All") ?
                    allAccountsLabel : account.getDisplayName();
        }
        displayName = "(" +  displayName + ")";
        ((TextView) rootView.findViewById(atws.shared.R.id.cap_account_name)).setText(displayName);
    }

    /**
     * Captures the two read-only buy rows; the sell limit listeners and the offset row's onDismiss
     * write to the views stored here.
     */
    private void setupBuyType() {
        buyTypeSeparator = rootView.findViewById(atws.shared.R.id.cap_buy_type_separator);

        limitPriceBuyRow = rootView.findViewById(atws.shared.R.id.cap_limit_price_buy_type);
        ((TextView) limitPriceBuyRow.findViewById(atws.shared.R.id.cap_row_label)).setText(limitPriceBuyLabel);
        buyTypeValue = (TextView) limitPriceBuyRow.findViewById(atws.shared.R.id.cap_value);

        limitPriceBuyOffsetRow = rootView.findViewById(atws.shared.R.id.cap_limit_price_buy_offset);
        ((TextView) limitPriceBuyOffsetRow.findViewById(atws.shared.R.id.cap_row_label)).setText(capOffsetLabel);
        buyOffsetValue = (TextView) limitPriceBuyOffsetRow.findViewById(atws.shared.R.id.cap_value);
    }

    /**
     * The warning is refreshed both on value changes and on every text edit, so it tracks the
     * amount as the user types. The fallback of 100 selects the close-all wording in
     * updateWarning.
     */
    private void setupAmount() {
        View amount = rootView.findViewById(atws.shared.R.id.cap_amount);
        setLabelText(amount, atws.shared.R.id.cap_row_label, atws.shared.R.string.AMOUNT);
        amountField = new AmountField(provider.getContainer(), activity, null, amount, new EditRow.ValueListener() {
            @Override
            public void onValueChanged(Object sender, Object message) {
                updateWarning();
            }
        }, new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateWarning();
            }
        });
        addInput(amountField, "cap_amount", 100);
    }

    /**
     * The security type row carries the positions filter label; the separate long/short row below
     * sets no label of its own.
     */
    private void setupSecTypeFilter() {
        View secTypePositionFilter = rootView.findViewById(atws.shared.R.id.cap_sec_type_position_filter);
        setLabelText(secTypePositionFilter, atws.shared.R.id.cap_row_label, atws.shared.R.string.POSITIONS_FILTER);
        List<StringPair> values = Arrays.asList(secTypes);
        secTypeSelector = new OptionSelector(provider, values, secTypePositionFilter, noopListener);
        addInput(secTypeSelector, "cap_sectype", allSecType);
    }

    /**
     * Changing long/short updates the warning, whose text includes the chosen filter's label.
     */
    private void setupPositionsFilter() {
        View positionsFilter = rootView.findViewById(atws.shared.R.id.cap_positions_filter);
        List<StringPair> values = Arrays.asList(positionFilters);
        positionFilterSelector = new OptionSelector(provider, values, positionsFilter, new EditRow.ValueListener() {
            @Override
            public void onValueChanged(Object sender, Object message) {
                updateWarning();
            }
        });
        addInput(positionFilterSelector, "cap_positions_filter", longAndShortPosition);
    }

    /**
     * Any order type change recomputes the dependent rows. The sell limit type is dismissed before
     * the sell limit offset because the offset row's visibility reads the type row's.
     */
    private void setupOrderType() {
        View orderType = rootView.findViewById(atws.shared.R.id.cap_order_type);
        setLabelText(orderType, atws.shared.R.id.cap_row_label, atws.shared.R.string.ORDER_TYPE_2);
        ArrayList<OrderType> models = new ArrayList<>();
        models.add(limitOrderType);
        models.add(marketOrderType);
        models.add(relativeOrderType);
        orderTypeSelector = new OrderTypeSelector(provider, models, orderType,
                atws.shared.R.id.cap_spinner,
                atws.shared.R.id.cap_value,
                atws.shared.R.id.cap_spinner_label,
                new EditRow.ValueListener() {
                    @Override
                    public void onValueChanged(Object sender, Object message) {
                        relativeOffsetField.onDismiss();
                        relativeReplacementSelector.onDismiss();
                        sellLimitTypeSelector.onDismiss();
                        sellLimitOffsetField.onDismiss();
                    }
                });
        addInput(orderTypeSelector, "cap_order_type", limitOrderType);
    }

    /**
     * The override replaces the base onDismiss and only toggles visibility, showing the row just
     * for RELATIVE orders.
     */
    private void setupRelativeOffset() {
        View relativeOffsetRow = rootView.findViewById(atws.shared.R.id.cap_relative_offset);
        setLabelText(relativeOffsetRow, atws.shared.R.id.cap_row_label, atws.shared.R.string.CAP_OFFSET);
        relativeOffsetField = new OffsetField(provider.getContainer(), null, activity, null, relativeOffsetRow, Integer.MAX_VALUE,
                atws.shared.R.id.cap_value,
                atws.shared.R.id.cap_dropdown,
                atws.shared.R.id.cap_editor,
                atws.shared.R.id.cap_minus,
                atws.shared.R.id.cap_plus,
                noopListener) {
            @Override
            public void onDismiss() {
                updateSeparator(this, relOffsetSeparator);
            }
        };
        addInput(relativeOffsetField, "cap_rel_offset", 0.0);
    }

    /**
     * Follows the same visibility rule as the relative offset; offers LIMIT or MARKET and defaults
     * to LIMIT.
     */
    private void setupRelativeReplacement() {
        View replacementRow = rootView.findViewById(atws.shared.R.id.cap_relative_replacement);
        setLabelText(replacementRow, atws.shared.R.id.cap_row_label, atws.shared.R.string.RELATIVE_REPLACEMENT);
        ArrayList<OrderType> models = new ArrayList<>();
        models.add(limitOrderType);
        models.add(marketOrderType);
        relativeReplacementSelector = new OrderTypeSelector(provider, models, replacementRow,
                atws.shared.R.id.cap_spinner,
                atws.shared.R.id.cap_value,
                atws.shared.R.id.cap_spinner_label,
                noopListener) {
            @Override
            public void onDismiss() {
                updateSeparator(this, relReplacementSeparator);
            }
        };
        addInput(relativeReplacementSelector, "cap_rel_replacement", limitOrderType);
    }

    /**
     * Offers DAY or GTC and defaults to DAY; buildOrder sends the API name of the chosen time in
     * force.
     */
    private void setupTif() {
        View tif = rootView.findViewById(atws.shared.R.id.cap_tif);
        setLabelText(tif, atws.shared.R.id.cap_row_label, atws.shared.R.string.TIME_IN_FORCE);
        ArrayList<ExchangeDescriptor> models = new ArrayList<>();
        models.add(dayTif);
        models.add(gtcTif);

        tifSelector = new TifSelector(provider, models, tif,
                atws.shared.R.id.cap_spinner,
                atws.shared.R.id.cap_value,
                atws.shared.R.id.cap_spinner_label,
                noopListener,
                "Close All Position"
        );

        addInput(tifSelector, "cap_tif", dayTif);
    }

    /**
     * Defaults to BID as the sell price source.
     */
    private void setupSellLimitType() {
        View sellType = rootView.findViewById(atws.shared.R.id.cap_limit_price_sell_type);
        setLabelText(sellType, atws.shared.R.id.cap_row_label, atws.shared.R.string.LIMIT_PRICE_FOR_SELL);
        List<StringPair> values = Arrays.asList(sellTypes);
        sellLimitTypeSelector = new OptionSelector(provider, values, sellType, sellTypeListener) {
            @Override
            public void onDismiss() {
                // the sell limit row is hidden for market orders
                boolean marketOrder = orderTypeSelector.getValueNow() != marketOrderType;
                // marketOrder is true when the order type is anything but MARKET, so the row and
                // its separator show for LIMIT and RELATIVE.
                setVisible(marketOrder);
                limitPriceSeparator.setVisibility(marketOrder ? View.VISIBLE : View.GONE);
            }
        };
        addInput(sellLimitTypeSelector, "cap_sell_limit_type", sellTypeBid);
    }

    private void setupSellLimitOffset() {
        View offsetRow = rootView.findViewById(atws.shared.R.id.cap_limit_price_sell_offset);
        setLabelText(offsetRow, atws.shared.R.id.cap_row_label, atws.shared.R.string.CAP_OFFSET);
        sellLimitOffsetField = new OffsetField(provider.getContainer(), null, activity, null, offsetRow, Integer.MAX_VALUE,
                atws.shared.R.id.cap_value,
                atws.shared.R.id.cap_dropdown,
                atws.shared.R.id.cap_editor,
                atws.shared.R.id.cap_minus,
                atws.shared.R.id.cap_plus,
                sellOffsetListener) {
            @Override
            public void onDismiss() {
                // The offset row and all buy-side views share one visibility: shown only while the
                // sell type row is visible and set to something other than NONE. Example: LIMIT
                // with BID shows them; MARKET hides the type row, and with it all of these.
                boolean visible = sellLimitTypeSelector.isVisible() && sellLimitTypeSelector.getValueNow() != sellTypeNone;
                int visibility = visible ? View.VISIBLE : View.GONE;
                sellOffsetSeparator.setVisibility(visibility);
                sellTypeSeparator.setVisibility(visibility);
                limitPriceBuyRow.setVisibility(visibility);
                limitPriceBuyOffsetRow.setVisibility(visibility);
                buyTypeSeparator.setVisibility(visibility);
                setVisible(visible);
            }
        };
        addInput(sellLimitOffsetField, "cap_sell_limit_offset", 0.0);
    }

    /**
     * Seeds the time from the given string when one is present, otherwise hands the selected
     * account to the control.
     */
    private void setupOrderTime(String manualOrderTime) {
        View orderTime = rootView.findViewById(atws.shared.R.id.cap_order_time);
        orderTimeField = new ManualOrderTimeControl(orderTimeSupport, activity, orderTime, noopListener) {
            @Override
            public void onDismiss() {
                super.onDismiss();
                // After the base dismiss logic, the separator is passed the field's new visibility
                // through UiUtils.setContentDescriptionText.
                UiUtils.setContentDescriptionText(orderTimeSeparator, isVisible());
            }
        };
        setLabelText(orderTime, atws.shared.R.id.cap_row_label, atws.shared.R.string.MANUAL_ORDER_TIME);
        // The time fields are added directly rather than through addInput, so they get no id or
        // fallback value.
        inputs.add(orderTimeField);
        if (AppLog.isNotEmpty(manualOrderTime)) {
            orderTimeField.setCalendarValue(orderTimeField.parseTime(manualOrderTime));
        } else {
            orderTimeField.onAccountChanged(Control.getInstance().getSelectedAccount());
        }
    }

    private void setupCancelTime(String cancelOrderTime) {
        View cancelTime = rootView.findViewById(atws.shared.R.id.cap_order_cancel_time);
        cancelTimeField = new ManualOrderTimeControl(orderTimeSupport, activity, cancelTime, noopListener) {
            @Override
            public void onDismiss() {
                super.onDismiss();
                UiUtils.setContentDescriptionText(cancelTimeSeparator, isVisible());
            }
        };
        setLabelText(cancelTime, atws.shared.R.id.cap_row_label, atws.shared.R.string.MANUAL_CANCEL_TIME);
        // The info icon is shown only on the cancel time row and opens a hint dialog with no
        // callback.
        View info = cancelTime.findViewById(atws.shared.R.id.cap_item_info);
        info.setVisibility(View.VISIBLE);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.createMessageDialog(activity, atws.shared.R.string.CAP_ORDER_CANCEL_TIME_HINT, (Runnable) null).show();
            }
        });
        inputs.add(cancelTimeField);
        if (AppLog.isNotEmpty(cancelOrderTime)) {
            cancelTimeField.setCalendarValue(cancelTimeField.parseTime(cancelOrderTime));
        } else {
            cancelTimeField.onAccountChanged(Control.getInstance().getSelectedAccount());
        }
    }

    /**
     * Calls both sell listeners directly so the buy rows match the restored sell values whether or
     * not assignValue fires them. The type listener runs first because it re-runs the offset row's
     * onDismiss.
     */
    private void refreshSellLimit() {
        sellTypeListener.onValueChanged(sellLimitTypeSelector, sellLimitTypeSelector.getValueNow());
        sellOffsetListener.onValueChanged(sellLimitOffsetField, sellLimitOffsetField.getValueNow());
    }

    /**
     * Chooses one of six warning templates from the account type, the tool permissions and whether
     * the amount is under 100, then fills it with the amount, the filter label or the account
     * wording. When the amount or the account is missing, it returns without touching the text.
     */
    private void updateWarning() {
        Control control = Control.getInstance();
        boolean isNonSLP = control.getOrderManager().isRebalanceToolAllowed();
        // isRT holds only when the portfolio builder, the rebalance tool and the portfolio tool
        // are all disallowed.
        boolean isRT = !control.stopAuth().isPortfolioBuilderAllowed()
                && !isNonSLP
                && !control.getOrderManager().isPortfolioToolAllowed();

        Integer amount = (Integer) amountField.getValueNow();
        Account account = control.getSelectedAccount();
        if (amount == null || account == null) {
            return;
        }
        // Example: 40 selects a portion template with 40 filled in; 100 selects a close-all
        // template with no amount.
        boolean part = amount < 100;

        String result;
        AllocationDetailsHolder.AllocationType accountType = account.getType();
        String name = account.getDisplayName();
        // Model account templates name the account and the position filter, whatever the tool
        // permissions are.
        if (AppLog.areEqual(AllocationDetailsHolder.AllocationType.MODEL, accountType)) {
            if (part) {
                result = String.format(closeModelPortionWarning,
                        amount,
                        ((StringPair) positionFilterSelector.getValueNow()).getSecond(),
                        name
                );
            } else {
                result = String.format(closeModelAllWarning,
                        ((StringPair) positionFilterSelector.getValueNow()).getSecond(),
                        name);
            }
            warningView.setText(result);
        } else {
            // Account wording for non-model accounts: the all-accounts label for the group of all,
            // the group label formatted with the name for other groups, and otherwise the generic
            // account label.
            String theAccount = theAccountLabel;

            if (account.isGroupOfAll()) {
                theAccount = allAccountsLabel;
            } else if (AppLog.areEqual(AllocationDetailsHolder.AllocationType.GROUP, accountType)) {
                theAccount = String.format(allAccountsInGroupLabel, name);
            }

            // These templates mention neither the account nor a tool name.
            if (isRT) {
                if (part) {
                    result = String.format(closePortionModelsWarning, amount, ((StringPair) positionFilterSelector.getValueNow()).getSecond());
                } else {
                    result = String.format(closeAllModelsWarning, ((StringPair) positionFilterSelector.getValueNow()).getSecond());
                }

            } else {
                // Names the rebalance tool when isNonSLP is true, otherwise the portfolio builder.
                if (part) {
                    result = String.format(closePortionWarning,
                            theAccount,
                            amount,
                            isNonSLP ? rebalanceToolLabel : portfolioBuilderLabel);
                } else {
                    result = String.format(closeAllWarning,
                            theAccount,
                            isNonSLP ? rebalanceToolLabel : portfolioBuilderLabel
                    );
                }
            }
            warningView.setText(result);
        }
    }

    /**
     * Registers an input in the shared list and gives it the key used by saveState and
     * restoreState, plus the value restoreState assigns when nothing is saved. Raw types let one
     * helper take any input and any fallback.
     */
    private void addInput(CloseAllPositionsListener listener, String id, Object fallbackValue) {
        inputs.add(listener);
        listener.setStateKey(id);
        listener.setFallbackValue(fallbackValue);
    }

    /**
     * Sets a row's label from a string resource; the first parameter is whichever row view holds
     * the label.
     */
    private void setLabelText(View orderTime, int labelId, int stringId) {
        TextView label = ((TextView) orderTime.findViewById(labelId));
        label.setText(atws.shared.localization.AppResources.getString(stringId));
    }

    /**
     * Shared by the relative offset and relative replacement rows: each row and its separator show
     * only while RELATIVE is selected.
     */
    private void updateSeparator(EditRow which, View separator) {
        // the row is shown only for relative orders
        boolean visible = orderTypeSelector.getValueNow() == relativeOrderType;
        which.setVisible(visible);
        separator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
