/*
 * Shows the underlying contract's quote inside contract details. A title row holds the symbol,
 * last price and change percent; once expanded, a bid/ask and high/low block plus position rows
 * appear. As a record source the section asks only for the UNDERLYING field and hands the record's
 * size text to its ResearchController subscription. Quote data arrives through RecordUpdater,
 * which requests the compact or full field set depending on expansion. It stores the latest record
 * and binds it on the UI thread into HeaderHolder or BidAskHolder. The more button opens another
 * contract details screen for the underlying once a record with a sec type has arrived.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import data.quote.Quote;
import app.control.Control;
import app.control.ContractRecord;
import app.core.AppLog;
import app.core.NumberFormats;
import fields.FieldIds;
import fields.FieldSet;
import app.fix.ItemAttributes;
import app.fix.OptionSet;
import app.fix.SnapshotParser;
import app.prompt.ContractInfo;
import app.prompt.SecType;
import atws.activityhelper.ActivityHelper;
import atws.app.ClientManager;
import atws.app.R;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.connection.Providers;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.recordupdate.RecordSource;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

class UnderlyingSection extends atws.activity.contractdetails2.ContractDetailsSection {

	public static CdSectionWrapperId persistentKey = CdSectionWrapperId.UNDERLYING;
	
	/**
	 * Full field set for the expanded state; onSetup copies it and may add P&L and extended-data
	 * fields.
	 */
	private static final FieldSet underlyingFields = new FieldSet(
			              FieldIds.LAST_PRICE,
			              FieldIds.CHANGE_PERCENT,
			              FieldIds.BID_PRICE,
			              FieldIds.BID_SIZE,
			              FieldIds.ASK_PRICE,
			              FieldIds.ASK_SIZE,
			              FieldIds.HIGH,
			              FieldIds.LOW,
			              FieldIds.CLOSE,
			              FieldIds.SYMBOL,
			              FieldIds.SEC_TYPE,
			              FieldIds.RIGHT,
			              FieldIds.EXCHANGE,
			              FieldIds.CONID_EXCHANGE,
			              FieldIds.LISTING_EXCHANGE,
			              FieldIds.MARKET_DATA_AVAILABILITY,
			              FieldIds.POSITION);
	
    /**
     * Collapsed state needs no bid, ask, size, high, low or close fields.
     */
    private static final FieldSet compactFields  = new FieldSet(
                  FieldIds.LAST_PRICE,
                  FieldIds.CHANGE_PERCENT,
                  FieldIds.SYMBOL,
                  FieldIds.SEC_TYPE,
                  FieldIds.RIGHT,
                  FieldIds.EXCHANGE,
                  FieldIds.CONID_EXCHANGE,
                  FieldIds.LISTING_EXCHANGE,
                  FieldIds.MARKET_DATA_AVAILABILITY,
                  FieldIds.POSITION);
	
	/**
	 * Option tags sent only while expanded; onSetup adds one P&L tag to them.
	 */
	private static final String[] tagNames = new String[] { "c", "cl", "fp", "p"};
	/**
	 * The section's own record set, used by getRecordSet.
	 */
	private static final FieldSet tickerFields  = new FieldSet(FieldIds.UNDERLYING);
	
    /**
     * headerHolder, bidAskHolder, openButton, fieldSet and dplTypes are assigned during the super
     * constructor through onSetup and onInflated, so they must not get field initializers: those
     * would run afterwards and overwrite them.
     */
    private HeaderHolder headerHolder;
    private BidAskHolder bidAskHolder;
    
    private View openButton;
    private FieldSet fieldSet;
    private OptionSet dplTypes;
    /**
     * Quote status code computed by the update runnable and passed to whichever holder binds.
     */
    private int color;
    private RecordUpdater recordUpdater = new RecordUpdater();
    
	public UnderlyingSection(ViewGroup layout, ContractDetailsContext detailsContext, ContractInfo dataSource, String description) {
		super(persistentKey.getId(), layout, detailsContext, dataSource, R.layout.contract_details_section_underlying, description);
	}
	
	public RecordUpdater getRecordUpdater() {
	    return recordUpdater;
	}

	@Override
	public FieldSet getRecordSet() {
		return tickerFields;
	}

	/**
	 * The root starts hidden; the update runnable shows it later depending on the sec type. The
	 * P&L field and its matching tag are added only when logged in, and the setting decides
	 * whether open positions are included.
	 */
	@Override
	protected void onSetup(Object setupData) {
		
		View root = getRootView(); 
		root.setVisibility(View.GONE);
		headerHolder = new HeaderHolder(root);
		
		dplTypes = new OptionSet(tagNames);
		
		fieldSet = new FieldSet(underlyingFields);
		if (ClientManager.initAlertService().isLoggedIn()) {
			fieldSet.add(ApplicationSettings.instance.isPnlIncludeOpenPosition() 
					? FieldIds.DAILY_PNL_WITH_OPEN 
					: FieldIds.DAILY_PNL
					);
			dplTypes.add(ApplicationSettings.instance.isPnlIncludeOpenPosition() 
					? "dpl" 
					: "dplt");
		}
		
		if (Control.getInstance().stopAuth().getContractDataHolder()) {
	      fieldSet.add(FieldIds.EXTENDED_DATA);
		}
	}
	
	/**
	 * Runs in the super constructor before onSetup, so the last-price and change views added here
	 * exist when HeaderHolder looks them up.
	 */
	@Override
    protected View inflateTitle(String title) {
        View titleContainer = super.inflateTitle(title);
        
        ViewGroup sectionTitleExtraContainer = (ViewGroup) titleContainer.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater.from(titleContainer.getContext()).inflate(R.layout.contract_details_section_underlying_value, sectionTitleExtraContainer);
        
        return titleContainer;
    }
	
	/**
	 * The button stays disabled until the update runnable sees a record with a sec type code.
	 */
	@Override
	protected void onInflated() {
	    bidAskHolder = new BidAskHolder(getRootView());
	    openButton = getRootView().findViewById(R.id.btn_more);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetailsActivity();
            }});
        openButton.setEnabled(false);
    }
	
	/**
	 * Requires the subscription to be a ResearchController; any other type fails the cast.
	 */
	@Override
	public void updateRecord(ContractRecord record) {
	    ResearchController ss = (ResearchController) getSubscription2();
	    ss.loadRecord(record.getSizeText());
	}

    /**
     * Builds a Quote from the record's contract, overriding exchange and conid from the spec when
     * there is one; does nothing while the controller has no record.
     */
    private void openDetailsActivity() {
        ResearchController rc = (ResearchController) getSubscription2();
        ContractRecord r = rc.getRecord();
        
        if (r != null) {
            Quote cb = new Quote(r.getContract());
            if (r.getSpec() != null) {
                cb.setExchange(r.getSpec().getExchange());
                cb.setConid(r.getSpec().getConid());
            }
            cb.setSecType(r.getSecTypeCode());
            
            Activity d = getDetailsContext().activity();
            Intent intent = new Intent(d, Providers.getNavigation().getDetailsActivityClass());
            intent.putExtra(
                    "atws.contractdetails.data",
                    new ContractSelectedParcelable(cb));
            d.startActivity(intent);
        }
    }

    /**
     * Extends HeaderHolder, so binding the expanded block also refreshes the title row.
     */
    private class BidAskHolder extends HeaderHolder {
	    private final TextView bidValue;
        private final TextView bidSize;
        private final View bidMarker;
        private final TextView askValue;
        private final TextView askSize;
        private final View askMarker;  
	    private final TextView highValue;
        private final TextView lowValue;
        private final View moreSeparator;
        private final ViewGroup sectionsContainer;
        private ClosePositionSection fallbackSection;
        private ArrayList<PositionSection> sections = new ArrayList<PositionSection>();
	    
        BidAskHolder(View root) {
            super(root);
            
            bidValue = (TextView) root.findViewById(R.id.bid_value);
            bidSize = (TextView) root.findViewById(R.id.bid_size);
            bidMarker = root.findViewById(R.id.bid_x);
            askValue = (TextView) root.findViewById(R.id.ask_value);
            askSize = (TextView) root.findViewById(R.id.ask_size);
            askMarker = root.findViewById(R.id.ask_x);
            highValue = (TextView) root.findViewById(R.id.high);
            lowValue = (TextView) root.findViewById(R.id.low);
            moreSeparator = root.findViewById(R.id.more_separator);
            sectionsContainer = (ViewGroup) root.findViewById(R.id.sections_container);
        }

        @Override
        void bindRecord(ContractRecord record, int color) {
            super.bindRecord(record, color);
            
            bidValue.setText(UiUtils.shrinkTrailingChars(record.getFooter2(), record.getDataCount())); 
            bidSize.setText(NumberFormats.normalizeNumber(record.getHeader2()));
            UiUtils.setVisibleOrGone(bidMarker, !AppLog.isEmpty(record.getFooter2()) || !AppLog.isEmpty(record.getHeader2()));
            askValue.setText(UiUtils.shrinkTrailingChars(record.getCaption(), record.getDataCount()));
            askSize.setText(NumberFormats.normalizeNumber(record.getFootnote()));
            UiUtils.setVisibleOrGone(askMarker, !AppLog.isEmpty(record.getCaption()) || !AppLog.isEmpty(record.getFootnote()));
            highValue.setText(UiUtils.shrinkTrailingCharsFor(record.getExtra2(), record.getDataCount()));
            lowValue.setText(UiUtils.shrinkTrailingCharsFor(record.getTag(), record.getDataCount()));

            // Delayed styling is never applied in demo builds.
            boolean isDelayed = record.isDelayed() && !Control.getInstance().stopAuth().isDemoBuild();
            // Color code 5 marks a halted quote.
            boolean isHalted = color == 5;
            applyBackground(bidValue, isDelayed, isHalted);
            applyBackground(bidSize, isDelayed, isHalted);
            applyBackground(askValue, isDelayed, isHalted);
            applyBackground(askSize, isDelayed, isHalted);
            applyPriceStyle(highValue, record, color, false);
            applyPriceStyle(lowValue, record, color, false);

            // With an enabled chart model, one non-expandable PositionSection is bound per active
            // item. Otherwise a single ClosePositionSection replaces them.
            SnapshotParser chartModel = record.getChartModel();
            if (chartModel != null && SnapshotParser.isEnabledFor(record)) {
                List<ItemAttributes> items = chartModel.getActiveItems();
                // rebuild the position rows only when their count changes
                if (sections.size() != items.size()) {
                    sectionsContainer.removeAllViews();
                    sections.clear();
                    fallbackSection = null;
                    // Example: going from 2 to 3 items rebuilds all three rows, while a new set of
                    // 3 items only rebinds the existing rows in order.
                    for (int i = 0; i < items.size(); i++) {
                        sections.add(PositionSection.createNonExpandable(items.get(i).getSymbolKey(), sectionsContainer, getDetailsContext(), getDataSource()));
                    }
                }
                for (int i = 0; i < sections.size(); i++) {
                    PositionSection section = sections.get(i);
                    section.bind(record, items.get(i));
                }
            }
            else {
                // The fallback is created without being bound on first use; only later calls pass
                // it the record.
                if (fallbackSection == null) {
                    sectionsContainer.removeAllViews();
                    sections.clear();
                    fallbackSection = null;
                    fallbackSection = new ClosePositionSection(sectionsContainer, getDetailsContext(), getDataSource(), false);
                }
                else {
                    fallbackSection.updateRecord(record);
                }
            }

            // Effectively visible when the chart model is present and enabled, or when the
            // position is neither empty nor "0"; for example, position "0" with no chart model
            // hides it.
            UiUtils.setVisibleOrGone(moreSeparator, chartModel != null && (chartModel == null || SnapshotParser.isEnabledFor(record)) || !(AppLog.isEmpty(record.getPosition()) || AppLog.matches(record.getPosition(), "0")));
        }
    }

    /**
     * Resolves all theme colors once at construction and binds the title-row symbol, last price
     * and change percent.
     */
    private class HeaderHolder {
        protected final int frozenDownColor;
        protected final int frozenUpColor;
        protected final int delayedBgColor;
        protected final int haltedBgColor;
        protected final int haltedFgColor;
        protected final int naColor;
        protected final int backgroundColor;
	    protected final int primaryTextColor;
	    protected final int negativeColor;
	    protected final int positiveColor;
	    private final TextView sectionTitle;
        private final TextView lastPrice;
	    private final TextView changePercent;
	    private String lastDescription;
	    
	    HeaderHolder(View root) {
	        Context context = root.getContext();
            this.sectionTitle = (TextView) root.findViewById(R.id.sectionTitle);
	        this.lastPrice = (TextView) root.findViewById(R.id.last);
	        this.changePercent = (TextView) root.findViewById(R.id.chg_percent);
	        
            this.positiveColor = UiUtils.getColorFromAttr(context, R.attr.positive);
            this.negativeColor = UiUtils.getColorFromAttr(context, R.attr.negative);
            this.primaryTextColor = UiUtils.getColorFromAttr(context, R.attr.primary_text);
            this.naColor = UiUtils.getColorFromAttr(context, R.attr.na_color);
            this.haltedFgColor = UiUtils.getColorFromAttr(context, R.attr.halted_fg);
            this.haltedBgColor = UiUtils.getColorFromAttr(context, R.attr.halted_bg);
            this.delayedBgColor = UiUtils.getColorFromAttr(context, R.attr.delayed_bg);
            this.frozenUpColor = UiUtils.getColorFromAttr(context, R.attr.frozen_up);
            this.frozenDownColor = UiUtils.getColorFromAttr(context, R.attr.frozen_down);
            
            this.backgroundColor  = UiUtils.getColorFromAttr(context, android.R.attr.windowBackground);
        }

	    void bindRecord(ContractRecord record, int color) {
	        setDescription(sectionTitle, record);
            
            // Both values are shortened according to the record's data count.
            lastPrice.setText(UiUtils.shrinkTrailingCharsFor(record.getLastPrice(), record.getDataCount()));
            changePercent.setText(UiUtils.shrinkTrailingCharsFor(record.getSubtitle3(), record.getDataCount()));
            applyPriceStyle(lastPrice, record, color, false);
            applyPriceStyle(changePercent, record, color, true);
            
	    }
	    
	    /**
	     * Caches the last description so repeated updates with the same ticker and right skip the
	     * text and accessibility updates. A non-empty right is styled as secondary text after the
	     * ticker.
	     */
	    private void setDescription(TextView descriptionView, ContractRecord record) {
            String ticker = UiUtils.formatTickerForDisplay(ContractInfo.fromRecord(record), record.getSecTypeCode());
            String right = record.getRightCode();
            
            String description = AppLog.orEmpty(ticker) + " " + AppLog.orEmpty(right);
            if (!description.equals(lastDescription)) {
                lastDescription = description;
                if (right != null && right.length() > 0) {
                    SpannableString s = UiUtils.styleSecondaryText(description, ticker, descriptionView.getContext());
                    descriptionView.setText(s);
                    UiUtils.setContentDescriptionPair(descriptionView, s.toString(), "CONTRACT_DESC");
                } else {
                    descriptionView.setText(description);
                    UiUtils.setContentDescriptionPair(descriptionView, description, "CONTRACT_DESC");
                }
            }
        }
	    
        /**
         * Text color: delayed wins with the halted foreground. Otherwise setTextColor picks by
         * sign and any other call uses the primary color. The background follows applyBackground.
         */
        protected void applyPriceStyle(TextView view, ContractRecord record, int colorCode, boolean setTextColor) {
            boolean isDelayed = record.isDelayed() && !Control.getInstance().stopAuth().isDemoBuild();
            // Color code 6 marks a frozen quote and code 5 a halted one.
            boolean isFrozen = colorCode == 6;
            boolean isHalted = colorCode == 5;
            
            view.setTextColor(isDelayed ? haltedFgColor : setTextColor ? pickColor(isFrozen, view.getText().toString()) : primaryTextColor);
            applyBackground(view, isDelayed, isHalted);
        }
	    
        /**
         * Delayed takes precedence over halted; neither gives the window background color.
         */
        protected void applyBackground(TextView view, boolean isDelayed, boolean isHalted) {
            view.setBackgroundColor(isDelayed ? delayedBgColor : isHalted ? haltedBgColor : backgroundColor);
        }
        
        /**
         * Text starting with a letter gets the N/A color. Otherwise non-negative maps to positive
         * or frozen-up, and negative to negative or frozen-down; for example, "-1.2%" not frozen
         * gives negativeColor.
         */
        private int pickColor(boolean isFrozen, String value) {
            return UiUtils.startsWithLetter(value) 
                    ? naColor 
                    : !UiUtils.isNegative(value) 
                        ? isFrozen ? frozenUpColor : positiveColor 
                         :  isFrozen ? frozenDownColor : negativeColor;
        }
	}

	/**
	 * Record source whose field and option sets follow the section's expansion. It stores only the
	 * latest record and posts one reused runnable, so updates that arrive before the runnable runs
	 * are shown as the most recent record.
	 */
	class RecordUpdater implements RecordSource {

        private ContractRecord record;
        private Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                ContractRecord r = record;
                color = UiUtils.getQuoteStatusCode(r, r.getRightCode(), false);
                // The root is visible only when the record's sec type passes isCommodityOrDefault;
                // once a sec type code is seen, the button stays enabled.
                UiUtils.setVisibleOrGone(getRootView(), SecType.forCode(r.getSecTypeCode()).isCommodityOrDefault());
                if (r.getSecTypeCode() != null) {
                    openButton.setEnabled(true);
                }

                // Expanded binds the full block, which includes the header; collapsed binds only
                // the header.
                if (isExpanded()) {
                    bidAskHolder.bindRecord(r, color);
                }
                else if (headerHolder != null) {
                    headerHolder.bindRecord(r, color);
                }
            }
        };

        /**
         * Private, so only the field initializer above creates an instance.
         */
        private RecordUpdater() {
        }

        // the expanded section requests the full field set
        @Override
        public FieldSet getRecordSet() {
            return isExpanded() ? fieldSet : compactFields;
        }

        @Override
        public OptionSet getRecordInfo() {
            return isExpanded() ? dplTypes : OptionSet.EMPTY;
        }

        @Override
        public void updateFromRecord(ContractRecord record) {
            this.record = record;
            getDetailsContext().activity().runOnUiThread(updateRunnable);
        }
    }
}
