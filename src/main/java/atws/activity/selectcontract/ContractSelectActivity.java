/*
 * Builds and drives a screen where the user narrows down a contract through a stack of spinner
 * rows (exchange, expiry, put/call, strike, listing exchange, trading class, dividend protection,
 * multiplier, bond issuer and bond filters) and then picks a contract from a list. All selection
 * state lives in the ContractSelector taken from the subscription; the rows write into it through
 * SelectionListener callbacks and send requests to it. restoreFromSelector rebuilds the rows from
 * the selector after creation, on toggles and whenever reload is called. A single click commits
 * the choices to the selector, while a long click or quick-add mode commits them to a copy of it.
 */
package atws.activity.selectcontract;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.core.AppLog;
import app.core.ObjectList;

import atws.app.R;
import atws.shared.activity.contracts.AbstractContractCache;
import atws.shared.activity.contracts.ContractSelector;
import atws.shared.localization.AppResources;
import atws.shared.sso.AssoAuthenticator;
import atws.shared.util.UiUtils;

import alerts.FilterOption;

import app.prompt.BondFilteringCommand;
import app.prompt.BondFilteringCommand.BondFilter;
import app.prompt.BondFilteringCommand.FilterValue;
import app.prompt.ContractRequestBuilder;
import prompt.ContractSpecs.ContractSpec;
import app.prompt.SecType;
import app.prompt.TypeGroup.ValuesWithDefault;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Presents UI for selecting a contract.
 * The atws.selectcontract.quick_add_to_watchlist extra controls quick adding the contract to the watchlist.
 */
public class ContractSelectActivity extends AbstractContractSelectActivity {

    /**
     * Recycler adapter that owns both the form layout holding every spinner row and the list of
     * contract items; it is created in onCreateGuarded before any row is built.
     */
    private ListingsRecyclerAdapter m_contractListAdapter;
    private RecyclerView m_contractRecyclerView;
    /**
     * Each SpinnerField below may stay null: createRow returns null when its row has no values,
     * and the exchange, expiry, put/call, strike and issuer rows are built only in some cases.
     */
    private SpinnerField<String> m_exchange;
    private SpinnerField<String> m_expiry;
    private SpinnerField<FilterOption> m_strikeType;
    private SpinnerField<String> m_strikePrice;
    private SpinnerField<String> m_listingExchange;
    private SpinnerField<String> m_tradingClass;
    private SpinnerField<String> m_multiplier;
    private TextView m_formattedMultiplierTextField;
    private SpinnerField<String> m_dvdProtect;
    private SpinnerField<FilterValue<String>> m_bondIssuerIds;
    /**
     * Switch rows for bond screens, inflated on first use by the inflate methods and then kept and
     * moved within the form layout on later restores.
     */
    private View m_includeNonTradable;
    private View m_applyFilters;
    /**
     * Read once from the intent extra; decides whether the adapter's done button commits to a copy
     * of the selector.
     */
    private boolean m_quickAddToWatchlist;

    /**
     * Filled with the selector's formatted multiplier; for example "50" becomes "1pt = 50".
     */
    private final static String FORMATTED_MULTIPLIER_TO_SHOW = "1pt = %s";

    /**
     * Placeholder value list with two empty strings, so createRow sees a non-empty list and still
     * builds the row; the real values arrive later through updateItems. createRow copies the list,
     * so the rows do not share it.
     */
    private final static ValuesWithDefault<String> EMPTY_SELECTION = new ValuesWithDefault<String>(new ArrayList<String>(Arrays.asList("", "")));

    /**
     * Bond filter rows keyed by filter id. Entries persist across restores, so a row is built once
     * per id and then only updated or hidden.
     */
    private final Map<String, SpinnerField<FilterValue<String>>> m_bondDFilterSections = new Hashtable<String, SpinnerField<FilterValue<String>>>();

    /**
     * The listeners for dividend protection, trading class and multiplier share one pattern.
     * onSelected resets the dependent selector fields before storing the new value. onRestored,
     * which is what a spinner pick calls, also requests contracts, but only when the value differs
     * from what the selector already holds.
     */
    private final SelectionListener m_dvdProtectListener = new SelectionListener() {
        @Override
        public void onSelected(Object value) {
            selector().resetDvdProtectDependents();
            selector().setDvdProtect(value.toString());
        }

        @Override
        public void onRestored(Object value) {
            if (!AppLog.areEqual(value, selector().dvdProtect())) {
                onSelected(value);
                selector().requestContracts();
            }
        }
    }; 

    private final SelectionListener m_tradingClassListener = new SelectionListener() {
        @Override
        public void onSelected(Object value) {
            selector().resetTradingClassDependents();
            selector().setTradingClass(value.toString());
        }

        @Override
        public void onRestored(Object value) {
            if (!AppLog.areEqual(value, selector().tradingClass())) {
                onSelected(value);
                selector().requestContracts();
            }
        }
    }; 

    private final SelectionListener m_multiplierListener = new SelectionListener() {
        @Override
        public void onSelected(Object value) {
            selector().resetMultiplierDependents();
            selector().setMultiplier(value.toString());
        }

        @Override
        public void onRestored(Object value) {
            if (!AppLog.areEqual(value, selector().multiplier())) {
                onSelected(value);
                selector().requestContracts();
            }
        }
    };

    /**
     * Unlike the other row listeners, a changed issuer leads to a new bond filter request, not a
     * contract request, because the filters depend on the issuer.
     */
    private final SelectionListener m_issuerListener = new SelectionListener() {
        @Override
        public void onSelected(Object value) {
            selector().setIssuer((FilterValue<String>) value);
        }

        @Override
        public void onRestored(final Object value) {
            if (!AppLog.areEqual(value, selector().issuer())) {
                onSelected(value);
                selector().requestBondFilters();
            }
        }
    };

    /**
     * Every pick in any bond filter row rebuilds the whole filter JSON from all rows, so no single
     * value needs to be passed through.
     */
    private final SelectionListener m_bondFilterListener = new SelectionListener() {
        @Override
        public void onSelected(Object value) {
            createBondFilterAndRequestForContracts();
        }

        @Override
        public void onRestored(Object value) {
            onSelected(value);
        }
    };
    
    /**
     * Gathers the current pick of each bond filter row and builds filter JSON from it. Contracts
     * are requested only when that JSON differs from what the selector already stores. Filters
     * with no row or no pick are left out.
     */
    private void createBondFilterAndRequestForContracts() {
        List<FilterValue<String>> filterValues = new ArrayList<FilterValue<String>>();
        ContractSelector selector = selector();
        // Iterates over a copy of the selector's filter list so that a change to the selector's
        // list during the loop does not disturb it.
        for (BondFilteringCommand.BondFilter bondFilter : new ArrayList<BondFilteringCommand.BondFilter>(selector.bondFilters())) {
            String colName = bondFilter.getId();
            SpinnerField<FilterValue<String>> section = m_bondDFilterSections.get(colName);
            FilterValue<String> filterValue = section != null ? section.getSelectedItem() : null;
            if (filterValue != null) {
                filterValues.add(filterValue);
            }
        }

        // The non-tradable flag goes in only when the selector supports it, and the filter values
        // only when filtering is switched on; otherwise null is passed for that part.
        JSONObject filterCmd = BondFilteringCommand.buildFilterJson(selector.supportsNonTradable() ? selector.includeNonTradable() : null, selector.applyFilters() ? filterValues : null);

        JSONObject old = selector.bondFilterJson();
        // JSON is compared as text; a null command and a null stored value count as equal, so
        // nothing is sent.
        String filterNew = filterCmd != null ? filterCmd.toString() : null;
        String filterOld = null;
        if (old != null) {
            filterOld = old.toString();
        }

        if (!AppLog.areEqual(filterNew, filterOld)) {
            selector.setBondFilterJson(filterCmd);
            selector().requestContracts();
        }
    }

    /**
     * Every use asks the subscription again instead of caching, so the view always follows the
     * subscription's current model.
     */
    private ContractSelector selector() {
        return subscription().getSelectModel();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.contract_select);
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContractSelectActivity.this.finish();
            }
        });

        // Without a subscription there is no selector to read, so the screen cancels and closes
        // before any row is built.
        if (locateSubscription() == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            getSubscription();
            initHeader();

            final ContractSelector selector = selector();
            // Item clicks ignore items without a contract, such as the placeholder item that
            // reinitContractSelect adds when there are no listings. Single click commits normally,
            // long click commits in quick-add mode, and the done button follows the intent extra.
            m_contractListAdapter = new ListingsRecyclerAdapter(this, new ListingsRecyclerAdapter.ListingRecyclerCallback() {
                @Override
                public void itemSingleClicked(AbstractContractCache.ContractItem contractItem) {
                    if (contractItem != null && contractItem.getContract() != null) {
                        selector.setContractItem(contractItem);
                        onSelectionDone(false);
                    }
                }

                @Override
                public void itemLongClicked(AbstractContractCache.ContractItem contractItem) {
                    if (contractItem != null && contractItem.getContract() != null) {
                        selector.setContractItem(contractItem);
                        onSelectionDone(true);
                    }
                }

                @Override
                public void doneClicked() {
                    onSelectionDone(m_quickAddToWatchlist);
                }
            }, selector().listConfig(), selector().isBond());

            // Rows are appended to this layout in the order they are created, which fixes the
            // order they appear on screen.
            ViewGroup formLayoutView = m_contractListAdapter.formLayout();

            if (selector().hasExchangeChoice()) {
                ValuesWithDefault<String> exchanges = selector().contractSpec().exchanges();
                // These rows start with EMPTY_LISTENER; addListeners attaches the real listeners
                // on each resume.
                m_exchange = new SpinnerRowBuilder<String>().createRow(AppResources.getString(R.string.EXCHANGE),
                        "EXCHANGE",
                        new ValuesWithDefault<String>(exchanges.values()),
                        exchanges.defaultValue(),
                        SelectionListener.EMPTY_LISTENER,
                        this,
                        formLayoutView
                );
            }

            final ContractSpec spec = selector().contractSpec();
            if (selector().hasExpiryChoice()) {
                ObjectList expirations = spec.expirations();
                m_expiry = new SpinnerRowBuilder<String>().createRow(AppResources.getString(R.string.CONTRACT_MONTH),
                        "CONTRACT_MONTH",
                        new ValuesWithDefault<String>(expirations),
                        null,
                        SelectionListener.EMPTY_LISTENER,
                        this,
                        formLayoutView
                );
            } else {
                // With no expiry row, a spec that allows any expiry gets the wildcard "*" here;
                // onSelectionDone later commits that expiry too.
                if (spec.allowsAnyExpiry()) {
                    selector().setExpiry("*");
                }
            }

            if (selector().isOption()) {
                // The put/call row lists the selector's two PUT_CALL_OPTIONS; restoreFromSelector
                // maps the selector's right onto one of them.
                m_strikeType = new SpinnerRowBuilder<FilterOption>().createRow(
                        AppResources.getString(R.string.PUT_CALL),
                        "PUT_CALL",
                        new ValuesWithDefault<FilterOption>(new ObjectList(ContractSelector.PUT_CALL_OPTIONS)),
                        null,
                        SelectionListener.EMPTY_LISTENER,
                        this,
                        formLayoutView);

                // The strike row starts with placeholder values and is filled or disabled by
                // restoreFromSelector, depending on whether strikes are available or already
                // requested.
                m_strikePrice = new SpinnerRowBuilder<String>().createRow(AppResources.getString(R.string.STRIKE),
                        "STRIKE",
                        EMPTY_SELECTION,
                        null,
                        SelectionListener.EMPTY_LISTENER,
                        this,
                        formLayoutView
                );
            }

            m_listingExchange = new SpinnerRowBuilder<String>().createRow(AppResources.getString(R.string.LISTING_EXCHANGE),
                    "LISTING_EXCHANGE",
                    EMPTY_SELECTION,
                    null,
                    SelectionListener.EMPTY_LISTENER,
                    this,
                    formLayoutView
            );

            // These three rows get their listeners at creation, unlike the exchange, expiry,
            // put/call, strike and listing exchange rows.
            m_tradingClass = new SpinnerRowBuilder<String>().createRow(AppResources.getString(R.string.TRADING_CLASS),
                    "TRADING_CLASS",
                    EMPTY_SELECTION,
                    null,
                    m_tradingClassListener,
                    this,
                    formLayoutView
            );

            m_dvdProtect = new SpinnerRowBuilder<String>().createRow(AppResources.getString(R.string.DVD_PROTECT),
                    "DIV_PROTECT",
                    EMPTY_SELECTION,
                    null,
                    m_dvdProtectListener,
                    this,
                    formLayoutView
            );

            m_multiplier = new SpinnerRowBuilder<String>().createRow(AppResources.getString(R.string.MULTIPLIER),
                    "MULTIPLIER",
                    EMPTY_SELECTION,
                    null,
                    m_multiplierListener,
                    this,
                    formLayoutView
            );

            if (selector().isBond()) {
                ValuesWithDefault<FilterValue<String>> issuers = selector().issuers();
                List<FilterValue<String>> values = issuers.values();
                // An issuer row is built only when there are two or more issuers; with one issuer
                // or none, m_bondIssuerIds stays null.
                if (!AppLog.isNullOrEmpty(values) && (values.size() > 1)) {
                    m_bondIssuerIds = new SpinnerRowBuilder<FilterValue<String>>().createRow(
                            AppResources.getString(R.string.ISSUER),
                            "ISSUER",
                            issuers,
                            issuers.defaultValue(),
                            m_issuerListener,
                            this,
                            formLayoutView);
                }
            }

            // The permission button opens the link from the spec; its label shows the short label
            // of the security type.
            if (spec.needsTradingPermission()) {
                View requestTradingPermissionContainer = findViewById(R.id.request_trading_permission_container);
                requestTradingPermissionContainer.setVisibility(View.VISIBLE);

                TextView b = (TextView) requestTradingPermissionContainer.findViewById(R.id.request_trading_permission_button);
                b.setText(AppResources.getFormattedString(R.string.REQUEST_TRADING_PERMISSION_FOR_SEC_TYPE, new Object[]{selector().secType().getShortLabel()}));
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AssoAuthenticator.handleLink(v.getContext(), spec.tradingPermissionLink());
                    }
                });
            }

            m_contractRecyclerView = (RecyclerView) findViewById(R.id.contractListView);
            m_formattedMultiplierTextField = (TextView) findViewById(R.id.formattedMultiplier);

            // Read after the rows are built but before postInit, which runs the first restore.
            m_quickAddToWatchlist = getIntent().getBooleanExtra("atws.selectcontract.quick_add_to_watchlist", false);

            postInit();
        }
    }

    @Override
    protected void onResumeGuarded() {
        // The subscription is activated before listeners are attached and before the base resume
        // logic runs.
        subscription().setActive(true);
        addListeners();
        super.onResumeGuarded();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Dialog id 127 belongs to the subscription, which creates it in onCreateDialog and binds
        // it here; both methods must use the same id.
        if (id == 127) {
            subscription().bindDialog(dialog);
        } else {
            super.onPrepareDialog(id, dialog, args);
        }
    }

    @SuppressWarnings("unchecked")
    private void restoreFromSelector() {
        ContractSelector selector = selector();

        if (m_exchange != null) {
            m_exchange.setSelectedItem(selector.exchange());
        }

        if (m_expiry != null) {
            m_expiry.setSelectedItem(selector.expiry());
        }

        if (m_strikeType != null) {
            String perCallStr = selector.right();
            // Any right other than the call key, including null, selects the second option.
            m_strikeType.setSelectedItem(AppLog.areEqual(perCallStr, ContractSelector.PUT_CALL_OPTIONS[0].getKey()) ? ContractSelector.PUT_CALL_OPTIONS[0] : ContractSelector.PUT_CALL_OPTIONS[1]);
        }

        // This line does not check m_dvdProtect, m_multiplier or m_tradingClass for null, unlike
        // the rows above. The || is placed after each call so that every updateItems still runs
        // once needUpdate is true.
        boolean needUpdate = m_dvdProtect.updateItems(selector.dvdProtectValues(), selector.dvdProtect());
        needUpdate = m_multiplier.updateItems(selector.multiplierValues(), selector.multiplier()) || needUpdate;
        needUpdate = m_tradingClass.updateItems(selector.tradingClassValues(), selector.tradingClass()) || needUpdate;

        if (m_strikePrice != null) {
            // Three strike cases: strikes disabled empties and disables the row; no strike and no
            // request yet disables the row and requests strikes for the current exchange and
            // expiry; otherwise the known strikes are shown and the row is enabled only if a
            // strike is chosen.
            if (!selector.strikesDisabled()) {
                String strike = selector.strike();
                if ((strike == null) && (!selector.strikesRequested())) {
                    m_strikePrice.setEnabled(false);
                    selector.requestStrikes(selector.exchange(), selector.expiry());
                } else {
                    m_strikePrice.replaceItems(selector.strikes());
                    m_strikePrice.setSelectedItem(strike);
                    m_strikePrice.refresh();
                    m_strikePrice.setEnabled(strike != null);
                }
            } else {
                m_strikePrice.replaceItems((List<String>) null);
                m_strikePrice.refresh();
                m_strikePrice.setEnabled(false);
            }
        }

        // Read once before the bond branch so that filter rows and the contract request see the
        // same stored filter JSON.
        JSONObject filterSettingsJson = selector.bondFilterJson();
        if (selector.isBond()) {
            // Until bond filters are known, only the request is sent; a later restore builds the
            // rows.
            if (!selector.hasBondFilters()) {
                selector.requestBondFilters();
            } else {
                if (m_bondIssuerIds != null) {
                    m_bondIssuerIds.updateItems(selector.issuers(), selector.issuer());
                }

                if (selector.issuer() == null && m_bondIssuerIds != null) {
                    // This runs when issuers exist but none is chosen yet. m_bondIssuerIds is only
                    // created when there are two or more issuers.
                    selector.setIssuer(m_bondIssuerIds.getSelectedItem());
                }

                // Each current filter either updates its existing row or gets a new one,
                // preselected with the value found in the stored filter JSON for that id.
                List<BondFilter> validBondFilters = new ArrayList<BondFilter>(selector.bondFilters());
                for (BondFilter bond : validBondFilters) {
                    String fieldName = bond.getId();
                    List<FilterValue<String>> allValues = bond.getValues();
                    FilterValue<String> selectedFilterValue = BondFilteringCommand.findFilterValue(bond.getId(), filterSettingsJson);
                    ValuesWithDefault<FilterValue<String>> filterValuePairs = new ValuesWithDefault<FilterValue<String>>(allValues, selectedFilterValue);

                    // updateItems shows a row whenever it has values, so hiding must happen in the
                    // loop below, after all updates.
                    if (m_bondDFilterSections.containsKey(fieldName)) {
                        SpinnerField<FilterValue<String>> dFiterSection = m_bondDFilterSections.get(fieldName);
                        dFiterSection.updateItems(filterValuePairs, filterValuePairs.defaultValue());
                    } else {
                        SpinnerField<FilterValue<String>> bondDFilterSection = new SpinnerRowBuilder<FilterValue<String>>().createRow(
                                bond.getDisplayText(),
                                "BOND_COL_" + fieldName,
                                filterValuePairs,
                                null,
                                m_bondFilterListener,
                                this,
                                m_contractListAdapter.formLayout()
                        );
                        m_bondDFilterSections.put(fieldName, bondDFilterSection);
                    }
                }

                // Hides rows whose filter id is no longer among the current filters, and hides
                // every row while filtering is off. The apply-filters switch is shown only if at
                // least one row matches a current filter, whether filtering is on or off.
                boolean atLeastOneCustomBondFiterVisible = false;
                for (String filterName : m_bondDFilterSections.keySet()) {
                    boolean containsBondFilterSection = false;
                    for (BondFilter validBondFilter : validBondFilters) {
                        if (AppLog.areEqual(validBondFilter.getId(), filterName)) {
                            containsBondFilterSection = true;
                            break;
                        }
                    }

                    atLeastOneCustomBondFiterVisible = atLeastOneCustomBondFiterVisible || containsBondFilterSection;
                    if (!containsBondFilterSection || !selector.applyFilters()) {
                        m_bondDFilterSections.get(filterName).hide();
                    }
                }

                // Moves the non-tradable switch to the end of the form, after any filter rows just
                // added, and syncs its checked state.
                inflateNonTradableSection();
                if (m_includeNonTradable != null) {
                    m_includeNonTradable.setVisibility(selector.supportsNonTradable() ? View.VISIBLE : View.GONE);
                    CompoundButton on_off = (CompoundButton) m_includeNonTradable.findViewById(R.id.on_off);
                    on_off.setChecked(selector().includeNonTradable());
                }

                // Moves the apply-filters switch to the top of the form.
                inflateApplyFiltersSection();
                UiUtils.setVisibleOrGone(m_applyFilters, atLeastOneCustomBondFiterVisible);
            }
        }

        if (selector.showsListings()) {
            // Listings are hidden when an option has strikes disabled, or when listings are
            // blocked or suspended.
            if ((selector.isOption() && selector.strikesDisabled()) || selector.listingsBlocked() || selector.listingsSuspended()) {
                m_listingExchange.hide();
            } else {
                // Once contracts exist or a contract or strike request is pending, the list is
                // rebuilt from the cached options contracts instead of sending another request.
                if ((selector.contracts() != null) || (selector.contractsRequested()) || selector.strikesRequested()) {
                    Hashtable<String, ObjectList> optionsContracts = selector.optionsContracts();
                    reinitContractSelect(optionsContracts);
                    m_listingExchange.refresh();
                } else {
                    m_listingExchange.hide();
                    // Builds a request from every current selector field. Dividend protection is
                    // turned into a Boolean with Boolean.valueOf, so "true" in any case gives true
                    // and any other text gives false; a null value stays null.
                    ContractRequestBuilder builder = new ContractRequestBuilder().secType(selector.secType().getCode());
                    builder.exchange(selector.exchange()).expiry(selector.expiry())
                            .right(selector.right())
                            .strike(selector.strike())
                            .dvdProtect(selector.dvdProtect() != null ? Boolean.valueOf(selector.dvdProtect()) : null)
                            .tradingClass(selector.tradingClass())
                            .multiplier(selector.multiplier())
                            .issuer(selector.issuer() != null ? selector.issuer().getValue() : null);

                    // The bond filter JSON goes along only when the non-tradable flag or filtering
                    // is in use.
                    if (selector().supportsNonTradable() || selector().applyFilters()) {
                        builder.bondFilter(filterSettingsJson != null ? filterSettingsJson.toString() : null);
                    }

                    selector.sendContractRequest(builder);
                    // This explicit request already carries every field, so the default-driven
                    // request at the end would be redundant.
                    needUpdate = false;
                }
            }
        } else {
            m_listingExchange.hide();
        }

        m_contractListAdapter.setListingsVisible(selector.showsListings());

        if (needUpdate) {
            selector.requestContracts();
        }

        // An empty or null formatted multiplier hides the text view entirely instead of showing
        // "1pt = ".
        String fmultiply = selector.formattedMultiplier();
        m_formattedMultiplierTextField.setText(AppLog.isNotEmpty(fmultiply) ? String.format(FORMATTED_MULTIPLIER_TO_SHOW, fmultiply) : "");
        m_formattedMultiplierTextField.setVisibility(AppLog.isNotEmpty(fmultiply) ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces the listeners of the exchange, expiry, put/call, strike and listing exchange rows
     * on each resume. A change to exchange, expiry or right clears the dependent rows and asks for
     * a new contract spec. A change to strike or listing exchange asks for contracts.
     */
    private void addListeners() {
        if (m_exchange != null) {
            m_exchange.setListener(new SelectionListener() {
                @Override
                public void onSelected(Object value) {
                    clearFuturesParams();
                    selector().setExchange(value.toString());
                }

                @Override
                public void onRestored(Object value) {
                    onSelected(value);
                    selector().requestContractSpec();
                }
            });
        }

        if (m_expiry != null) {
            m_expiry.setListener(new SelectionListener() {
                @Override
                public void onSelected(Object value) {
                    clearFuturesParams();
                    selector().setExpiry(value.toString());
                }

                @Override
                public void onRestored(Object value) {
                    onSelected(value);
                    selector().requestContractSpec();
                }
            });
        }

        if (m_strikeType != null) {
            m_strikeType.setListener(new SelectionListener() {
                @Override
                public void onSelected(Object value) {
                    clearFuturesParams();
                    FilterOption fOption = (FilterOption) value;
                    selector().setRight(fOption.getKey());
                }

                @Override
                public void onRestored(Object value) {
                    onSelected(value);
                    selector().requestContractSpec();
                }
            });
        }

        if (m_strikePrice != null) {
            m_strikePrice.setListener(new SelectionListener() {
                @Override
                public void onSelected(Object value) {
                    selector().setStrike(value.toString());
                    // A new strike drops the listing exchange choice, since the listings depend on
                    // the strike.
                    selector().setListingExchange(null);
                }

                @Override
                public void onRestored(Object value) {
                    onSelected(value);
                    selector().requestContracts();
                }
            });
        }

        if (m_listingExchange != null) {
            m_listingExchange.setListener(new SelectionListener() {
                @Override
                public void onSelected(Object value) {
                    selector().setListingExchange(value.toString());
                }

                @Override
                public void onRestored(Object value) {
                    onSelected(value);
                    selector().requestContracts();
                }
            });
        }
    }

    /**
     * Clears the selector's dependent fields and the three matching rows, so an old trading class,
     * dividend protection or multiplier is not kept after exchange, expiry or right changes.
     */
    private void clearFuturesParams() {
        selector().clearFuturesParams();
        if (m_tradingClass != null) {
            m_tradingClass.clearSelection();
        }
        if (m_dvdProtect != null) {
            m_dvdProtect.clearSelection();
        }
        if (m_multiplier != null) {
            m_multiplier.clearSelection();
        }
    }

    /**
     * Fills the toolbar title with the upper-cased short label of the security type and builds the
     * header lines from the contract header.
     */
    private void initHeader() {
        ContractSpec spec = selector().contractSpec();
        SecType secType = SecType.forCode(spec.secTypeCode());
        ((TextView) getTwsToolbar().getTitleView()).setText(secType.getShortLabel().toUpperCase());

        String companyName = selector().contractHeader().companyName();
        String exchangeName = selector().contractHeader().exchange();
        String derivativeSecType = AppLog.nullToEmpty(selector().contractHeader().derivativeSecType());
        // If either the company name or the exchange is missing, the exchange is blanked and the
        // company line falls back to companyHeader. For bonds without companyHeader nothing is
        // logged, and the company name keeps whatever value it had.
        if ((companyName == null) || (exchangeName == null)) {
            exchangeName = new String();
            String contractInfo = selector().contractHeader().companyHeader();
            if (contractInfo != null) {
                companyName = contractInfo;
            } else {
                if (!selector().isBond()) {
                    companyName = new String();
                    AppLog.logAlert("There is no company name or exchange at Select Contract screen and also no companyHeader.");
                }
            }
        }
        TextView companyExchangeView = (TextView) findViewById(R.id.companyNameExchange);
        companyExchangeView.setText(companyName);

        TextView derivativeExchangeView = (TextView) findViewById(R.id.derivative);
        // The second line is hidden only when both the derivative type and the exchange are empty.
        if (AppLog.isEmpty(derivativeSecType) && AppLog.isEmpty(exchangeName)) {
            derivativeExchangeView.setVisibility(View.GONE);
        } else {
            int textColor = UiUtils.resolveThemeColor(this, R.attr.exchange_text);
            ForegroundColorSpan fcs = new ForegroundColorSpan(textColor);
            RelativeSizeSpan rss = new RelativeSizeSpan(0.8f);
            // The spans start right after the derivative text. For example "ABC" with exchange
            // "XYZ" gives "ABC XYZ", and only " XYZ", characters 3 to 7, is colored and shrunk to
            // 80%.
            SpannableString span = new SpannableString(derivativeSecType + " " + exchangeName);
            span.setSpan(fcs, derivativeSecType.length(), span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(rss, derivativeSecType.length(), span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            derivativeExchangeView.setText(span);
            derivativeExchangeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the include-non-tradable switch once and wires it to the selector. On later calls
     * the existing view is removed and appended again so it stays last in the form.
     */
    private void inflateNonTradableSection() {
        if (m_includeNonTradable != null) {
            m_contractListAdapter.formLayout().removeView(m_includeNonTradable);
            m_contractListAdapter.formLayout().addView(m_includeNonTradable);
            return;
        }

        m_includeNonTradable = LayoutInflater.from(this).inflate(R.layout.contract_select_switch_row, null);
        m_contractListAdapter.formLayout().addView(m_includeNonTradable);

        UiUtils.setContentDescriptionPair(m_includeNonTradable, AppResources.getString(R.string.INCLUDE_NONE_TRADABLE), "NON_TRADABLE");
        CompoundButton on_off = (CompoundButton) m_includeNonTradable.findViewById(R.id.on_off);
        TextView onOffLabel = (TextView) m_includeNonTradable.findViewById(R.id.on_off_label);
        onOffLabel.setText(R.string.INCLUDE_NONE_TRADABLE);
        on_off.setChecked(selector().includeNonTradable());
        // Toggling updates the selector first, so the rebuilt filter JSON holds the new flag.
        on_off.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selector().setIncludeNonTradable(isChecked);
                createBondFilterAndRequestForContracts();
            }
        });
    }

    /**
     * Like inflateNonTradableSection, but the row is placed at index 0 so it stays at the top of
     * the form.
     */
    private void inflateApplyFiltersSection() {
        if (m_applyFilters != null) {
            m_contractListAdapter.formLayout().removeView(m_applyFilters);
            m_contractListAdapter.formLayout().addView(m_applyFilters, 0);
            return;
        }

        m_applyFilters = LayoutInflater.from(this).inflate(R.layout.contract_select_switch_row, null);
        m_contractListAdapter.formLayout().addView(m_applyFilters, 0);

        UiUtils.setContentDescriptionPair(m_applyFilters, AppResources.getString(R.string.APPLY_FILTERS), "APPLY_FILTERS");
        CompoundButton on_off = (CompoundButton) m_applyFilters.findViewById(R.id.on_off);
        TextView onOffLabel = (TextView) m_applyFilters.findViewById(R.id.on_off_label);
        onOffLabel.setText(R.string.APPLY_FILTERS);
        on_off.setChecked(selector().applyFilters());
        // After saving the flag and rebuilding the filter, the full restore runs again so filter
        // rows are shown or hidden to match the new flag.
        on_off.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selector().setApplyFilters(isChecked);
                createBondFilterAndRequestForContracts();
                restoreFromSelector();
            }
        });
    }

    /**
     * Sets up the list and runs the first restore; it must run after every row and the recycler
     * view exist.
     */
    private void postInit() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setSmoothScrollbarEnabled(true);

        m_contractRecyclerView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        m_contractRecyclerView.setLayoutManager(layoutManager);
        m_contractRecyclerView.setAdapter(m_contractListAdapter);

        // The form starts expanded for every security type except futures.
        if (!SecType.FUTURE.matchesCode(selector().secType().getCode())) {
            m_contractListAdapter.expandForm();
        }

        restoreFromSelector();
    }

    /**
     * Can be called from any thread; the restore always runs on the UI thread because it touches
     * views.
     */
    public void reload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                restoreFromSelector();
            }
        });
    }

    /**
     * Returns the keys of the table in its enumeration order, which is not sorted; a null table
     * gives an empty list.
     */
    private ObjectList getListingExchanges(Hashtable<String, ObjectList> arg) {
        ObjectList list = new ObjectList();

        if (arg != null) {
            Enumeration<String> enumExchanges = (arg).keys();
            while (enumExchanges.hasMoreElements()) {
                list.add(enumExchanges.nextElement());
            }
        }
        return list;
    }

    /**
     * Fills the listing exchange row and shows the contracts of the selected listing exchange.
     * When there is no selection or no contracts, one item without a contract is shown, which the
     * click callbacks ignore. The row is visible only when there are two or more listing exchanges
     * to choose from.
     */
    private void reinitContractSelect(Hashtable<String, ObjectList> arg) {
        ObjectList listingExchanges = getListingExchanges(arg);
        m_listingExchange.replaceItems(listingExchanges);
        // Selecting a value that is not in the list leaves the row without a selected item.
        m_listingExchange.setSelectedItem(selector().listingExchange());

        ObjectList listing = new ObjectList();
        if (listingExchanges != null && !listingExchanges.isEmpty() && ((selector().listingExchange()) != null)) {
            listing = arg.get(selector().listingExchange());
        }

        List<AbstractContractCache.ContractItem> items;
        if (AppLog.isNullOrEmpty(listing)) {
            items = new ArrayList<AbstractContractCache.ContractItem>();
            items.add(new AbstractContractCache.ContractItem(null));
        } else {
            items = listing;
        }
        m_contractListAdapter.setItems(items);
        if (listingExchanges.size() > 1) {
            m_listingExchange.show3();
        } else {
            m_listingExchange.hide();
        }
    }

    /**
     * In quick-add mode all commits go to a copy, so the copy is completed while the selector in
     * use is not committed. Each value is committed only when its row exists, except expiry, which
     * is also committed when any expiry is allowed.
     */
    private void onSelectionDone(boolean quickAdd) {
        ContractSelector selector = selector();
        if (quickAdd) {
            selector = selector.copy();
        }

        if (m_exchange != null) {
            selector.commitExchange(selector.exchange());
        }
        if ((m_expiry != null) || selector.contractSpec().allowsAnyExpiry()) {
            selector.commitExpiry(selector.expiry());
        }
        if (m_strikeType != null) {
            selector.commitRight(selector.right());
        }
        if (m_strikePrice != null) {
            selector.commitStrike(selector.strike());
        }
        // The contract comes from the adapter's selected item; with none, the selector keeps
        // whatever contract it had.
        if (m_contractRecyclerView != null && m_contractListAdapter.selectedItem() != null) {
            selector.setSelectedContract(m_contractListAdapter.selectedItem().getContract());
        }

        selector.completeSelection(quickAdd);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // The adapter is null when onCreateGuarded closed the screen for lack of a subscription.
        if (m_contractListAdapter != null) {
            m_contractListAdapter.restoreState(state);
        }
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle state) {
        // The adapter's state is written before the base class saves its own.
        if (m_contractListAdapter != null) {
            m_contractListAdapter.saveState(state);
        }

        super.onSaveInstanceStateGuarded(state);
    }

    @Override
    void makeSnackbar(String text) {
        // Relies on a view with id coordinator_layout in the contract_select layout.
        View coordinatorLayoutView = findViewById(R.id.coordinator_layout);
        Snackbar.make(coordinatorLayoutView, text, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 127) {
            return subscription().createDialog(this);
        }

        return super.onCreateDialog(id);
    }

    @Override
    public void onBackPressed() {
        // The first back press scrolls a scrolled list to the top; only a press with the first
        // item already fully visible leaves the screen. An empty list reports no position, which
        // is below zero, so back works as usual.
        if (m_contractRecyclerView != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) m_contractRecyclerView.getLayoutManager();
            if (layoutManager.findFirstCompletelyVisibleItemPosition() > 0) {
                m_contractRecyclerView.smoothScrollToPosition(0);
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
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
     * Spinner row that reports selection events to a listener which updates the ContractSelector.
     */
    private static class SpinnerField<T> {
        /**
         * Wraps one row view and its Spinner. selectedItem tracks the last value the field
         * accepted, so repeated events for the same value are ignored.
         */
        private final View container;
        private Spinner spinner;
        private SelectionListener listener = SelectionListener.EMPTY_LISTENER;
        private T selectedItem;
        /**
         * Turned off while updateItems swaps the items, so the selection changes it makes are not
         * reported as user picks.
         */
        private boolean listenerActive = true;

        private ArrayAdapter<T> adapter;

        public SpinnerField(int spinnerId, View container, List<T> items, T defValue) {
            this.container = container;
            spinner = (Spinner) this.container.findViewById(spinnerId);
            // The adapter keeps the list passed in and changes it in place on clear and add.
            adapter = new ArrayAdapter<T>(this.container.getContext(), R.layout.multi_line_spinner, R.id.spinner_dropdown, items);
            adapter.setDropDownViewResource(R.layout.multiline_drop_down);
            spinner.setAdapter(adapter);

            // A default that is not in the list is ignored and the spinner keeps its first
            // position.
            if (defValue != null && adapter.getPosition(defValue) >= 0) {
                spinner.setSelection(adapter.getPosition(defValue));
            }

            // Every accepted selection event calls onRestored, not onSelected, so picks made on
            // the spinner also trigger the request in that listener.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!listenerActive) {
                        return;
                    }

                    T objItem = (T) parent.getItemAtPosition(position);
                    // Values are compared by their text, so a new object with the same text as the
                    // current one fires nothing.
                    if (selectedItem == null || !selectedItem.toString().equals(objItem.toString())) {
                        selectedItem = objItem;
                        listener.onRestored(objItem);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        private void suspendListener() {
            listenerActive = false;
        }

        private void resumeListener() {
            listenerActive = true;
        }

        public void setListener(SelectionListener listener) {
            this.listener = listener;
        }

        /**
         * Shows the whole row container, label included, not just the spinner.
         */
        public void show3() {
            container.setVisibility(View.VISIBLE);
        }

        public void hide() {
            container.setVisibility(View.GONE);
        }

        /**
         * A null value does nothing. A value missing from the adapter gives index -1, which clears
         * the selection and sets selectedItem to null.
         */
        public void setSelectedItem(T value) {
            if (value != null) {
                int idx = adapter.getPosition(value);
                selectedItem = idx < 0 ? null : value;
                spinner.setSelection(idx);
            }
        }

        /**
         * Reads the spinner, not selectedItem, so it reflects what is on screen even when the
         * listener was suspended.
         */
        private T getSelectedItem() {
            return (T) spinner.getSelectedItem();
        }

        /**
         * Replaces all values for the spinner and adjusts its selected value.
         *
         * @return true if the default selection was applied and false otherwise.
         */
        public boolean updateItems(ValuesWithDefault<T> valuesWithDefault, T selection) {
            // Three cases pick the selection. An explicit selection that differs from the current
            // item wins. Otherwise the current item is kept if it is still listed. Otherwise the
            // default, or the first value, is chosen and reported through onSelected. For example,
            // with "A" selected, new values [B, C], no default and a null selection, "B" is
            // selected, onSelected("B") runs and true is returned.
            boolean defaultSelected = false;
            if (valuesWithDefault != null && !AppLog.isNullOrEmpty(valuesWithDefault.values())) {
                suspendListener();
                show3();
                Object oldSelectedItem = spinner.getSelectedItem();

                // Notification is paused during clear and addAll so the spinner redraws once, not
                // after each change.
                adapter.setNotifyOnChange(false);
                adapter.clear();
                adapter.addAll(valuesWithDefault.values());
                adapter.notifyDataSetChanged();

                if (selection != null && (!AppLog.areEqual(selection, oldSelectedItem))) {
                    setSelectedItem(selection);
                } else if ((oldSelectedItem != null) && (adapter.getPosition((T) oldSelectedItem) >= 0)) {
                    // We had selected an item, and there is still one there, reselect.
                    setSelectedItem((T) oldSelectedItem);
                } else {
                    selection = valuesWithDefault.defaultValue() != null ? valuesWithDefault.defaultValue() : valuesWithDefault.values().get(0);
                    setSelectedItem(selection);

                    // onSelected only stores the value in the selector without sending a request;
                    // the true result tells the caller to request contracts.
                    listener.onSelected(selection);
                    defaultSelected = true;
                }
                resumeListener();
            } else {
                // No values: the row is emptied, its selection cleared and the whole row hidden;
                // false is returned.
                adapter.setNotifyOnChange(false);
                adapter.clear();
                clearSelection();
                adapter.notifyDataSetChanged();
                hide();
            }

            return defaultSelected;
        }

        private void clearSelection() {
            spinner.setSelection(-1);
            selectedItem = null;
        }

        /**
         * Sets selectedItem to the first value but does not notify the adapter; callers call
         * refresh afterwards. A null list just empties the adapter.
         */
        public void replaceItems(List<T> objectList) {
            adapter.setNotifyOnChange(false);
            adapter.clear();
            if (objectList != null) {
                for (int i = 0; i < objectList.size(); i++) {
                    if (i == 0) {
                        selectedItem = objectList.get(i);
                    }

                    adapter.add(objectList.get(i));
                }
            }
        }

        public void refresh() {
            adapter.notifyDataSetChanged();
        }

        public void setEnabled(boolean enabled) {
            spinner.setEnabled(enabled);
        }
    }

    /**
     * Row callbacks. onSelected only stores a value in the selector; onRestored is what a spinner
     * pick calls, and in this file most implementations also send a request.
     */
    private interface SelectionListener {
        /**
         * Default for new fields and for rows built before their real listener is known.
         */
        static SelectionListener EMPTY_LISTENER = new SelectionListener() {
            @Override
            public void onSelected(Object value) {
            }

            @Override
            public void onRestored(Object value) {
            }
        };

        void onSelected(Object value);

        void onRestored(Object value);
    }

    /**
     * Creates simple selection rows and adds them to the form layout.
     *
     * @see SpinnerField
     */
    private static class SpinnerRowBuilder<T> {

        /**
         * Generic selection row with the simple layout contract_select_simple_row.xml.
         * The row is hidden when there are no values.
         *
         * @return the created field, or null when there are no values
         */
        private SpinnerField<T> createRow(String label, String contentDescriptionTestTag, ValuesWithDefault<T> vwd, T selection,
                                          SelectionListener listener, Activity parent, ViewGroup containerGroup) {
            // The row is always inflated and added to the container, even when it ends up hidden,
            // so each call adds exactly one child view.
            LayoutInflater inflater = LayoutInflater.from(parent);
            View contractSelectSimpleRow = inflater.inflate(R.layout.contract_select_simple_row, null);
            containerGroup.addView(contractSelectSimpleRow);
            SpinnerField<T> res = null;
            // With no values the row stays in the layout as a hidden view and null is returned, so
            // callers must check the result.
            if ((vwd == null) || AppLog.isNullOrEmpty(vwd.values())) {
                contractSelectSimpleRow.setVisibility(View.GONE);
            } else {
                TextView labelTextView = (TextView) contractSelectSimpleRow.findViewById(R.id.SpinnerLabel);
                labelTextView.setText(label);

                List<T> itemList = new ArrayList<T>(vwd.values());
                // An explicit selection takes precedence over the list's default.
                selection = selection != null ? selection : vwd.defaultValue();
                res = new SpinnerField<T>(R.id.SpinnerValue, contractSelectSimpleRow, itemList, selection);
                // Sets the label and test tag on the spinner for accessibility and tests; the
                // listener is attached last, after the initial selection is made.
                UiUtils.setContentDescriptionPair(res.spinner, label, contentDescriptionTestTag);
                res.setListener(listener);
                res.show3();
            }
            return res;
        }
    }
}
