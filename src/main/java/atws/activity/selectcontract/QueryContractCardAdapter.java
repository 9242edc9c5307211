/*
 * Shows contract search results as cards, one per contract group, each listing its sections as
 * tappable rows. setItems first drops sections that match the sec-type and exchange filters, along
 * with any group left empty. It then shows only groups whose allComplete is false, unless
 * showAllResults is on or no group would remain; in those cases it shows every group and fires the
 * NoResultsCallback. Around the cards the adapter may add local-search rows, a row that reveals
 * all results or, once all are shown, a trading-permission link, and getItemViewType and
 * bindItemViewHolder map positions to these rows with matching arithmetic. Taps on a section, its
 * plus button or a card header go through openContract to the activity's ContractSelector, and
 * with auto-open configured a lone group holding a single section is opened straight away.
 */
package atws.activity.selectcontract;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.control.Control;
import app.core.AppLog;
import app.core.IntListUtils;
import app.core.Predicate;
import app.news.NewsUtils;
import app.prompt.ContractItem;
import app.prompt.ContractSpec;
import app.prompt.MultiContractResponse;
import app.prompt.SecType;
import app.prompt.SourceType;

import atws.app.R;
import atws.shared.activity.contracts.ContractSelector;
import atws.shared.localization.AppResources;
import atws.shared.sso.AssoAuthenticator;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QueryContractCardAdapter extends BaseQueryContractAdapter<app.prompt.MultiContractResponse>
{
    /**
     * The groups actually shown. This is either a subset of the base list or, once all results are
     * shown, that same list; null means no rows.
     */
    private List<MultiContractResponse> contracts;
    private final String secondaryText;
    private final int restrictedBackgroundColor;
    private final int transparentBlackColor;
    /**
     * Set by the constructor and switched to true in showAllResults; nothing here sets it back to
     * false.
     */
    private boolean showAllResults;
    private String[] filterSecTypes;
    private String[] filterExchanges;
    /**
     * Format string for the local-search rows; null turns those rows off.
     */
    private final String localSearchText;
    /**
     * When true, one local-search row is added per shown group instead of a single row.
     */
    private final boolean hasLocalSearchExpanded;
    private final boolean allowAdd;
    private final NoResultsCallback listener;
    /**
     * Recomputed on each setItems: true if any group reports anyComplete, which adds one row above
     * the footer.
     */
    private boolean hasPermissionRow;

    public QueryContractCardAdapter(
            QueryContractActivity activity,
            String[] filterSecTypes,
            String[] filterExchanges,
            String localSearchText,
            boolean hasLocalSearchExpanded,
            String secondaryText,
            boolean allowAdd,
            boolean showAllResults,
            NoResultsCallback listener)
    {
        super(activity);
        this.filterSecTypes = filterSecTypes;
        this.filterExchanges = filterExchanges;
        this.localSearchText = localSearchText;
        this.hasLocalSearchExpanded = hasLocalSearchExpanded;
        this.secondaryText = secondaryText;
        this.allowAdd = allowAdd;
        this.restrictedBackgroundColor = UiUtils.resolveThemeColor(activity, R.attr.restricted_sec_type_bg);
        this.transparentBlackColor = AppResources.getColor(R.color.transparent_black);
        this.showAllResults = showAllResults;
        this.listener = listener;
    }

    @Override
    public void setItems(List<MultiContractResponse> items) {

        // Filtering runs only when sec-type filters exist, and the exchange filter is checked
        // inside that branch, so exchange filters alone remove nothing. Both loops walk backwards,
        // so removing an entry does not shift the indices still to be visited.
        if (items != null && filterSecTypes != null) {
            for (int index = items.size() - 1; index >= 0; index--) {
                MultiContractResponse item = items.get(index);
                List<ContractItem> contractItems = item.getItems();
                for (int subIndex = contractItems.size() - 1; subIndex >= 0; subIndex--) {
                    ContractItem contractItem = contractItems.get(subIndex);

                    // A section is dropped when its route equals any filtered sec-type code.
                    boolean delete = Arrays.stream(filterSecTypes)
                            .anyMatch((secType) -> secType.equals(contractItem.getRoute()));

                    // Sections whose source is filtered out are dropped as well.
                    if (filterExchanges != null) {
                        for (String exchange : filterExchanges) {
                            // A DEFAULT entry in the exchange filter also drops every section
                            // whose prefix is not the SECONDARY source key.
                            if (exchange.equals(contractItem.getSymbolPrefix()) || (exchange.equals(SourceType.DEFAULT.toString()) && !SourceType.SECONDARY.toString().equals(contractItem.getSymbolPrefix()))) {
                                delete = true;
                                break;
                            }
                        }
                    }

                    if (delete) {
                        contractItems.remove(subIndex);
                    }
                }
                // Groups with no sections left are removed from the passed list itself.
                if (contractItems.isEmpty()) {
                    items.remove(index);
                }
            }
        }
        // Reset before rebuilding, so a null or empty list leaves contracts null and getItemCount
        // returns 0.
        contracts = null;
        hasPermissionRow = false;
        if (!AppLog.isNullOrEmpty(items)) {
            contracts = new ArrayList<>();
            for (MultiContractResponse item : items) {
                if (showAllResults) {
                    contracts.add(item);
                } else if (!item.allComplete()) {
                    contracts.add(item);
                }
                if (item.anyComplete()) {
                    hasPermissionRow = true;
                }
            }

            // If every group was hidden, fall back to showing all of them. This also sets
            // showAllResults, which stops the auto-open below.
            if (contracts.isEmpty()) {
                showAllResults(items);
            }
        }
        // The base list keeps every group that survived filtering, so the show-more row can later
        // reveal the hidden ones.
        super.setItems(items);

        // Auto-open needs exactly one shown group with exactly one section, for example a group
        // holding only a stock section. It passes false for add, so the section is always selected
        // rather than added.
        if (!showAllResults && Control.instance().config().autoOpenSingleResult() && !AppLog.isNullOrEmpty(contracts) && contracts.size() == 1) {
            List<ContractItem> contractItems = contracts.get(0).getItems();
            if (contractItems.size() == 1) {
                getActivity().subscription().setFinishOnResult(true);
                openContract(contracts.get(0), contractItems.get(0), false);
            }
        }
    }
    /**
     * Replaces the shown groups with the whole base list and reports through the callback. It is
     * called from setItems when no group qualified and from the show-more row.
     */
    private void showAllResults(List<MultiContractResponse> items) {
        contracts = items;
        showAllResults = true;
        listener.onNoResults();
    }

    @Override
    public int getItemCount() {

        if (contracts == null) {
            return 0;
        }
        // Rows are spacer, groups and footer, plus local-search rows and an optional permission or
        // show-more row. For example, 3 groups with expanded local search and hasPermissionRow
        // give 3+2+3+1 = 9; unexpanded, the same data gives 3+2+1+1 = 7.
        int count = contracts.size() + 2;
        if (localSearchText != null) {
            if (hasLocalSearchExpanded) {
                count += contracts.size();
            } else {
                count += 1;
            }
        }
        if (hasPermissionRow) {
            count += 1;
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return SPACER_TYPE;
        }
        if (position == getItemCount() - 1) {
            return FOOTER_TYPE;
        }
        // The second-to-last row is the show-more row until all results are shown, and the
        // permission-request row after that.
        if ((position == getItemCount() - 2) && hasPermissionRow) {
            return showAllResults ? PERMISSION_REQUEST_TYPE : SHOW_ALL_RESULT_TYPE;
        }
        // When expanded, positions 1 to contracts.size() are local-search rows and the cards
        // follow. Cards use view type 0.
        if (localSearchText != null && hasLocalSearchExpanded) {
            if (position < contracts.size() + 1) {
                return LOCAL_SEARCH_TYPE;
            }
            return 0;
        } else if (localSearchText != null && position == 1) {
            return LOCAL_SEARCH_TYPE;
        }
        return 0;
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Positions here are already shifted down by one by the base adapter. The show-more row
        // binds nothing, because its click handler is set in the holder's constructor.
        if (holder.getItemViewType() == SHOW_ALL_RESULT_TYPE) {
            return;
        }
        if (holder.getItemViewType() == PERMISSION_REQUEST_TYPE) {
            // The permission link always uses the routing info of the first shown group.
            MultiContractResponse contract = contracts.get(0);
            ((TradingPermissionViewHolder)holder).bindContract(contract);
            return;
        }
        if (localSearchText != null && hasLocalSearchExpanded) {
            // In the expanded layout, indices below contracts.size() are per-group local-search
            // rows searched by conid, and the rest are cards offset by contracts.size(). With 3
            // groups, index 1 is the local row for group 1 and index 4 is the card for group 1.
            if (position < contracts.size()) {
                MultiContractResponse contract = contracts.get(position);
                ((LocalSearchViewHolder)holder).bindLocalSearchByConid(
                        localSearchText,
                        contract.getSymbol() + " " + contract.getLabel5(),
                        new ContractSpec(contract.getConid(), contract.getLabel5()).toString());
            } else {
                TypeGroupViewHolder typeGroupHolder = (TypeGroupViewHolder)holder;
                typeGroupHolder.bind(contracts.get(position - contracts.size()), getInflater());
            }
        } else if (position == 0 && localSearchText != null) {
            ((LocalSearchViewHolder)holder).bindLocalSearch(localSearchText, secondaryText);
        } else {
            // In the unexpanded layout, index 0 is the single local-search row keyed by
            // secondaryText, so the cards start at index 1 and are shifted back by one.
            int adjustedPos = position;
            if (localSearchText != null) {
                adjustedPos--;
            }
            TypeGroupViewHolder checkedHolder = (TypeGroupViewHolder)holder;
            checkedHolder.bind(contracts.get(adjustedPos), getInflater());
        }
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case LOCAL_SEARCH_TYPE:
                return new LocalSearchViewHolder(getInflater().inflate(R.layout.query_contract_local_search_card, parent, false));
            case SHOW_ALL_RESULT_TYPE:
                return new ShowMoreViewHolder(getInflater().inflate(R.layout.query_contract_revel_all_search_result_row, parent, false));
            case PERMISSION_REQUEST_TYPE:
                return new TradingPermissionViewHolder(getInflater().inflate(R.layout.query_contract_trading_permissons_row, parent, false));
            default:
                // Every other type, including 0, is a group card.
                return new TypeGroupViewHolder(getInflater().inflate(R.layout.query_contract_card, parent, false), allowAdd);
        }
    }

    /**
     * Places a copy of the section directly after it. The copy takes the original's complete state
     * and fields, then gets a label and an alt value that the card uses for its
     * content-description key.
     */
    private static void insertSectionCopy(List<ContractItem> contractItems, int index, String label, String altValue) {
        ContractItem item = contractItems.get(index);
        ContractItem copy = new ContractItem();
        copy.setComplete(item.isComplete());
        copy.copyFieldsFrom(item);
        copy.setFlaggedAndLabel(true, label);
        copy.setAltValue(altValue);
        contractItems.add(index + 1, copy);
    }

    /**
     * Sets up the activity's selector in this order: return-on-exit, then prepareSelection, then
     * selectContract. add is true only when the call comes from a plus button.
     */
    private void openContract(MultiContractResponse multiContractResponse, ContractItem section, boolean add) {
        ContractSelector contractSelector = getActivity().subscription().getSelectModel();
        contractSelector.setReturnOnExit(getActivity().getReturnOnExit());
        contractSelector.prepareSelection();
        contractSelector.selectContract(multiContractResponse, section, add);
    }

    /**
     * Card for one group: a header with company, symbol and exchange, above a vertical list of
     * section rows that is reused across binds.
     */
    private class TypeGroupViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView symbolView;
        private final TextView companyView;
        private final LinearLayout derivativesList;
        private final TextView exchangeView;
        private final View topMargin;
        private final View bottomMargin;
        private final int enabledBackgroundRes = R.drawable.enabled_sec_type_row_background;
        private final int restrictedBackgroundRes = R.drawable.restricted_sec_type_row_background;
        private final boolean allowAdd;
        private final View companyHeader;

        public TypeGroupViewHolder(View itemView, boolean add)
        {
            super(itemView);
            companyHeader = itemView.findViewById(R.id.company_header);
            symbolView = (TextView)itemView.findViewById(R.id.symbol);
            companyView = (TextView)itemView.findViewById(R.id.company);
            UiUtils.setContentDescriptionRes(companyView, R.string.COMPANY, "COMPANY");
            exchangeView = (TextView)itemView.findViewById(R.id.exchange);
            derivativesList = (LinearLayout)itemView.findViewById(R.id.derivativesList);
            UiUtils.setContentDescriptionRes(derivativesList, R.string.DERIVATIVES_LIST, "DERIVATIVES_LIST");
            allowAdd = add;
            topMargin = itemView.findViewById(R.id.derivative_list_top_margin);
            bottomMargin = itemView.findViewById(R.id.derivative_list_bottom_margin);
        }

        /**
         * BAG sections are titled by their source's display name, or by label4 when flagged; other
         * routes use the sec type's short label.
         */
        private String getSectionTitle(ContractItem section) {
            String title;
            SecType secType = SecType.forCode(section.getRoute());
            if (secType.isBag()) {
                SourceType company = SourceType.fromKey(section.getSymbolPrefix());
                String companyTitle = company.getDisplayName();
                title = section.isFlagged() ? section.getLabel4() : companyTitle;
            } else {
                title = secType.getShortLabel();
            }
            return title;
        }

        private int getSectionIconRes(ContractItem section) {
            SecType secType = SecType.forCode(section.getRoute());
            SourceType company = SourceType.fromKey(section.getSymbolPrefix());
            return UiUtils.getInstrumentIconRes(secType, company);
        }

        public void bind(MultiContractResponse item, LayoutInflater inflater)
        {
            String companyName = item.getCompanyName();
            if (companyName == null) {
                String companyCanonical = item.getCanonicalName();
                if (companyCanonical != null) {
                    companyName = companyCanonical;
                }
            }
            companyView.setText(companyName);
            String symbol = item.getSymbol();
            symbolView.setText(symbol);
            UiUtils.setContentDescriptionPair(symbolView, symbol, "SYMBOL");
            String exchange = item.getLabel5();
            exchangeView.setText(exchange);
            UiUtils.setContentDescriptionPair(exchangeView, exchange, "EXCHANGE");
            // Symbol and exchange are hidden together only when both are empty; if either is
            // present, both are shown.
            if ((symbol == null || symbol.length() == 0) && (exchange == null || exchange.length() == 0)) {
                exchangeView.setVisibility(View.GONE);
                symbolView.setVisibility(View.GONE);
            } else {
                exchangeView.setVisibility(View.VISIBLE);
                symbolView.setVisibility(View.VISIBLE);
            }
            // The header background follows allComplete of the whole group, while each row below
            // follows its own section's isComplete.
            if (!item.allComplete()) {
                companyHeader.setBackgroundResource(enabledBackgroundRes);
            } else {
                companyHeader.setBackgroundResource(restrictedBackgroundRes);
            }

            // Sections come from getItemsFiltered with the current showAllResults flag, and
            // spread-template rows are added based on the full item list.
            List<ContractItem> contractItemsModify = addSpreadTemplateSections(item.getItemsFiltered(showAllResults), item.getItems());
            if (contractItemsModify.size() < 1) {
                AppLog.debug("No section in TypeGroupSubsection. It is really weird.");
                derivativesList.removeAllViews();
            } else {
                // Reuse existing rows, dropping or inflating only the difference.
                int numItemsToAdd = contractItemsModify.size() - derivativesList.getChildCount();
                if (numItemsToAdd < 0) {
                    derivativesList.removeViews(derivativesList.getChildCount() + numItemsToAdd, numItemsToAdd * -1);
                }
                for (; numItemsToAdd > 0; --numItemsToAdd) {
                    LinearLayout itemView = (LinearLayout)inflater.inflate(R.layout.query_contract_card_item, null);
                    derivativesList.addView(itemView);
                }
                for (int i = 0; i < contractItemsModify.size(); ++i) {

                    ContractItem contractSection = contractItemsModify.get(i);
                    LinearLayout contractItemView = (LinearLayout)derivativesList.getChildAt(i);
                    boolean sectionComplete = contractSection.isComplete();
                    contractItemView.setBackgroundResource(sectionComplete ? restrictedBackgroundRes : enabledBackgroundRes);
                    // The strips above the first row and below the last take their color from the
                    // state of the section next to them.
                    if (i == 0) {
                        topMargin.setBackgroundColor(sectionComplete ? restrictedBackgroundColor : transparentBlackColor);
                    }
                    if (i == contractItemsModify.size() - 1) {
                        bottomMargin.setBackgroundColor(sectionComplete ? restrictedBackgroundColor : transparentBlackColor);
                    }
                    TextView textView = (TextView)contractItemView.findViewById(R.id.item_txt);
                    String label = getSectionTitle(contractSection);
                    String cdKey = contractSection.getRoute();

                    // A BAG row gets its content-description key from its title when the title
                    // matches a known combo label. Otherwise it uses the alt value, such as the
                    // one set on inserted copies, and failing that the route.
                    if (AppLog.areEqual(cdKey, SecType.BAG.toString())) {
                        if (AppLog.areEqual(AppResources.getString(R.string.FUTURES_SPREAD), label)) {
                            cdKey = "FUT_SPREAD";
                        } else if (AppLog.areEqual(AppResources.getString(R.string.SPREAD_TEMPLATE), label)) {
                            cdKey = "SPREAD_TEMPLATE";
                        } else if (AppLog.areEqual(AppResources.getString(R.string.FUTURES_OPTION_CHAIN), label)) {
                            cdKey = "FUTURES_OPTION_CHAIN";
                        } else if (AppLog.areEqual(AppResources.getString(R.string.OPTION_CHAIN_COMBO_BUILDER), label)) {
                            cdKey = "OPTION_CHAIN_COMBO_BUILDER";
                        } else if (AppLog.hasText(contractSection.getAltValue())) {
                            cdKey = contractSection.getAltValue();
                        }
                    }
                    textView.setText(label);
                    UiUtils.setContentDescriptionPair(textView, label, cdKey);
                    ImageView icon = (ImageView)contractItemView.findViewById(R.id.item_img);
                    icon.setImageResource(getSectionIconRes(contractSection));
                    // Each bind attaches new listeners carrying the current group and section,
                    // replacing those left by an earlier bind of this recycled row.
                    contractItemView.setOnClickListener(new ContractClickListener(item, contractSection, false));
                    View plus = contractItemView.findViewById(R.id.plus);
                    // The plus button appears only when adding is allowed and the section's route
                    // is in supportedSecTypes.
                    if (allowAdd && supportedSecTypes.contains(contractSection.getRoute())) {
                        plus.setVisibility(View.VISIBLE);
                        plus.setOnClickListener(new ContractClickListener(item, contractSection, true));
                    } else {
                        plus.setVisibility(View.GONE);
                    }
                }
                // A header click opens the first listed section. Inserted copies always follow
                // their source section, so this is never a copy.
                companyHeader.setOnClickListener(new ContractClickListener(item, contractItemsModify.get(0), false));
            }
        }

        // Adds a spread template entry after the matching combo section of each source.
        private List<ContractItem> addSpreadTemplateSections(List<ContractItem> contractItems, List<ContractItem> allContracts) {
            // Without the config switch the filtered list is returned as is; otherwise a copy of
            // it is edited, so the list that was passed in stays unchanged.
            List<ContractItem> contractItemsModify = contractItems;
            if (Control.instance().config().spreadTemplatesEnabled()) {
                contractItemsModify = new ArrayList<>(contractItems);
                ContractFilter hasDefault = new ContractFilter(SourceType.DEFAULT);
                ContractFilter hasTertiary = new ContractFilter(SourceType.TERTIARY);
                // Whether DEFAULT and TERTIARY combo sections exist is checked on the full list,
                // but a copy is inserted only where that section survives in the filtered list.
                int defaultIndex = IntListUtils.indexOf(allContracts, hasDefault);
                int invalidIdx = -1;
                boolean hasDefaultBool = defaultIndex != invalidIdx;
                boolean hasTertiaryBool = IntListUtils.indexOf(allContracts, hasTertiary) != invalidIdx;
                String spreadTemplateLabel = AppResources.getString(R.string.SPREAD_TEMPLATE);
                if (hasDefaultBool) {
                    String sectionTitle = spreadTemplateLabel;
                    // When both sources exist the titles are qualified: the DEFAULT copy gets the
                    // spread-template label, " - " and the options text, and the TERTIARY copy
                    // gets the futures-options text instead.
                    if (hasTertiaryBool) {
                        String options = AppResources.getString(R.string.OPTIONS);
                        String optionsSpreadTemplateLabel = String.format("%s - %s", spreadTemplateLabel, options);
                        sectionTitle = optionsSpreadTemplateLabel;
                    }
                    defaultIndex = IntListUtils.indexOf(contractItemsModify, hasDefault);
                    if (defaultIndex >= 0) {
                        insertSectionCopy(contractItemsModify, defaultIndex, sectionTitle, "SPREAD_TEMPLATE_OPT");
                    }
                }

                if (hasTertiaryBool) {
                    String sectionTitle = spreadTemplateLabel;
                    if (hasDefaultBool) {
                        String options = AppResources.getString(R.string.FUTURES_OPTIONS);
                        String optionsSpreadTemplateLabel = String.format("%s - %s", spreadTemplateLabel, options);
                        sectionTitle = optionsSpreadTemplateLabel;
                    }
                    int tertiaryIndex = IntListUtils.indexOf(contractItemsModify, hasTertiary);
                    if (tertiaryIndex >= 0) {
                        insertSectionCopy(contractItemsModify, tertiaryIndex, sectionTitle, "SPREAD_TEMPLATE_FOP");
                    }
                }
            }
            return contractItemsModify;
        }
    }

    /**
     * Called when setItems finds no group to show by the default rule, and when the show-more row
     * is used.
     */
    public interface NoResultsCallback {
        void onNoResults();
    }

    private class LocalSearchViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView textView;
        private String localSearchKey;
        private String localSearchConid;

        public LocalSearchViewHolder(View itemView)
        {
            super(itemView);
            textView = (TextView)itemView.findViewById(R.id.text);
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View v)
                {
                    onRowClick();
                }
            });
        }

        /**
         * localSearchText is used as a format string with the upper-cased key, so the key must not
         * be null. The conid is cleared so that a recycled holder falls back to a key search.
         */
        public void bindLocalSearch(String localSearchText, String localSearchKey)
        {
            textView.setText(String.format(localSearchText, localSearchKey.toUpperCase()));
            this.localSearchKey = localSearchKey;
            localSearchConid = null;
        }

        public void bindLocalSearchByConid(String localSearchText, String localSearchKey, String conid)
        {
            bindLocalSearch(localSearchText, localSearchKey);
            localSearchConid = conid;
        }

        private void onRowClick()
        {
            if (localSearchConid != null) {
                getActivity().exitActivityForLocalSearchByConidEx(localSearchConid);
            } else {
                getActivity().exitActivityForLocalSearch(localSearchKey);
            }
        }
    }

    /**
     * Matches only ContractItem values that are BAG sections from the given source and are not
     * flagged; anything else tests false.
     */
    private static final class ContractFilter implements Predicate {
        private final SourceType company;

        private ContractFilter(SourceType company) {
            this.company = company;
        }

        @Override
        public boolean test(Object value) {
            if (value instanceof ContractItem) {
                ContractItem section = (ContractItem)value;

                SourceType sectionCompany = SourceType.fromKey(section.getSymbolPrefix());
                SecType secType = SecType.forCode(section.getRoute());
                return AppLog.areEqual(SecType.BAG, secType) && AppLog.areEqual(company, sectionCompany) && !section.isFlagged();
            }
            return false;
        }
    }

    private class ShowMoreViewHolder extends RecyclerView.ViewHolder {
        ShowMoreViewHolder(View view) {
            super(view);
            view.findViewById(R.id.show_more_results).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shows every group from the base list, fires the no-results callback and
                    // redraws all rows. After the redraw, this row becomes the permission row when
                    // one is due.
                    showAllResults(getItems());
                    notifyDataSetChanged();
                }
            });
        }
    }

    private class ContractClickListener implements View.OnClickListener  {
        private final MultiContractResponse contract;
        private final ContractItem section;
        private final boolean allowAdd;

        public ContractClickListener(MultiContractResponse contract, ContractItem section, boolean add) {
            this.contract = contract;
            this.section = section;
            allowAdd = add;
        }

        @Override
        public void onClick(View view) {
            openContract(contract, section, allowAdd);
        }
    }

    private static class TradingPermissionViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView permissionLinkView;

        TradingPermissionViewHolder(View itemView) {
            super(itemView);
            permissionLinkView = (TextView)itemView.findViewById(R.id.permission_request_link);
            // The accent color is converted to hex and substituted into the HTML string resource,
            // so the link text renders in the theme's accent color.
            String requestTradingPermission = AppResources.getString(
                    R.string.REQUEST_TRADING_PERMISSION,
                    new Object[]{NewsUtils.toHexColor(UiUtils.resolveThemeColor(itemView.getContext(), R.attr.colorAccent))});
            permissionLinkView.setText(Html.fromHtml(requestTradingPermission));
        }

        /**
         * Rebinding replaces the click listener, so the link always uses the routing info of the
         * last bound group.
         */
        void bindContract(final MultiContractResponse contract) {
            permissionLinkView.setOnClickListener(new View.OnClickListener()  {
                @Override
                public void onClick(View view)  {
                    AssoAuthenticator.handleLink(view.getContext(), contract.getRoutingInfo());
                }
            });
        }
    }

    /**
     * Sec-type codes whose sections may show the plus button for adding.
     */
    private final static List<String> supportedSecTypes = new ArrayList<>(Arrays.asList(
            SecType.INDEX.getCode(),
            SecType.STOCK.getCode(),
            SecType.CFD.getCode(),
            SecType.COMMODITY.getCode(),
            SecType.OPTION.getCode(),
            SecType.WARRANT.getCode(),
            SecType.BOND.getCode(),
            SecType.FUND.getCode(),
            SecType.FOREX.getCode()));
}
