/*
 * Drives contract selection from a symbol search to a chosen contract, keeping its state in fields
 * that asynchronous server replies update. search sends the symbol lookup; selectContract then
 * stores the picked section and calls requestContractSpec, whose reply stores the spec and tells
 * the listener to open the form. Each choice on the form is stored through a setter, and
 * requestStrikes, requestContracts and requestBondFilters ask the server for what those choices
 * allow; each reply ends in a listener call such as onRefresh or onMessage. Contract answers are
 * kept in the inherited cache with their request text, and completeSelection builds the result
 * from the chosen contract or the form's choices and hands it to the listener.
 */
package atws.shared.activity.contracts;

import alerts.FilterOption;

import app.control.Control;
import app.core.AppLog;
import app.core.ObjectList;
import app.core.StringUtils;
import app.prompt.BondFilteringCommand;
import app.prompt.BondFilteringCommand.BondFilter;
import app.prompt.BondFilteringCommand.FilterValue;
import app.prompt.BondRequest;
import app.prompt.ContractDescription;
import app.prompt.ContractInfo;
import app.prompt.ContractRequestBuilder;
import app.prompt.MultiContractResponse;
import app.prompt.ResponseBase;
import app.prompt.ResponseList;
import app.prompt.SearchType;
import app.prompt.SecDefRequest;
import app.prompt.SecType;
import app.prompt.TypeGroup;
import app.prompt.TypeGroup.ValuesWithDefault;

import data.quote.Quote;

import handlers.MessageListener;

import messages.BaseMessage;
import messages.GroupedFieldMap;
import messages.MessageProxy;
import messages.fields.MessageFields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

import prompt.ContractSpecs.ContractSpec;

/**
 * The model behind contract selection: runs the symbol search, keeps the section the user picked
 * with its contract spec, the choices made on the selection form (exchange, expiry, right, strike,
 * trading class, dividend protection, multiplier, bond issuer and filters), requests the strikes,
 * contracts and bond filters that those choices allow, and hands the chosen contract to the
 * listener.
 */
public class ContractSelector extends AbstractContractCache {

    /**
     * Keys C and P paired with their labels; setRight compares a given right against these keys.
     */
    public static final FilterOption[] PUT_CALL_OPTIONS = new FilterOption[] {
            new FilterOption("C", "Call"),
            new FilterOption("P", "Put")
    };

    /**
     * Receives every outcome of this selector: results, messages, progress and refresh calls, all
     * made from within the reply callbacks.
     */
    private final ContractSelectionListener m_listener;

    // search and the picked section
    private String m_symbolText;
    /**
     * Read back through getRequestKey.
     */
    private boolean m_returnOnExit;
    /**
     * The search result the section came from; isWebApp and contractHeader read it as well.
     */
    private MultiContractResponse m_response;
    /**
     * Null until selectContract and again after prepareSelection; the spec, strike and contract
     * requests take its item string and route.
     */
    private app.prompt.ContractItem m_section;
    private ContractInfo m_contractResponse;
    private Selected m_selected;
    private final Selection m_selection = new Selection();
    private final Filter m_filter = new Filter();
    /**
     * True from selectContract until the spec reply arrives; it makes that request show progress
     * and that reply call setLoading instead of onRefresh.
     */
    private boolean m_launchOnSpec;
    /**
     * Passed on to setLoading when the spec for the section arrives.
     */
    private boolean m_quickAdd;

    // the contract spec of the section
    private ContractSpec m_contractSpec;
    /**
     * True while a spec request is open; listingsBlocked reports it.
     */
    private boolean m_specRequested;

    // choices of the selection form
    private String m_exchange;
    private String m_expiry;
    private String m_right;
    private String m_strike;
    /**
     * Chosen by the user or, when a contract reply holds a single listing group, taken from that
     * group's key; it is sent with each contract request.
     */
    private String m_listingExchange;
    private String m_tradingClass;
    private String m_dvdProtect;
    private String m_multiplier;
    /**
     * Offered values for the trading class, dividend protection and multiplier; only a good
     * contract reply fills them.
     */
    private ValuesWithDefault<String> m_tradingClassValues;
    private ValuesWithDefault<String> m_dvdProtectValues;
    private ValuesWithDefault<String> m_multiplierValues;
    /**
     * The multiplier text of the last good contract reply.
     */
    private String m_formattedMultiplier;

    // strikes
    private List<String> m_strikes;
    /**
     * Set by requestStrikes; an error reply clears it, while a good reply leaves it set until
     * reset, setRight or a new spec.
     */
    private boolean m_strikesRequested;

    // contracts
    private ObjectList m_contracts;
    /**
     * The contracts keyed by listing group, as groupByKey builds them.
     */
    private Hashtable<String, ObjectList> m_optionsContracts;
    private boolean m_contractsRequested;
    /**
     * Set by an error reply to a contract request and cleared by the next request or reset.
     */
    private boolean m_contractsFailed;
    /**
     * Null until setContractItem or setSelectedContract; while null, completeSelection takes
     * symbol, sec type and listing exchange from the form.
     */
    private ContractDescription m_selectedContract;

    // bonds
    private FilterValue<String> m_issuer;
    /**
     * Null until the bond filter reply arrives; an error reply stores an empty list instead, so
     * hasBondFilters turns true either way.
     */
    private List<BondFilter> m_bondFilters;
    private boolean m_supportsNonTradable;
    private boolean m_includeNonTradable;
    /**
     * Either this or m_supportsNonTradable makes requestContracts send m_bondFilterJson.
     */
    private boolean m_applyFilters;
    private JSONObject m_bondFilterJson;

    public ContractSelector(ContractSelectionListener listener) {
        m_listener = listener;
    }

    // --- search -------------------------------------------------------------------------------

    /**
     * Sends the symbol search; the result groups come back through onContractsLoaded, a text
     * reply through onSymbolResult, both tagged with the searched text.
     */
    public void search(final String text, SearchType.Scope scope, String secTypes) {
        // Stored before sending, so getSymbolText and the later spec, strike and contract requests
        // use the searched text.
        m_symbolText = text;
        SecDefRequest request = new SecDefRequest();
        request.addIdentifier();
        request.addField(MessageFields.SYMBOL.create(text));
        // The scope enum's name goes into the type name field; the sec type list is only added
        // when one is given.
        request.addField(MessageFields.TYPE_NAME.create(scope.name()));
        if (AppLog.isNotEmpty(secTypes)) {
            request.addField(MessageFields.SEC_TYPE_LIST.create(secTypes));
        }
        // The callback reports with the final text parameter, so a reply is tagged with the text
        // it was asked for even if a later search has changed m_symbolText.
        Control.getInstance().lookupContract(request, new MessageListener() {
            @Override
            public void onMessage(MessageProxy message) {
                String error = MessageFields.ERROR_TEXT.get(message.getFieldMap());
                // An error text wins over any groups in the same reply.
                if (AppLog.isNotEmpty(error)) {
                    m_listener.onSymbolResult(text, quotesMessage(error));
                    return;
                }
                ArrayList<ResponseBase> groups = ResponseList.parse(message).getResponses();
                // An empty result is reported as a text message instead of an empty group list.
                if (groups.isEmpty()) {
                    m_listener.onSymbolResult(text, quotesMessage("No symbol found"));
                } else {
                    m_listener.onContractsLoaded(text, groups);
                }
            }
        });
    }

    public String getSymbolText() {
        return m_symbolText;
    }

    /**
     * Whether the screen opened for the section hands its selection back to the one that asked for
     * a contract, as set by setReturnOnExit.
     */
    public boolean getRequestKey() {
        return m_returnOnExit;
    }

    public void setReturnOnExit(boolean returnOnExit) {
        m_returnOnExit = returnOnExit;
    }

    /**
     * Forgets the previous section and every choice made for it before a new section is picked.
     */
    public void prepareSelection() {
        m_response = null;
        // With m_section null, requestContractSpec returns without a request until the next
        // selectContract.
        m_section = null;
        m_selected = null;
        m_contractResponse = null;
        m_contractSpec = null;
        // Only the entries go; the list object stays, so a holder of getSelection sees it emptied.
        m_selection.m_data.m_items.clear();
        // reset also clears the form's choices, the strike and contract state, the bond state and
        // the inherited cache.
        reset();
    }

    /**
     * Takes the section picked from the search result and requests its contract spec; the
     * listener is told to go on once the spec arrives.
     */
    public void selectContract(MultiContractResponse response, app.prompt.ContractItem section, boolean add) {
        m_response = response;
        m_section = section;
        m_selected = new Selected(section);
        m_quickAdd = add;
        String secType = section.getRoute();
        // The contract info takes title, exchange and route from the result; a spec object is made
        // only when the result carries a conid.
        m_contractResponse = new ContractInfo(response.getTitle(), exchangeOf(response), secType, null, null, null, null, null,
                response.getConid() != null ? new app.prompt.ContractSpec(response.getConid(), exchangeOf(response)) : null);
        // The entries are replaced with the section's values, each turned to text by
        // String.valueOf.
        m_selection.m_data.m_items.clear();
        ValuesWithDefault entries = section.getEntries();
        for (Object entry : entries.values()) {
            m_selection.m_data.m_items.add(String.valueOf(entry));
        }
        // Set before requestContractSpec, so that request shows progress and its reply opens the
        // form through setLoading.
        m_launchOnSpec = true;
        requestContractSpec();
    }

    /**
     * The exchange of the result, or its listing exchange when the result has no exchange.
     */
    private static String exchangeOf(MultiContractResponse response) {
        String exchange = MessageFields.EXCHANGE.get(response);
        return exchange != null ? exchange : MessageFields.LISTING_EXCHANGE.get(response);
    }

    public Selected getSelected() {
        return m_selected;
    }

    public Selection getSelection() {
        return m_selection;
    }

    public Filter getFilter() {
        return m_filter;
    }

    public ContractInfo getContractResponse() {
        return m_contractResponse;
    }

    /**
     * A section that names a routing is opened in the web application.
     */
    public boolean isWebApp() {
        return m_response != null && AppLog.isNotEmpty(m_response.getRoutingInfo());
    }

    /**
     * Clears the choices of the selection form and everything requested for them; the picked
     * section and its spec stay.
     */
    public void reset() {
        m_exchange = null;
        m_expiry = null;
        m_right = null;
        m_strike = null;
        m_listingExchange = null;
        // Also drops the offered trading class, dividend protection and multiplier values and the
        // formatted multiplier.
        clearFuturesParams();
        m_strikes = null;
        m_strikesRequested = false;
        m_contracts = null;
        m_optionsContracts = null;
        m_contractsRequested = false;
        m_contractsFailed = false;
        m_selectedContract = null;
        m_issuer = null;
        m_bondFilters = null;
        m_supportsNonTradable = false;
        m_includeNonTradable = false;
        m_applyFilters = false;
        m_bondFilterJson = null;
        // The inherited cache is cleared last.
        clearCache();
    }

    /**
     * A copy that shares the cache but keeps its own choices, so committing them for a quick add
     * leaves this selector as it is.
     */
    public ContractSelector copy() {
        ContractSelector copy = new ContractSelector(m_listener);
        // copyStateTo passes the inherited cache state to the copy before the fields below are
        // set.
        copyStateTo(copy);
        copy.m_symbolText = m_symbolText;
        copy.m_returnOnExit = m_returnOnExit;
        copy.m_response = m_response;
        copy.m_section = m_section;
        copy.m_contractResponse = m_contractResponse;
        copy.m_selected = m_selected;
        // The entries are added to the copy's own list, so a later clear on one selector leaves
        // the other's list as it is.
        copy.m_selection.m_data.m_items.addAll(m_selection.m_data.m_items);
        copy.m_contractSpec = m_contractSpec;
        copy.m_exchange = m_exchange;
        copy.m_expiry = m_expiry;
        copy.m_right = m_right;
        copy.m_strike = m_strike;
        copy.m_listingExchange = m_listingExchange;
        copy.m_tradingClass = m_tradingClass;
        copy.m_dvdProtect = m_dvdProtect;
        copy.m_multiplier = m_multiplier;
        // The lists and maps below are shared by reference, not duplicated.
        copy.m_strikes = m_strikes;
        copy.m_contracts = m_contracts;
        copy.m_optionsContracts = m_optionsContracts;
        copy.m_selectedContract = m_selectedContract;
        copy.m_issuer = m_issuer;
        copy.m_supportsNonTradable = m_supportsNonTradable;
        copy.m_applyFilters = m_applyFilters;
        copy.m_bondFilterJson = m_bondFilterJson;
        return copy;
    }

    // --- the section ----------------------------------------------------------------------------

    public SecType secType() {
        // The spec's sec type code wins over the section's route; with neither a spec code nor a
        // section the result is UNKNOWN.
        if (m_contractSpec != null && AppLog.isNotEmpty(m_contractSpec.secTypeCode())) {
            return SecType.forCode(m_contractSpec.secTypeCode());
        }
        return m_section != null ? SecType.forCode(m_section.getRoute()) : SecType.UNKNOWN;
    }

    public boolean isBond() {
        // Either test is enough, so a type known to only one of them still counts as a bond.
        return secType().isBondLike() || SecType.isBondType(secType());
    }

    public boolean isOption() {
        return secType().isOptionLike();
    }

    public ContractSpec contractSpec() {
        return m_contractSpec;
    }

    /**
     * The listings are laid out after the contract spec of the section.
     */
    public ContractSpec listConfig() {
        return m_contractSpec;
    }

    public boolean hasExchangeChoice() {
        // More than one exchange is needed; a single one leaves nothing to choose.
        return m_contractSpec != null && m_contractSpec.exchanges() != null && m_contractSpec.exchanges().values().size() > 1;
    }

    public boolean hasExpiryChoice() {
        return m_contractSpec != null && !m_contractSpec.expirations().isEmpty();
    }

    public ContractHeader contractHeader() {
        return new ContractHeader(m_response, m_section);
    }

    /**
     * Requests the spec for the section and the current exchange, expiry and right.
     */
    public void requestContractSpec() {
        // Nothing to ask for before selectContract or after prepareSelection.
        if (m_section == null) {
            return;
        }
        m_specRequested = true;
        if (m_launchOnSpec) {
            // Only the first spec request after selectContract shows progress; later requests for
            // changed choices run without it.
            m_listener.showProgress();
        }
        final String secTypeCode = m_section.getRoute();
        // m_exchange is used as it stands, so no exchange is sent until the user picks one, even
        // though exchange() already shows the spec's default.
        SecDefRequest request = SecDefRequest.create(m_section.getItemString(), SecType.forCode(secTypeCode), m_exchange);
        addIfSet(request, MessageFields.SYMBOL, m_symbolText);
        addIfSet(request, MessageFields.EXPIRY, m_expiry);
        addIfSet(request, MessageFields.RIGHT, m_right);
        Control.getInstance().lookupContract(request, new MessageListener() {
            @Override
            public void onMessage(MessageProxy message) {
                // Cleared on any reply, error or not, so listingsBlocked ends with the reply.
                m_specRequested = false;
                GroupedFieldMap map = message.getFieldMap();
                String error = MessageFields.ERROR_TEXT.get(map);
                if (AppLog.isNotEmpty(error)) {
                    if (m_launchOnSpec) {
                        // The progress shown for the selection is taken down before the message.
                        m_launchOnSpec = false;
                        m_listener.hideProgress();
                    }
                    m_listener.onMessage(error);
                    return;
                }
                // Parsed with the route captured when the request was sent.
                m_contractSpec = ContractSpec.parse(secTypeCode, map);
                // A new spec makes strikes and contracts of the old one stale.
                m_strikes = null;
                m_strikesRequested = false;
                m_contracts = null;
                m_optionsContracts = null;
                m_contractsRequested = false;
                if (m_launchOnSpec) {
                    m_launchOnSpec = false;
                    // The first spec for a section opens the form, passing the quick add flag;
                    // later specs only refresh.
                    m_listener.setLoading(m_quickAdd);
                } else {
                    m_listener.onRefresh();
                }
            }
        });
    }

    private static void addIfSet(SecDefRequest request, MessageFields.Field<String> field, String value) {
        // Values for which AppLog.isNotEmpty is false are left out of the request.
        if (AppLog.isNotEmpty(value)) {
            request.addField(field.create(value));
        }
    }

    // --- choices ------------------------------------------------------------------------------

    public String exchange() {
        // Until the user picks an exchange the spec's default is returned, while m_exchange itself
        // stays null.
        if (m_exchange == null && m_contractSpec != null && m_contractSpec.exchanges() != null) {
            return m_contractSpec.exchanges().defaultValue();
        }
        return m_exchange;
    }

    public void setExchange(String exchange) {
        m_exchange = exchange;
    }

    public String expiry() {
        return m_expiry;
    }

    public void setExpiry(String expiry) {
        m_expiry = expiry;
    }

    public String right() {
        return m_right;
    }

    /**
     * Takes the right as the key of PUT_CALL_OPTIONS and keeps that key.
     */
    public void setRight(String right) {
        String label = right;
        for (FilterOption option : PUT_CALL_OPTIONS) {
            if (AppLog.areEqual(option.getKey(), right)) {
                label = option.getKey();
            }
        }
        m_right = label;
        // Strikes depend on the right, so the chosen strike and the strike list are dropped and
        // requestStrikes can be sent again.
        m_strike = null;
        m_strikes = null;
        m_strikesRequested = false;
    }

    public String strike() {
        return m_strike;
    }

    public void setStrike(String strike) {
        m_strike = strike;
    }

    public String listingExchange() {
        return m_listingExchange;
    }

    public void setListingExchange(String listingExchange) {
        m_listingExchange = listingExchange;
    }

    public String tradingClass() {
        return m_tradingClass;
    }

    public void setTradingClass(String tradingClass) {
        m_tradingClass = tradingClass;
    }

    public ValuesWithDefault<String> tradingClassValues() {
        return m_tradingClassValues;
    }

    public String dvdProtect() {
        return m_dvdProtect;
    }

    public void setDvdProtect(String dvdProtect) {
        m_dvdProtect = dvdProtect;
    }

    public ValuesWithDefault<String> dvdProtectValues() {
        return m_dvdProtectValues;
    }

    public String multiplier() {
        return m_multiplier;
    }

    public void setMultiplier(String multiplier) {
        m_multiplier = multiplier;
    }

    public ValuesWithDefault<String> multiplierValues() {
        return m_multiplierValues;
    }

    public String formattedMultiplier() {
        return m_formattedMultiplier;
    }

    /**
     * The trading class, dividend protection and multiplier depend on exchange, expiry and right.
     */
    public void clearFuturesParams() {
        // Both the chosen and the offered values go; the offered ones come back only with the next
        // good contract reply.
        m_tradingClass = null;
        m_dvdProtect = null;
        m_multiplier = null;
        m_tradingClassValues = null;
        m_dvdProtectValues = null;
        m_multiplierValues = null;
        m_formattedMultiplier = null;
    }

    /**
     * A new trading class leaves the dividend protection and multiplier open again.
     */
    public void resetTradingClassDependents() {
        m_dvdProtect = null;
        m_multiplier = null;
        // The listing exchange is cleared too, so a following contract reply with a single listing
        // group can fill it again.
        m_listingExchange = null;
    }

    /**
     * A new dividend protection leaves the trading class and multiplier open again.
     */
    public void resetDvdProtectDependents() {
        m_tradingClass = null;
        m_multiplier = null;
        // As with the trading class, the listing exchange is cleared as well.
        m_listingExchange = null;
    }

    /**
     * A new multiplier leaves the trading class and dividend protection open again.
     */
    public void resetMultiplierDependents() {
        m_tradingClass = null;
        m_dvdProtect = null;
        // As with the trading class, the listing exchange is cleared as well.
        m_listingExchange = null;
    }

    public void commitExchange(String exchange) {
        // Unlike setRight, the commit setters store the value alone and drop nothing that depends
        // on it.
        m_exchange = exchange;
    }

    public void commitExpiry(String expiry) {
        m_expiry = expiry;
    }

    public void commitRight(String right) {
        m_right = right;
    }

    public void commitStrike(String strike) {
        m_strike = strike;
    }

    // --- strikes ------------------------------------------------------------------------------

    /**
     * Strikes can only be asked for an option once its expiry and right are chosen.
     */
    public boolean strikesDisabled() {
        // For example, an option with an expiry but no right gives true, and so does any section
        // that is not option-like.
        return !isOption() || AppLog.isEmpty(m_expiry) || AppLog.isEmpty(m_right);
    }

    public boolean strikesRequested() {
        return m_strikesRequested;
    }

    public List<String> strikes() {
        return m_strikes;
    }

    public void requestStrikes(String exchange, String expiry) {
        // Set before sending; strikesRequested reports it while the request is open.
        m_strikesRequested = true;
        // Without a section the request carries a null item string.
        SecDefRequest request = SecDefRequest.create(m_section != null ? m_section.getItemString() : null, secType(), exchange);
        addIfSet(request, MessageFields.SYMBOL, m_symbolText);
        addIfSet(request, MessageFields.EXPIRY, expiry);
        addIfSet(request, MessageFields.RIGHT, m_right);
        request.addField(MessageFields.STRIKE.create("*"));
        Control.getInstance().lookupContract(request, new MessageListener() {
            @Override
            public void onMessage(MessageProxy message) {
                GroupedFieldMap map = message.getFieldMap();
                String error = MessageFields.ERROR_TEXT.get(map);
                if (AppLog.isNotEmpty(error)) {
                    m_strikesRequested = false;
                    m_listener.onMessage(error);
                    return;
                }
                String strikes = MessageFields.STRIKE.get(map);
                // The strikes come as one text split at the record separator, so three strikes
                // joined by it give a list of three; no text gives an empty list, which leaves
                // m_strike unset.
                m_strikes = AppLog.isNotEmpty(strikes) ? StringUtils.splitToList(strikes, BaseMessage.RECORD_SEPARATOR) : new ArrayList<String>();
                // The first strike is taken until the user picks another.
                if (m_strike == null && !m_strikes.isEmpty()) {
                    m_strike = m_strikes.get(0);
                }
                m_listener.onRefresh();
            }
        });
    }

    // --- contracts ----------------------------------------------------------------------------

    public boolean showsListings() {
        // No spec, or a spec that needs trading permission, means no listings.
        return m_contractSpec != null && !m_contractSpec.needsTradingPermission();
    }

    /**
     * While the spec is being requested the listings of the old one are not shown.
     */
    public boolean listingsBlocked() {
        return m_specRequested;
    }

    /**
     * After a failed request the listings stay hidden until the choices change.
     */
    public boolean listingsSuspended() {
        return m_contractsFailed;
    }

    public ObjectList contracts() {
        return m_contracts;
    }

    public boolean contractsRequested() {
        return m_contractsRequested;
    }

    /**
     * The contracts grouped by their listing group.
     */
    public Hashtable<String, ObjectList> optionsContracts() {
        return m_optionsContracts;
    }

    public void setContractItem(ContractItem item) {
        m_selectedContract = item.getContract();
    }

    public void setSelectedContract(ContractDescription contract) {
        m_selectedContract = contract;
    }

    /**
     * Requests the contracts for every choice made so far.
     */
    public void requestContracts() {
        // exchange() sends the spec's default exchange when the user has picked none.
        ContractRequestBuilder builder = new ContractRequestBuilder().secType(secType().getCode());
        builder.symbol(m_symbolText)
                .exchange(exchange())
                .expiry(m_expiry)
                .right(m_right)
                .strike(m_strike)
                .dvdProtect(m_dvdProtect != null ? Boolean.valueOf(m_dvdProtect) : null)
                .tradingClass(m_tradingClass)
                .multiplier(m_multiplier)
                .issuer(m_issuer != null ? m_issuer.getValue() : null);
        // Without non-tradable support or applied filters, bondFilter is not called on the
        // builder.
        if (m_supportsNonTradable || m_applyFilters) {
            builder.bondFilter(m_bondFilterJson != null ? m_bondFilterJson.toString() : null);
        }
        sendContractRequest(builder);
    }

    /**
     * Answers from the cache when the same request was answered before, else asks the server.
     */
    public void sendContractRequest(final ContractRequestBuilder builder) {
        // Builders made elsewhere may lack a symbol; the searched text fills it in.
        if (builder.getSymbol() == null) {
            builder.symbol(m_symbolText);
        }
        CacheEntry entry = getEntry(builder);
        // An entry is reused only when its stored request text equals this builder's, as
        // requestText joins the fields.
        if (entry != null && AppLog.areEqual(entry.getValue("request"), requestText(builder))) {
            // A cached answer refreshes at once and leaves the requested and failed flags as they
            // were.
            applyContracts(entry.getPrimary(), entry.getSubsets("listings"));
            m_listener.onRefresh();
            return;
        }
        // Set only when the server is asked; clearing the failed flag makes listingsSuspended
        // false while the reply is awaited.
        m_contractsRequested = true;
        m_contractsFailed = false;
        SecDefRequest request = SecDefRequest.create(m_section != null ? m_section.getItemString() : null,
                SecType.forCode(builder.getSecTypeCode()), builder.getExchange());
        addIfSet(request, MessageFields.SYMBOL, builder.getSymbol());
        addIfSet(request, MessageFields.EXPIRY, builder.getExpiry());
        addIfSet(request, MessageFields.RIGHT, builder.getRight());
        addIfSet(request, MessageFields.STRIKE, builder.getStrike());
        addIfSet(request, MessageFields.TRADING_CLASS, builder.getTradingClass());
        addIfSet(request, MessageFields.MULTIPLIER, builder.getMultiplier());
        addIfSet(request, MessageFields.ISSUER, builder.getIssuer());
        // The listing exchange comes from the selector, not the builder, and is not part of
        // requestText.
        addIfSet(request, MessageFields.LISTING_EXCHANGE, m_listingExchange);
        // Dividend protection is sent as true or false text, and only when set.
        if (builder.getDvdProtect() != null) {
            request.addField(MessageFields.DIVIDEND.create(builder.getDvdProtect().toString()));
        }
        addIfSet(request, MessageFields.JSON_DATA, builder.getBondFilter());
        Control.getInstance().lookupContract(request, new MessageListener() {
            @Override
            public void onMessage(MessageProxy message) {
                // Cleared on any reply, error or not.
                m_contractsRequested = false;
                GroupedFieldMap map = message.getFieldMap();
                String error = MessageFields.ERROR_TEXT.get(map);
                if (AppLog.isNotEmpty(error)) {
                    // Stays true until the next request or reset, keeping listingsSuspended on.
                    m_contractsFailed = true;
                    m_listener.onMessage(quotesMessage(error));
                    // The refresh follows the message so the screen can read the failed state.
                    m_listener.onRefresh();
                    return;
                }
                TypeGroup group = new TypeGroup(message);
                // Only a good reply replaces the offered values; after an error the previous ones
                // stay.
                m_tradingClassValues = group.getFilters();
                m_dvdProtectValues = group.getSecondFilters();
                m_multiplierValues = group.getThirdFilters();
                m_formattedMultiplier = MessageFields.MULTIPLIER.get(map);
                ObjectList contracts = group.getItems();
                Hashtable<String, ObjectList> listings = groupByKey(contracts);
                // The request text is kept in the entry so the cache check at the top of this
                // method can compare it.
                CacheEntry entry = new CacheEntry(contracts, null);
                entry.putValue("request", requestText(builder));
                entry.putSubset("listings", listings);
                // trimCache runs before the new entry is put in.
                trimCache();
                putEntry(builder, entry);
                applyContracts(contracts, listings);
                m_listener.onRefresh();
            }
        });
    }

    /**
     * Used for both cached and fresh answers, so both set the same fields.
     */
    private void applyContracts(ObjectList contracts, Hashtable<String, ObjectList> listings) {
        m_contracts = contracts;
        m_optionsContracts = listings;
        // A single listing group is taken straight away.
        if (m_listingExchange == null && listings != null && listings.size() == 1) {
            m_listingExchange = listings.keys().nextElement();
        }
    }

    /**
     * The request fields in one text, so a cached answer is only reused for the same request.
     */
    private static String requestText(ContractRequestBuilder builder) {
        // The symbol and the listing exchange are not in this text, so the check does not tell
        // apart requests that differ only in those.
        return joinKey(builder.getExchange(), builder.getExpiry(), builder.getRight(), builder.getStrike(),
                builder.getTradingClass(), builder.getMultiplier(),
                builder.getDvdProtect() != null ? builder.getDvdProtect().toString() : null,
                builder.getIssuer(), builder.getBondFilter());
    }

    /**
     * Hands the chosen contract on: a quick add offers it for a watchlist, otherwise it goes back
     * to the listener as the selection.
     */
    public void completeSelection(boolean quickAdd) {
        // With no contract chosen, symbol, sec type and listing exchange come from the form, while
        // currency and conid stay null.
        ContractDescription contract = m_selectedContract;
        String symbol = contract != null ? contract.getSymbol() : m_symbolText;
        String secType = contract != null && contract.getSecType() != null ? contract.getSecType().getCode() : secType().getCode();
        String listingExchange = contract != null ? contract.getListingExchange() : m_listingExchange;
        String currency = contract != null ? contract.getCurrency() : null;
        // The conid is formatted with the current exchange as suffix.
        String conidEx = contract != null ? StringUtils.formatWithSuffix(contract.getConid(), exchange()) : null;
        // Right, strike, expiry and multiplier are always taken from the form, even when a
        // contract was chosen.
        ContractSelectedParcelable selected = new ContractSelectedParcelable(symbol, exchange(), secType, currency, listingExchange,
                m_right, m_strike, m_expiry, null, null, m_multiplier, conidEx, null);
        if (quickAdd) {
            // A quick add sends a one-element quote list and does not call addChild.
            m_listener.onQuotesLoaded(Collections.singletonList(selected.getQuote()));
        } else {
            m_listener.addChild(selected);
        }
    }

    // --- bonds --------------------------------------------------------------------------------

    /**
     * The issuers that the picked section lists, none chosen by default.
     */
    public ValuesWithDefault<FilterValue<String>> issuers() {
        // Without a section the list is empty; the current issuer is passed as the default, so
        // null means none chosen.
        List<FilterValue<String>> issuers = m_section != null ? m_section.getIssuers() : new ArrayList<FilterValue<String>>();
        return new ValuesWithDefault<FilterValue<String>>(issuers, m_issuer);
    }

    public FilterValue<String> issuer() {
        return m_issuer;
    }

    public void setIssuer(FilterValue<String> issuer) {
        m_issuer = issuer;
    }

    public boolean hasBondFilters() {
        return m_bondFilters != null;
    }

    public List<BondFilter> bondFilters() {
        // Before the reply callers get an empty list; hasBondFilters tells that case apart from an
        // empty reply.
        return m_bondFilters != null ? m_bondFilters : new ArrayList<BondFilter>();
    }

    public boolean supportsNonTradable() {
        return m_supportsNonTradable;
    }

    public Boolean includeNonTradable() {
        // The field is boxed, so the result is never null.
        return m_includeNonTradable;
    }

    public void setIncludeNonTradable(boolean includeNonTradable) {
        m_includeNonTradable = includeNonTradable;
    }

    public boolean applyFilters() {
        return m_applyFilters;
    }

    public void setApplyFilters(boolean applyFilters) {
        m_applyFilters = applyFilters;
    }

    public JSONObject bondFilterJson() {
        return m_bondFilterJson;
    }

    public void setBondFilterJson(JSONObject bondFilterJson) {
        m_bondFilterJson = bondFilterJson;
    }

    /**
     * Requests the bond filters for the chosen issuer, or for all the section's issuers.
     */
    public void requestBondFilters() {
        // The chosen issuer's value, or else the section's issuer list; with neither, null goes to
        // BondRequest.create.
        String issuers = m_issuer != null ? m_issuer.getValue() : (m_section != null ? MessageFields.ISSUER_LIST.get(m_section) : null);
        BondRequest request = BondRequest.create(issuers);
        Control.getInstance().lookupContract(request, new BondFilteringCommand(new BondFilteringCommand.Callback() {
            @Override
            public void onFilters(List<BondFilter> filters, boolean hasNonTradable) {
                m_bondFilters = filters;
                m_supportsNonTradable = hasNonTradable;
                m_listener.onRefresh();
            }

            @Override
            public void onError(String errorMessage) {
                // An empty list rather than null, so hasBondFilters turns true and bondFilters
                // shows no filters after an error.
                m_bondFilters = new ArrayList<BondFilter>();
                m_listener.onMessage(errorMessage);
                m_listener.onRefresh();
            }
        }));
    }

    // --- nested -------------------------------------------------------------------------------

    /**
     * The section picked from the search result.
     */
    public static class Selected {
        private final app.prompt.ContractItem m_section;

        Selected(app.prompt.ContractItem section) {
            m_section = section;
        }

        public boolean isFuture() {
            // The route is read from the section at each call.
            return SecType.forCode(m_section.getRoute()).isInFutureGroup();
        }

        /**
         * A section that lists legs is a spread.
         */
        public boolean isSpread() {
            return AppLog.isNotEmpty(m_section.getLegString());
        }
    }

    /**
     * The entries (conids) of the picked section.
     */
    public static class Selection {
        private final SelectionData m_data = new SelectionData();

        public SelectionData getData() {
            return m_data;
        }
    }

    public static class SelectionData {
        private final List<String> m_items = new ArrayList<String>();

        public List<String> getItems() {
            return m_items;
        }
    }

    /**
     * Enabled when the picked section leads straight to a derivative screen (an option chain or a
     * spread) instead of the selection form.
     */
    public class Filter {
        /**
         * Not static: it reads the selector's m_selected and m_section, which selectContract sets
         * together and prepareSelection clears together, so m_section is set whenever m_selected
         * is.
         */
        public boolean isEnabled() {
            // An option-like route or a section with legs enables it.
            return m_selected != null && (SecType.forCode(m_section.getRoute()).isOptionLike() || m_selected.isSpread());
        }
    }

    /**
     * The header texts of the selection form, from the search result the section came from.
     */
    public static class ContractHeader {
        private final MultiContractResponse m_response;
        private final app.prompt.ContractItem m_section;

        ContractHeader(MultiContractResponse response, app.prompt.ContractItem section) {
            m_response = response;
            m_section = section;
        }

        /**
         * Each value is null when the header was made before any search result was picked.
         */
        public String companyName() {
            return m_response != null ? MessageFields.COMPANY_NAME.get(m_response) : null;
        }

        public String exchange() {
            // Same fallback to the listing exchange as the selector uses.
            return m_response != null ? exchangeOf(m_response) : null;
        }

        public String derivativeSecType() {
            return m_section != null ? m_section.getTypeName() : null;
        }

        public String companyHeader() {
            return m_response != null ? m_response.getDescription() : null;
        }
    }
}
