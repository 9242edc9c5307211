/*
 * Keeps the latest server-sent values of one contract or account record as strings and tracks
 * which request sources subscribe to it. An update message enters through applyOverrides, which
 * runs applyMessageFields on the login-params dispatcher when Control has one and inline
 * otherwise. The base class and the BondMessage store apply the message first, then this class
 * copies each field the message carries and collects changed field ids. That list goes to the
 * RecordList, which holds the subscribed sources. addList and removeList create and drop that
 * RecordList, compare field ids (and, on add, states) before and after, and ask Control for an
 * account summary on change. Removing the last source resets the record unless keepAlive is set.
 */
package app.control;

import app.core.AppLog;
import app.core.AsyncLogger;
import app.core.EventDispatcher;
import app.core.ExpiryData;
import app.core.StringUtils;
import fields.FieldIds;
import fields.RecordList;
import mktdata.MarketDataItem;
import request.RequestFilter;
import app.fix.SnapshotParser;
import atws.shared.persistent.CdSectionWrapperId;
import chart.CapabilityMap;
import chart.ChartType;
import chart.TimeSeriesKey;
import com.connection.fix.FixUtils;
import contract.ContractCallback;
import app.prompt.ContractDetails;
import app.prompt.ContractSpec;
import app.prompt.SecType;
import messages.Message2;
import messages.fields.MessageFields;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * BaseItem holds the parent ContractSpec, the key and the override values; most getters below
 * either return a field filled by applyMessageFields or forward to the parent spec, the override
 * values or the BondMessage store.
 */
public class ContractRecord extends BaseItem {
    /**
     * Built during class initialization, so it takes the first generated key, Q1. idCounter has no
     * initializer, so it keeps the value 1 afterwards rather than going back to 0.
     */
    public static final ContractRecord EMPTY = new ContractRecord(new ContractSpec(""));
    /**
     * Shared by every instance and advanced only by nextRecordId, so generated keys run Q1, Q2, Q3
     * and so on in creation order.
     */
    private static int idCounter;
    private String ownerName;
    private String position;
    private String unrealizedPnl;
    private String realizedPnl;
    private String dailyPnl;
    private String margin;
    private String marketPrice;
    private String marketValue;
    private String avgPrice;
    private String bidPrice;
    private String closePrice;
    private String openPrice;
    private String highPrice;
    private String volume;
    private String vwap;
    private String lowPrice;
    private String monitorPrice;
    private String monitorRate;
    private Integer quantity;
    private String currency;
    private SnapshotParser chartModel;
    private String displayPrice;
    private String week52High;
    private String week52Low;
    private String avgVolume;
    private String dividend;
    private String impliedVol;
    private String openInterest;
    private String delta;
    private String snapshotTime;
    private String gamma;
    private String vega;
    private String rho;
    private String halt;
    private String indexValue;
    private String lastSize;
    private String lastTime;
    private String callVolume;
    private String putVolume;
    private String underPrice;
    private String markPrice;
    private String rtVolume;
    private String shortable;
    private Double shortFee;
    private String estimatedPrice;
    private String futuresPrice;
    private String sizeText;
    private String tooltip;
    private String delayedPrice;
    private String prevClose;
    private String bid2;
    private String ask2;
    private String split;
    private String dividendDate;
    private String earnings;
    private String sector;
    private String[] tags;
    private Boolean restricted;
    private Boolean tradable;
    private String note;
    private String extraInfo;
    private Boolean pinned;
    private boolean showDetails;
    /**
     * Set by getUnderlyingRecord, which links the two records both ways, so each record's field
     * points at the other.
     */
    private ContractRecord underlyingRecord;
    private Boolean snapshot;
    private boolean keepAlive;
    /**
     * Replaced only when an ENTRIES value resolves at least one known section id; otherwise the
     * previous list stays.
     */
    private List<CdSectionWrapperId> entries;
    /**
     * Fallback start time for getSnapshotAge, which subtracts it from System.currentTimeMillis; it
     * is 0 after resetSnapshot.
     */
    private long lastSnapshotRequestTime;
    /**
     * Null while no source is subscribed. addList creates it, and removeList or a forced reset
     * drop it again; every notification path reads it into a local and checks for null first.
     */
    private RecordList recordList;
    /**
     * Assigned in createStore and shared with the base class as its store; the bond getters and
     * applyMessageFields read it without a null check.
     */
    private BondMessage bondMessage;
    private String label;
    private String title;
    /**
     * Cache filled by getDisplayName and set back to null whenever a title, a close state or a
     * name change arrives, so the next read rebuilds it from the new title.
     */
    private String displayName;
    private String subtitle;
    private String detail;
    private String footer;
    private String header;
    private String caption;
    private String footnote;
    private String summary;
    private String extra;
    private String derivativeSecTypes;
    private String tag;
    private String settlePrice;
    private String indexName;
    private String currentYield;
    private String strike;
    private String strikePrice;
    private String expiry;
    private String multiplier;
    private String optionType;
    private String rightCode;
    /**
     * Set to true by callers through getSnapshotPending when a snapshot is requested; cleared when
     * SNAPSHOT_TIME arrives and by resetSnapshot.
     */
    private AtomicBoolean snapshotPending = new AtomicBoolean(false);
    /**
     * Local value set by setMktDataAvailability; when it is empty, getMktDataAvailability reads
     * the AVAILABILITY override field instead.
     */
    private String mktDataAvailability;

    /**
     * Gives the record a generated key from nextRecordId, such as Q7 for the seventh generated
     * one.
     */
    ContractRecord(ContractSpec spec) {
        super(spec, nextRecordId());
    }

    /**
     * Uses the given key as it is, so idCounter does not advance.
     */
    ContractRecord(ContractSpec spec, String customKey) {
        super(spec, customKey);
    }

    @Override
    protected AccountInfo createStore(ContractSpec spec) {
        // Keeps the store in a field as well as returning it, so this class and the base class
        // work on the same BondMessage object.
        bondMessage = BondMessage.getInstance(spec);
        return bondMessage;
    }

    /**
     * Increments before building the text, so the first call returns Q1 and no generated key is
     * ever Q0.
     */
    private static String nextRecordId() {
        idCounter++;
        return "Q" + idCounter;
    }

    public boolean hasAccountLink() {
        // True only when details are loaded and their underlying is the single character "-".
        return (getContractDetails() != null) && (AppLog.isEqual("-", getContractDetails().getUnderlying()));
    }

    @Override
    public void applyOverrides(final Message2 message) {
        // With a dispatcher the message is applied later on it, so a caller cannot rely on the
        // fields being updated when this method returns; without one they are updated before it
        // returns.
        EventDispatcher dispatcher = Control.getInstance().getLoginParams();
        if (dispatcher != null) {
            dispatcher.post(new Runnable() {
                @Override
                public void run() {
                    applyMessageFields(message);
                }
            });
        } else {
            applyMessageFields(message);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Drops the chart model so that the next getChartModel call builds a new, empty one.
        chartModel = null;
    }

    private void applyMessageFields(Message2 message) {
        // The base class applies its part first, then the store applies its part and returns the
        // changed field ids. The fields below append their ids to that list with add, so the store
        // must return a modifiable list.
        super.applyOverrides(message);

        List<Integer> list = bondMessage.applyMessages(message);

        String nameVal = MessageFields.NAME.get(message);
        if (nameVal != null) {
            setName(nameVal);
            list.add(FieldIds.NAME);
        }
        String labelVal = MessageFields.LABEL.get(message);
        if (labelVal != null) {
            label = labelVal;
            list.add(FieldIds.LABEL);
        }
        String titleVal = MessageFields.TITLE.get(message);
        if (titleVal != null) {
            title = titleVal;
            list.add(FieldIds.TITLE);
            // The display name is derived from the title, so the cached one is cleared here and
            // rebuilt on the next read.
            displayName = null;
        }
        String subtitleVal = MessageFields.SUBTITLE.get(message);
        if (subtitleVal != null) {
            subtitle = subtitleVal;
            list.add(FieldIds.SUBTITLE);
        }
        String detailVal = MessageFields.DETAIL.get(message);
        if (detailVal != null) {
            detail = detailVal;
            list.add(FieldIds.DETAIL);
        }
        String footerVal = MessageFields.FOOTER.get(message);
        if (footerVal != null) {
            footer = footerVal;
            list.add(FieldIds.FOOTER);
        }
        String headerVal = MessageFields.HEADER.get(message);
        if (headerVal != null) {
            header = headerVal;
            list.add(FieldIds.HEADER);
        }
        String captionVal = MessageFields.CAPTION.get(message);
        if (captionVal != null) {
            caption = captionVal;
            list.add(FieldIds.CAPTION);
        }
        String footnoteVal = MessageFields.FOOTNOTE.get(message);
        if (footnoteVal != null) {
            footnote = footnoteVal;
            list.add(FieldIds.FOOTNOTE);
        }
        String summaryVal = MessageFields.SUMMARY.get(message);
        if (summaryVal != null) {
            summary = summaryVal;
            list.add(FieldIds.SUMMARY);
        }
        String extraVal = MessageFields.EXTRA.get(message);
        if (extraVal != null) {
            extra = extraVal;
            list.add(FieldIds.EXTRA);
        }
        String secTypesVal = MessageFields.SEC_TYPE_LIST.get(message);
        if (secTypesVal != null) {
            // Stored without adding a field id, so listeners are not told about this field by id.
            derivativeSecTypes = secTypesVal;
        }
        String tagVal = MessageFields.TAG.get(message);
        if (tagVal != null) {
            tag = tagVal;
            list.add(FieldIds.TAG);
        }
        String openPriceVal = MessageFields.OPEN_PRICE.get(message);
        if (openPriceVal != null) {
            openPrice = openPriceVal;
            list.add(FieldIds.OPEN_PRICE);
        }
        String highPriceVal = MessageFields.HIGH_PRICE.get(message);
        if (highPriceVal != null) {
            highPrice = highPriceVal;
            list.add(FieldIds.HIGH_PRICE);
        }
        String settlePriceVal = MessageFields.SETTLE_PRICE.get(message);
        if (settlePriceVal != null) {
            settlePrice = settlePriceVal;
            list.add(FieldIds.SETTLE_PRICE);
        }
        String indexNameVal = MessageFields.INDEX_NAME.get(message);
        if (indexNameVal != null) {
            this.indexName = indexNameVal;
            list.add(FieldIds.INDEX_NAME);
        }
        String shortableVal = MessageFields.SHORTABLE.get(message);
        if (shortableVal != null) {
            shortable = shortableVal;
            list.add(FieldIds.SHORTABLE);
        }
        Integer sizeTextVal = MessageFields.SIZE_TEXT.getInteger(message);
        if (sizeTextVal != null) {
            // Read as an Integer and kept as its decimal text; for example 250 is stored as "250".
            sizeText = sizeTextVal.toString();
            list.add(FieldIds.SIZE_TEXT);
        }
        String positionVal = MessageFields.POSITION.get(message);
        if (positionVal != null) {
            // When a non-empty position drops to exactly "0", the realized and daily PnL, owner
            // name, close price and market price are cleared. Those fields are read later in this
            // method, so values that arrive in the same message are still stored after the clear.
            // For example, position "5" becoming "0" with a new MARKET_PRICE keeps only that new
            // price.
            if (AppLog.isNotEmpty(position) && AppLog.isEqual("0", positionVal)) {
                clearTradeFields();
            }
            position = positionVal;
            list.add(FieldIds.POSITION);
        }
        String unrealizedPnlVal = MessageFields.UNREALIZED_PNL.get(message);
        if (unrealizedPnlVal != null) {
            unrealizedPnl = unrealizedPnlVal;
            list.add(FieldIds.UNREALIZED_PNL);
        }
        String realizedPnlVal = MessageFields.REALIZED_PNL.get(message);
        if (realizedPnlVal != null) {
            realizedPnl = realizedPnlVal;
            list.add(FieldIds.REALIZED_PNL);
        }
        String dailyPnlVal = MessageFields.DAILY_PNL.get(message);
        if (dailyPnlVal != null) {
            dailyPnl = dailyPnlVal;
            list.add(FieldIds.DAILY_PNL);
        }
        String marginVal = MessageFields.MARGIN.get(message);
        if (marginVal != null) {
            margin = marginVal;
            list.add(FieldIds.MARGIN);
        }
        String marketPriceVal = MessageFields.MARKET_PRICE.get(message);
        if (marketPriceVal != null) {
            marketPrice = marketPriceVal;
            list.add(FieldIds.MARKET_PRICE);
            // A price change also reports MARKET_VALUE, so views showing the market value refresh
            // when the price moves.
            list.add(FieldIds.MARKET_VALUE);
        }
        String avgPriceVal = MessageFields.AVG_PRICE.get(message);
        if (avgPriceVal != null) {
            avgPrice = avgPriceVal;
            list.add(FieldIds.AVG_PRICE);
        }
        String bidPriceVal = MessageFields.BID_PRICE.get(message);
        if (bidPriceVal != null) {
            bidPrice = bidPriceVal;
            list.add(FieldIds.BID_PRICE);
        }
        String closePriceVal = MessageFields.CLOSE_PRICE.get(message);
        if (closePriceVal != null) {
            closePrice = closePriceVal;
            list.add(FieldIds.CLOSE_PRICE);
        }
        String descriptionVal = MessageFields.DESCRIPTION.get(message);
        if (descriptionVal != null) {
            // No field id is added for the description; instead the final notification switches to
            // onDescriptionChanged.
            setDescription(descriptionVal);
        }
        // the cached display name is rebuilt on next access
        if (MessageFields.CLOSE_STATE.get(message) != Integer.MAX_VALUE) {
            displayName = null;
        }
        String currentYieldVal = MessageFields.CURRENT_YIELD.get(message);
        if (currentYieldVal != null) {
            currentYield = currentYieldVal;
            list.add(FieldIds.CURRENT_YIELD);
        }
        String strikeVal = MessageFields.STRIKE.get(message);
        if (strikeVal != null) {
            strike = strikeVal;
            list.add(FieldIds.STRIKE);
        }
        String strikePriceVal = MessageFields.STRIKE_PRICE.get(message);
        if (strikePriceVal != null) {
            strikePrice = strikePriceVal;
            list.add(FieldIds.STRIKE_PRICE);
        }
        String monitorPriceVal = MessageFields.MONITOR_PRICE.get(message);
        if (monitorPriceVal != null) {
            monitorPrice = monitorPriceVal;
            list.add(FieldIds.MONITOR_PRICE);
        }
        String monitorRateVal = MessageFields.MONITOR_RATE.get(message);
        if (monitorRateVal != null) {
            monitorRate = monitorRateVal;
            list.add(FieldIds.MONITOR_RATE);
        }
        String volumeVal = MessageFields.VOLUME.get(message);
        if (volumeVal != null) {
            volume = volumeVal;
            list.add(FieldIds.VOLUME);
        }
        String vwapVal = MessageFields.VWAP.get(message);
        if (vwapVal != null) {
            vwap = vwapVal;
            list.add(FieldIds.VWAP);
        }
        String lowPriceVal = MessageFields.LOW_PRICE.get(message);
        if (lowPriceVal != null) {
            lowPrice = lowPriceVal;
            list.add(FieldIds.LOW_PRICE);
        }
        String expiryVal = MessageFields.EXPIRY.get(message);
        if (expiryVal != null) {
            expiry = expiryVal;
            list.add(FieldIds.EXPIRY);
        }
        String multiplierVal = MessageFields.MULTIPLIER.get(message);
        if (multiplierVal != null) {
            multiplier = multiplierVal;
            list.add(FieldIds.MULTIPLIER);
        }
        String optionTypeVal = MessageFields.OPTION_TYPE.get(message);
        if (optionTypeVal != null) {
            optionType = optionTypeVal;
            list.add(FieldIds.OPTION_TYPE);
        }
        String rightCodeVal = MessageFields.RIGHT_CODE.get(message);
        if (rightCodeVal != null) {
            rightCode = rightCodeVal;
            list.add(FieldIds.RIGHT_CODE);
        }
        String ownerNameVal = MessageFields.OWNER_NAME.get(message);
        if (ownerNameVal != null) {
            ownerName = ownerNameVal;
            list.add(FieldIds.OWNER_NAME);
        }
        if (MessageFields.NAME_CHANGE.get(message) != null) {
            // Only the presence of NAME_CHANGE matters, not its value; it forces the display name
            // to be rebuilt.
            displayName = null;
        }
        // The timestamp goes through the LONG converter before use, so only a value that converts
        // to a Long is stored.
        Long timestampVal = MessageFields.Kind.LONG.convert(MessageFields.TIMESTAMP.get(message));
        if (timestampVal != null) {
            setTimestamp(timestampVal);
            list.add(FieldIds.TIMESTAMP);
        }

        String phoneVal = MessageFields.PHONE.get(message);
        if (phoneVal != null) {
            setPhone(phoneVal);
            list.add(FieldIds.PHONE);
        }

        Integer quantityVal = MessageFields.QUANTITY.getInteger(message);
        if (quantityVal != null) {
            quantity = quantityVal;
            list.add(FieldIds.QUANTITY);
        }
        String currencyVal = MessageFields.CURRENCY.get(message);
        if (currencyVal != null) {
            // Stored without a field id, like the sector-type list and gamma.
            currency = currencyVal;
        }
        String chartDataVal = MessageFields.CHART_DATA.get(message);
        if (chartDataVal != null) {
            // getChartModel creates the parser on demand, so chart data is never dropped for lack
            // of a model; onChartChanged is sent at the end.
            SnapshotParser parser = getChartModel();
            if (parser != null) {
                parser.update(chartDataVal);
            }
        }
        Integer cnt = MessageFields.COUNT.getInteger(message);
        if (cnt != null) {
            setCount(cnt);
            list.add(FieldIds.COUNT);
        }

        String w52High = MessageFields.WEEK52_HIGH.get(message);
        if (w52High != null) {
            week52High = w52High;
            list.add(FieldIds.WEEK52_HIGH);
        }

        String w52Low = MessageFields.WEEK52_LOW.get(message);
        if (w52Low != null) {
            week52Low = w52Low;
            list.add(FieldIds.WEEK52_LOW);
        }

        String avgVolumeVal = MessageFields.AVG_VOLUME.get(message);
        if (avgVolumeVal != null) {
            avgVolume = avgVolumeVal;
            list.add(FieldIds.AVG_VOLUME);
        }

        String dividendVal = MessageFields.DIVIDEND.get(message);
        if (dividendVal != null) {
            dividend = dividendVal;
            list.add(FieldIds.DIVIDEND);
        }

        String gammaVal = MessageFields.GAMMA.get(message);
        if (gammaVal != null) {
            // Gamma gets no field id, and only a forced reset clears it.
            gamma = gammaVal;
        }

        String impliedVolVal = MessageFields.IMPLIED_VOL.get(message);
        if (impliedVolVal != null) {
            impliedVol = impliedVolVal;
            list.add(FieldIds.IMPLIED_VOL);
        }
        String openInterestVal = MessageFields.OPEN_INTEREST.get(message);
        if (openInterestVal != null) {
            openInterest = openInterestVal;
            list.add(FieldIds.OPEN_INTEREST);
        }
        String deltaVal = MessageFields.DELTA.get(message);
        if (deltaVal != null) {
            delta = deltaVal;
            list.add(FieldIds.DELTA);
        }
        Long serverTime = MessageFields.SERVER_TIME.get(message);
        if (serverTime != null) {
            // The server time goes to Control and is not stored on this record.
            Control.getInstance().setServerTime(serverTime);
        }
        String snapshotTimeVal = MessageFields.SNAPSHOT_TIME.get(message);
        if (snapshotTimeVal != null) {
            snapshotTime = snapshotTimeVal;
            // The arrival of a snapshot time ends the pending state, so getSnapshotAge measures
            // from this time instead of from the request time. No field id is added.
            getSnapshotPending().set(false);
        }
        String vegaVal = MessageFields.VEGA.get(message);
        if (vegaVal != null) {
            vega = vegaVal;
            list.add(FieldIds.VEGA);
        }
        String rhoVal = MessageFields.RHO.get(message);
        if (rhoVal != null) {
            rho = rhoVal;
            list.add(FieldIds.RHO);
        }
        String haltVal = MessageFields.HALT.get(message);
        if (haltVal != null) {
            halt = haltVal;
            list.add(FieldIds.HALT);
        }
        String indexValueVal = MessageFields.INDEX_VALUE.get(message);
        if (indexValueVal != null) {
            indexValue = indexValueVal;
            list.add(FieldIds.INDEX_VALUE);
        }
        String lastSizeVal = MessageFields.LAST_SIZE.get(message);
        if (lastSizeVal != null) {
            lastSize = lastSizeVal;
            list.add(FieldIds.LAST_SIZE);
        }
        String lastTimeVal = MessageFields.LAST_TIME.get(message);
        if (lastTimeVal != null) {
            lastTime = lastTimeVal;
            list.add(FieldIds.LAST_TIME);
        }
        String callVolumeVal = MessageFields.CALL_VOLUME.get(message);
        if (callVolumeVal != null) {
            callVolume = callVolumeVal;
            list.add(FieldIds.CALL_VOLUME);
        }
        String putVolumeVal = MessageFields.PUT_VOLUME.get(message);
        if (putVolumeVal != null) {
            putVolume = putVolumeVal;
            list.add(FieldIds.PUT_VOLUME);
        }
        String underPriceVal = MessageFields.UNDER_PRICE.get(message);
        if (underPriceVal != null) {
            underPrice = underPriceVal;
            list.add(FieldIds.UNDER_PRICE);
        }
        String markPriceVal = MessageFields.MARK_PRICE.get(message);
        if (markPriceVal != null) {
            markPrice = markPriceVal;
            list.add(FieldIds.MARK_PRICE);
        }
        String rtVolumeVal = MessageFields.RT_VOLUME.get(message);
        if (rtVolumeVal != null) {
            rtVolume = rtVolumeVal;
            list.add(FieldIds.RT_VOLUME);
        }
        String tooltipVal = MessageFields.TOOLTIP.get(message);
        if (tooltipVal != null) {
            tooltip = tooltipVal;
            list.add(FieldIds.TOOLTIP);
        }

        Double shortFeeVal = MessageFields.SHORT_FEE.get(message);
        if (shortFeeVal != null) {
            shortFee = shortFeeVal;
            list.add(FieldIds.SHORT_FEE);
        }
        String estimatedPriceVal = MessageFields.ESTIMATED_PRICE.get(message);
        if (estimatedPriceVal != null) {
            estimatedPrice = estimatedPriceVal;
            list.add(FieldIds.ESTIMATED_PRICE);
        }

        String futuresPriceVal = MessageFields.FUTURES_PRICE.get(message);
        if (futuresPriceVal != null) {
            futuresPrice = futuresPriceVal;
            list.add(FieldIds.FUTURES_PRICE);
        }
        String delayedPriceVal = MessageFields.DELAYED_PRICE.get(message);
        if (delayedPriceVal != null) {
            delayedPrice = delayedPriceVal;
            list.add(FieldIds.DELAYED_PRICE);
        }
        String prevCloseVal = MessageFields.PREV_CLOSE.get(message);
        if (prevCloseVal != null) {
            prevClose = prevCloseVal;
            list.add(FieldIds.PREV_CLOSE);
        }
        String bid2Val = MessageFields.BID2.get(message);
        if (bid2Val != null) {
            bid2 = bid2Val;
            list.add(FieldIds.BID2);
        }
        String ask2Val = MessageFields.ASK2.get(message);
        if (ask2Val != null) {
            ask2 = ask2Val;
            list.add(FieldIds.ASK2);
        }
        String splitVal = MessageFields.SPLIT.get(message);
        if (splitVal != null) {
            split = splitVal;
            list.add(FieldIds.SPLIT);
        }
        String dividendDateVal = MessageFields.DIVIDEND_DATE.get(message);
        if (dividendDateVal != null) {
            dividendDate = dividendDateVal;
            list.add(FieldIds.DIVIDEND_DATE);
        }
        String earningsVal = MessageFields.EARNINGS.get(message);
        if (earningsVal != null) {
            earnings = earningsVal;
            list.add(FieldIds.EARNINGS);
        }
        String sectorVal = MessageFields.SECTOR.get(message);
        if (sectorVal != null) {
            sector = sectorVal;
            list.add(FieldIds.SECTOR);
        }
        String tagsVals = MessageFields.TAGS.get(message);
        if (tagsVals != null) {
            // Tags arrive as one string joined with the FixUtils.RS separator and are stored as
            // the split array.
            tags = tagsVals.split(FixUtils.RS);
            list.add(FieldIds.TAGS);
        }
        Boolean restrictedVal = MessageFields.RESTRICTED.get(message);
        if (restrictedVal != null) {
            restricted = restrictedVal;
            list.add(FieldIds.RESTRICTED);
        }
        Boolean tradableVal = MessageFields.TRADABLE.get(message);
        if (tradableVal != null) {
            tradable = tradableVal;
            list.add(FieldIds.TRADABLE);
        }
        Boolean snapshotVal = MessageFields.SNAPSHOT.get(message);
        if (snapshotVal != null) {
            snapshot = snapshotVal;
            list.add(FieldIds.SNAPSHOT);
        }

        // Extra info, pinned and entries are read only when stopAuth reports support for them;
        // otherwise a value in the message is ignored and the old value stays.
        if (Control.getInstance().stopAuth().supportsExtraInfo()) {
            String extraInfoVal = MessageFields.EXTRA_INFO.get(message);
            if (extraInfoVal != null) {
                extraInfo = extraInfoVal;
                list.add(FieldIds.EXTRA_INFO);
            }
        }
        if (Control.getInstance().stopAuth().supportsPinned()) {
            Boolean pinnedVal = MessageFields.PINNED.get(message);
            if (pinnedVal != null) {
                pinned = pinnedVal;
                list.add(FieldIds.PINNED);
            }
        }
        if (Control.getInstance().stopAuth().supportsEntries()) {
            String entitiesVal = MessageFields.ENTRIES.get(message);
            if (AppLog.isNotEmpty(entitiesVal)) {
                List<CdSectionWrapperId> newEntries = new ArrayList<>();
                boolean found = false;
                // Ids are comma separated and trimmed, and ids that findById does not resolve are
                // skipped. For example, "a, b" where only "a" resolves stores a one-element list.
                // If none resolve, entries and the field list stay as they were.
                for (String idStr : entitiesVal.split(",")) {
                    CdSectionWrapperId id = CdSectionWrapperId.findById(idStr.trim());
                    if (id != null) {
                        newEntries.add(id);
                        found = true;
                    }
                }
                if (found) {
                    entries = newEntries;
                    list.add(FieldIds.ENTRIES);
                }
            }
        }

        // The field is read once into a local, so the null check and the calls below use the same
        // RecordList even if another call drops the field meanwhile.
        RecordList records = recordList;
        if (records != null) {
            // When the description changed, only onDescriptionChanged is sent and the collected
            // field ids are not delivered; otherwise the list goes out with onFieldsChanged.
            if (descriptionVal != null) {
                records.onDescriptionChanged(this);
            } else {
                records.onFieldsChanged(list, this);
            }
            if (chartDataVal != null) {
                records.onChartChanged(this);
            }
        }
    }

    /**
     * Clears the cached values; with force it also clears multiplier, expiry, gamma, sector, tags,
     * restricted and the record list itself. Ownership, quantity, display price and several fields
     * set by messages (such as shortFee, futuresPrice and tooltip) are kept either way.
     */
    @Override
    public void reset(boolean force) {
        super.reset(force);

        label = null;
        title = null;
        displayName = null;
        subtitle = null;
        detail = null;
        footer = null;
        header = null;
        caption = null;
        footnote = null;

        marketPrice = null;
        marketValue = null;
        avgPrice = null;
        bidPrice = null;
        summary = null;
        extra = null;
        derivativeSecTypes = null;
        tag = null;
        settlePrice = null;
        indexName = null;
        currentYield = null;
        strike = null;
        strikePrice = null;
        ownerName = null;
        position = null;
        unrealizedPnl = null;
        realizedPnl = null;
        dailyPnl = null;
        margin = null;
        closePrice = null;
        openPrice = null;
        highPrice = null;
        volume = null;
        vwap = null;
        lowPrice = null;
        monitorPrice = null;
        monitorRate = null;
        currency = null;

        if (force) {
            multiplier = null;
            expiry = null;
            recordList = null;
            gamma = null;
        }

        optionType = null;
        rightCode = null;
        chartModel = null;

        week52High = null;
        week52Low = null;
        avgVolume = null;
        dividend = null;
        openInterest = null;
        impliedVol = null;
        delta = null;
        // Clears the snapshot time, the pending flag and the request time together, so a later
        // getSnapshotAge counts from 0.
        resetSnapshot();
        vega = null;
        rho = null;
        halt = null;
        indexValue = null;
        lastSize = null;
        lastTime = null;
        callVolume = null;
        putVolume = null;
        underPrice = null;
        markPrice = null;
        rtVolume = null;
        shortable = null;
        delayedPrice = null;
        sizeText = null;
        prevClose = null;
        bid2 = null;
        ask2 = null;

        // Set to false rather than to null, unlike restricted and snapshot.
        tradable = false;
        if (force) {
            sector = null;
            tags = null;
            restricted = null;
        }
        snapshot = null;

        // After a forced reset the record list was already set to null above, so the reset
        // notification reaches subscribers only when force is false.
        RecordList records = recordList;
        if (records != null) {
            records.onFieldChanged(FieldIds.RESET, this);
            records.onChartChanged(this);
        }
    }

    /**
     * After this call getSnapshotAge falls back to a request time of 0, so it returns the whole
     * System.currentTimeMillis value, which is a very large age.
     */
    public void resetSnapshot() {
        snapshotTime = null;
        snapshotPending.set(false);
        lastSnapshotRequestTime = 0;
    }

    private void clearTradeFields() {
        // Called only when a held position drops to "0"; position itself, unrealized PnL and
        // average price are left as they are.
        realizedPnl = null;
        dailyPnl = null;
        ownerName = null;
        closePrice = null;
        marketPrice = null;
    }

    public void addList(RequestSource source) {
        // Not forced, so a change here may trigger an account summary request.
        addList(source, false);
    }

    /**
     * Synchronized with removeList and createRecordDetails, so the add and the before-and-after
     * comparison of field ids and states run as one step. The first subscriber resets the record
     * before the list is created, so it does not inherit stale values. It returns true when the
     * set of field ids or the states string changed; force_force only suppresses the account
     * summary request.
     */
    public synchronized boolean addList(RequestSource source, boolean force_force) {
        if (recordList == null) {
            reset(false);
            recordList = new RecordList();
        }
        // Copied so the comparison after the add sees the ids as they were before it.
        List<Integer> oldFieldIds = new ArrayList<Integer>(recordList.getFieldIds());
        String oldStates = recordList.getStates();

        // Subscription logging runs only while Control reports that authentication is in progress.
        if (Control.isAuthenticating()) {
            AppLog.logWithFlag("Record lst BEFORE ADD " + describeRecordList(), true);
        }
        List<Integer> list = recordList.add(source);
        boolean changed = false;
        String newStates = recordList.getStates();
        // For example, adding a source that asks for field ids already subscribed, with the same
        // states, leaves changed false and sends no account summary request.
        if (FieldIds.isChanged(list, oldFieldIds) || !AppLog.isEqual(oldStates, newStates)) {
            changed = true;
        }

        Control control = Control.getInstance();
        if (!force_force && changed) {
            control.requestAccountSummary();
        }
        PingConfig pc = control.getPingConfig();
        // The source is also notified when details are already known, even without a change, so a
        // newly added source sees the current record.
        if (changed || getContractDetails() != null) {
            try {
                source.onRecordChanged(this);
                if (pc != null) {
                    pc.deliver(getDescription());
                }
            } catch (Throwable e) {
                AppLog.logError("record notify error: " + AsyncLogger.describeThrowable(e), e);
            }
        }

        if (Control.isAuthenticating()) {
            AppLog.logWithFlag("Record lst " + source.getId() + " ADDED  " + describeRecordList(), true);
        }
        return changed;
    }

    private String describeRecordList() {
        // Renders the field ids and states for the log lines, or EMPTY when no list exists.
        return recordList == null ? "EMPTY" : recordList.getFieldIds() + " PP=" + AppLog.describe(recordList.getStates());
    }

    public synchronized boolean removeList(RequestSource source) {
        // Not forced, so a change may trigger an account summary request.
        return removeList(source, false);
    }


    /**
     * Returns false without doing anything when no list exists. Unlike addList, only the field ids
     * are compared here, not the states.
     */
    public synchronized boolean removeList(RequestSource source, boolean force_force) {
        if (recordList != null) {
            if (Control.isAuthenticating()) {
                AppLog.logWithFlag("Record lst BEFORE REMOVE " + describeRecordList(), true);
            }
            List<Integer> oldFieldIds = new ArrayList<Integer>(recordList.getFieldIds());
            recordList.remove(source);
            List<Integer> list = recordList.getFieldIds();
            boolean changed = FieldIds.isChanged(list, oldFieldIds);
            if (!force_force && changed) {
                Control.getInstance().requestAccountSummary();
            }
            // When the last field ids disappear, the values are cleared and the list is dropped.
            // For example, removing the only source turns ids [a, b] into [], so the record resets
            // unless keepAlive is set; the next addList then builds a new list.
            if (list.size() == 0 && changed && !keepAlive) {
                reset(false);
                recordList = null;
            }
            if (Control.isAuthenticating()) {
                AppLog.logWithFlag("Record lst " + source.getId() + " Removed  " + describeRecordList(), true);
            }
            return changed;
        }
        return false;
    }

    public void addToSubRecords(RequestSource source, boolean force) {
        // Has an effect only for combo contracts; the force flag reaches each leg as its
        // force_force.
        forEachSubRecord(true, source, force);
    }

    public void removeFromSubRecords(RequestSource source, boolean force) {
        // Same as addToSubRecords in reverse; for non-combo records it does nothing.
        forEachSubRecord(false, source, force);
    }

    /**
     * Looks up each leg's record through Control, using the leg contract, this record's spec and
     * note, and adds the source to it or removes it. After removal, a source that is a
     * RefreshListener is refreshed once, after all legs.
     */
    private void forEachSubRecord(boolean isAdd, RequestSource rs, boolean force) {
        ContractSpec spec = getParent();
        if (spec.isCombo()) {
            Control control = Control.getInstance();
            for (ContractSpec.ComboLeg leg : spec.getLegs()) {
                ContractRecord record = control.getRecord(leg.getContract(), getParent(), getNote());
                if (isAdd) {
                    record.addList(rs, force);
                } else {
                    record.removeList(rs, force);
                }
            }
            if (!isAdd && rs instanceof RefreshListener) {
                ((RefreshListener) rs).refresh();
            }
        }
    }

    /**
     * Builds the market data request item for the current subscriptions, or returns null when
     * there is no list or when both the ids and the states are empty. The quantity is included
     * only when QUANTITY is among the subscribed ids, so a stored quantity is not sent otherwise.
     */
    public synchronized MarketDataItem createRecordDetails() {
        if (recordList != null) {
            List<Integer> list = recordList.getFieldIds();
            String states = recordList.getStates();
            if (!AppLog.isEmptyList(list) || AppLog.isNotEmpty(states)) {
                Integer qty = list.contains(FieldIds.QUANTITY) ? quantity : null;
                MarketDataItem details = new MarketDataItem(getConidEx(), getKey(),
                        RequestFilter.fromFieldIds(list), qty, states, getNote());
                details.setShowDetails(showDetails);
                return details;
            }
        }
        return null;
    }

    public void requestDetails(ContractCallback callback, String asExi) {
        // Uses cached details when they exist and asks the server only when none are loaded.
        loadContractDetails(callback, asExi, true);
    }

    public void requestDetailsForce(ContractCallback callback, String asExi) {
        // Always asks the server, even when details are already cached.
        loadContractDetails(callback, asExi, false);
    }

    /**
     * With cached details and no forced request, the callback runs synchronously before this
     * method returns; otherwise it runs when Control answers. A successful answer is stored
     * through setLocation before the callback runs, so the callback already sees it through
     * getContractDetails. On error nothing is stored and the error text is passed on.
     */
    private void loadContractDetails(final ContractCallback callback, String asExi, boolean forceRequest) {
        if (getContractDetails() != null && !forceRequest) { // reuse the details gathered on previous request
            callback.onDetails(getContractDetails());
            return;
        }
        Control.getInstance().requestContractDetails(getKey(), new ContractCallback() {
            @Override
            public void onDetails(ContractDetails cd) {
                setLocation(cd);
                if (AppLog.isWarnEnabled()) {
                    AppLog.warn("ContractDetails OK: underlying=" + cd.getUnderlying() + "; description=" + cd.getDescription()
                            + "; companyName=" + cd.getCompanyName() + "; listingExchange=" + cd.getListingExchange()
                            + "; availableChartPeriods=" + cd.getAvailableChartPeriods());
                }
                callback.onDetails(cd);
            }

            @Override
            public void onError(String info) {
                if (AppLog.isInfoEnabled()) {
                    AppLog.info("ContractDetails FAIL: " + info);
                }
                callback.onError(info);
            }
        }, asExi);
    }

    @Override
    public String toString() {
        // Prints the key and the details, which are null before any details have loaded.
        return "Record["
                + "m_conidExch=" + getKey()
                + ", " + getContractDetails() + "]";
    }

    public String getDisplayName() {
        // Built from the title, the rating as the sec type code and the data count as flags;
        // normalizeNumber changes it only for forex records with flags set, and the result is kept
        // until a title, a close state or a name change clears it.
        if (displayName == null) {
            displayName = normalizeNumber(title, getRating(), getDataCount());
        }
        return displayName;
    }

    public String getLabel6() {
        return label;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle3() {
        return subtitle;
    }

    public String getDetail() {
        return detail;
    }

    public String getFooter2() {
        return footer;
    }

    public String getHeader2() {
        return header;
    }

    public String getCaption() {
        return caption;
    }

    public String getFootnote() {
        return footnote;
    }

    public String getSummary() {
        return summary;
    }

    public String getExtra2() {
        return extra;
    }

    public String getTag() {
        return tag;
    }

    public String getOpenPrice() {
        return openPrice;
    }

    public String getHighPrice() {
        return highPrice;
    }

    public String getSettlePrice() {
        return settlePrice;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getCurrentYield() {
        return currentYield;
    }

    public String getStrike() {
        return strike;
    }

    public String getStrikePrice() {
        return strikePrice;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getMultiplier() {
        return multiplier;
    }

    public String getOptionType() {
        return optionType;
    }

    public String getRightCode() {
        return rightCode;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getPosition() {
        return position;
    }

    public String getUnrealizedPnl() {
        return unrealizedPnl;
    }

    public String getRealizedPnl() {
        return realizedPnl;
    }

    public String getDailyPnl() {
        return dailyPnl;
    }

    public String getMarketPrice() {
        return marketPrice;
    }

    public String getAvgPrice() {
        return avgPrice;
    }

    public String getBidPrice() {
        return bidPrice;
    }

    public String getClosePrice() {
        return closePrice;
    }

    public int getDataCount() {
        // Read from the store, so it follows the last applied message and is not cleared by this
        // class's reset.
        return bondMessage.getBondLevel();
    }

    /** The count of trailing price characters (pips) shown smaller: the record's data count. */
    public int getCutoffReserve() {
        return getDataCount();
    }

    /** The security types that have derivatives of this contract, as the server lists them. */
    public String derivativeSecTypes() {
        return derivativeSecTypes;
    }

    public String getVolume() {
        return volume;
    }

    public String getVwap() {
        return vwap;
    }

    public String getLowPrice() {
        return lowPrice;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public int getDataFlags() {
        return bondMessage.getBondCount();
    }

    public String getCurrency() {
        return currency;
    }

    public String getDataLabel() {
        return bondMessage.getBondNote();
    }

    public boolean hasPrice() {
        // True when position or unrealized PnL holds text other than exactly "0" and a parent spec
        // exists. For example, "0.00" counts as a value because only the single character "0" is
        // excluded.
        return hasValue(position) || hasValue(unrealizedPnl);
    }

    private boolean hasValue(String s) {
        // A record without a parent spec never has a value, whatever the text holds.
        return getParent() != null && AppLog.isNotEmpty(s) && !s.equals("0");
    }

    private boolean hasTradeData() {
        // Like hasPrice, but text starting with "-" does not count; for example, position "-3"
        // with no unrealized PnL gives false.
        return isNonNegative(position) || isNonNegative(unrealizedPnl);
    }

    private boolean isNonNegative(String s) {
        return hasValue(s) && !s.startsWith("-");
    }

    public boolean isEligible() {
        // Needs both an option-like sec type and a position or unrealized PnL that is present, not
        // "0" and not negative.
        return SecType.forCode(getRating()).isOptionLike() && hasTradeData();
    }

    // strips leading zeros and dots after an optional sign, keeping at least one character
    public static String normalizeNumber(String value, String secTypeCode, int flags) {
        // Examples with forex and flags set: "0.0123" becomes "123", "-00.5" becomes "-5", and
        // "000" becomes "0", because when only zeros and dots remain the last of them is kept. A
        // single-character value, or any value for another sec type, is returned unchanged.
        String result = value;
        if (SecType.FOREX.getCode().equals(secTypeCode) && !AppLog.isUnset(flags) && AppLog.isNotEmpty(value)) {
            int length = value.length();
            if (length > 1) {
                boolean hasSign = value.startsWith("-") || value.startsWith("+");
                int start = hasSign ? 1 : 0;
                int pos = start;
                int lastZero = pos;
                while (true) {
                    if (pos >= length) {
                        pos = lastZero;
                        break;
                    }
                    char ch = value.charAt(pos);
                    if (ch != '0' && ch != '.') {
                        break;
                    }
                    lastZero = pos;
                    pos++;
                }
                if (start != pos) {
                    result = value.substring(0, start) + value.substring(pos);
                }
            }
        }
        return result;
    }

    public SnapshotParser getChartModel() {
        // Created on first use and dropped by onCreate and reset, so after either one the chart
        // data starts again from an empty parser.
        if (chartModel == null) {
            chartModel = new SnapshotParser();
        }
        return chartModel;
    }

    public String getDataName() {
        return bondMessage.getName();
    }

    public String getDisplayPrice() {
        // Once non-empty the value is kept, and reset does not clear it; while it is empty it is
        // computed again on each call, and it stays empty when display prices are disabled.
        if (AppLog.isEmpty(displayPrice)) {
            if (!Control.getInstance().stopAuth().isDisplayPriceDisabled()) {
                displayPrice = StringUtils.extractShortDescription(getRating(), getAddress());
            }
        }
        return displayPrice;
    }

    public String getPriceText() {
        // Falls back in order: the display price when the condition below holds and it is
        // non-empty, otherwise the address, and finally the record key when the chosen text is
        // empty. For example, an empty address with an empty display price yields the key.
        String addr;
        String rating = getRating();
        if ((SecType.FUTURE.getCode() == rating || SecType.FOREX.getCode() == rating || AppLog.isEmpty(getAddress()))
                && AppLog.isNotEmpty(getDisplayPrice())) {
            addr = getDisplayPrice();
        } else {
            addr = getAddress();
        }
        if (AppLog.isEmpty(addr)) {
            addr = getKey();
        }

        return addr;
    }

    public List<String> filterFields(TimeSeriesKey key) {
        // An unknown chart period returns all names for the sec type; a known period with a bar
        // count returns the names without local ones; otherwise it keeps only the names for which
        // the capability map reports the capability.
        List<String> result = new ArrayList<String>();
        CapabilityMap capMap = getCapabilityMap();
        String type = getRating();
        if (!ChartType.isKnownType(key.getPeriod())) {
            result.addAll(capMap.namesFor(type));
        } else if (!AppLog.isEmpty(key.getBarCount())) {
            result.addAll(capMap.namesWithoutLocal(type));
        } else {
            ExpiryData fields = capMap.namesFor(type);
            for (int i = 0; i < fields.size(); i++) {
                String field = fields.nameAt(i);
                if (capMap.hasCapability(type, fields.nameAt(i))) {
                    result.add(field);
                }
            }
        }
        return result;
    }

    public String formatValues(String... fieldIds) {
        // The field ids are passed to the store, which builds the text.
        return bondMessage.getNestedString(fieldIds);
    }

    public String getWeek52High() {
        return week52High;
    }


    public String getWeek52Low() {
        return week52Low;
    }

    public String getAvgVolume() {
        return avgVolume;
    }

    public String getDividend() {
        return dividend;
    }

    public String getGamma() {
        return gamma;
    }

    public String getImpliedVol() {
        return impliedVol;
    }

    public String getOpenInterest() {
        return openInterest;
    }

    public String getDelta() {
        return delta;
    }

    public String getSnapshotTime() {
        return snapshotTime;
    }

    /**
     * Lazily creates a linked record for the same contract spec that shows details.
     */
    public ContractRecord getUnderlyingRecord() {
        if (underlyingRecord == null) {
            // The holder is asked for this record's spec with no further arguments. The new record
            // is marked to show details and pointed back at this one, so each record returns the
            // other without a second lookup.
            underlyingRecord = Control.getInstance().getContractDataHolder().getRecord(getParent(), null, null);
            underlyingRecord.setShowDetails(true);
            underlyingRecord.underlyingRecord = this;
        }
        return underlyingRecord;
    }

    public String getVega() {
        return vega;
    }

    public String getRho() {
        return rho;
    }

    public String getHalt() {
        return halt;
    }

    public String getIndexValue() {
        return indexValue;
    }

    public String getLastSize() {
        return lastSize;
    }

    public String getLastTime() {
        return lastTime;
    }

    public String getCallVolume() {
        return callVolume;
    }

    public String getPutVolume() {
        return putVolume;
    }

    public String getUnderPrice() {
        return underPrice;
    }

    public String getMarkPrice() {
        return markPrice;
    }

    public String getRtVolume() {
        return rtVolume;
    }

    public String getShortable() {
        return shortable;
    }

    public Double getShortFee() {
        return shortFee;
    }

    public String getEstimatedPrice() {
        return estimatedPrice;
    }

    public String getFuturesPrice() {
        return futuresPrice;
    }

    public String getDelayedPrice() {
        return delayedPrice;
    }

    public String getPrevClose() {
        return prevClose;
    }

    public String getLocalizedHeader() {
        // Read by message tag from the override values, not from a field of this class.
        return getOverrideValue(MessageFields.LOCALIZED_HEADER.getTag());
    }

    public String getLocalizedFooter() {
        return getOverrideValue(MessageFields.LOCALIZED_FOOTER.getTag());
    }


    public String getBid2() {
        return bid2;
    }

    public String getAsk2() {
        return ask2;
    }

    public JSONObject getJsonData() {
        return bondMessage.getBondData();
    }

    public String getDataUrl() {
        return bondMessage.getUrl();
    }

    public String getDataTimestamp() {
        return bondMessage.getTimestamp();
    }

    public String getDataKey() {
        return bondMessage.getBondId();
    }

    public String getSplit() {
        return split;
    }

    public String getDividendDate() {
        return dividendDate;
    }

    public String getEarnings() {
        return earnings;
    }

    public String getSector() {
        return sector;
    }

    public String[] getTags() {
        return tags;
    }

    public Boolean getRestricted() {
        return restricted;
    }

    public boolean isRestricted() {
        // Treats a missing value as not restricted.
        return Boolean.TRUE.equals(restricted);
    }

    public String getDataType() {
        return bondMessage.getType();
    }

    public boolean isTradable() {
        return tradable;
    }

    public String getNote() {
        return note;
    }

    public boolean isPinned() {
        // A pinned value that never arrived, or that was ignored because pinning is not supported,
        // reads as false.
        return pinned == null ? false : pinned;
    }

    public String getSizeText() {
        return sizeText;
    }

    public String getTooltip() {
        // In tooltip test mode a fixed long text replaces the stored tooltip, so layouts can be
        // checked with long text.
        return Control.getInstance().isTooltipTestMode() ? "Long tooltip for testing. Click to expand. Long tooltip for testing. Click to expand. Long tooltip for testing. Click to expand. Long tooltip for testing. Click to expand." : tooltip;
    }

    public boolean isShowDetails() {
        return showDetails;
    }

    public boolean isSnapshot() {
        // A snapshot value that never arrived, or that was cleared by reset, reads as false.
        return snapshot == null ? false : snapshot;
    }

    public List<CdSectionWrapperId> getEntries() {
        return entries;
    }

    public void setQuantity(Integer qty) {
        // Not reported to listeners; createRecordDetails sends it only when QUANTITY is
        // subscribed.
        quantity = qty;
    }

    void setNote(String note) {
        this.note = note;
    }

    private void setShowDetails(boolean showDetails) {
        // Used by getUnderlyingRecord; the flag is copied into each market data item built by
        // createRecordDetails.
        this.showDetails = showDetails;
    }

    public void setKeepAlive(boolean keepAlive) {
        // When true, removing the last source neither resets the record nor drops its list.
        this.keepAlive = keepAlive;
    }

    public void setSnapshotRequestTime(long time) {
        // Expected in the clock of System.currentTimeMillis, since getSnapshotAge subtracts it
        // from that clock.
        lastSnapshotRequestTime = time;
    }


    public long getSnapshotAge() {
        // Returns the milliseconds since the last snapshot. While a request is pending, or when
        // the snapshot time is missing, cannot be parsed or the server time difference is unknown,
        // it counts from the request time. Otherwise the server snapshot time is shifted by the
        // difference; for example, time 1,000,000 and difference 500 count from 999,500.
        long now = System.currentTimeMillis();
        long since;
        if (!snapshotPending.get()) {
            if (AppLog.isNotEmpty(snapshotTime)) {
                try {
                    since = Long.parseLong(snapshotTime);
                    long diff = Control.getInstance().getServerTimeDiff();
                    if (diff != Long.MAX_VALUE) {
                        since -= diff;
                    } else {
                        since = lastSnapshotRequestTime;
                    }
                } catch (NumberFormatException ne) {
                    since = lastSnapshotRequestTime;
                    AppLog.debug("parse error for '" + snapshotTime + "' - use m_lastSnapshotRequestTime=" + lastSnapshotRequestTime);
                }
            } else {
                AppLog.debug("no snapshot time - use m_lastSnapshotRequestTime=" + lastSnapshotRequestTime);
                since = lastSnapshotRequestTime;
            }
        } else {
            AppLog.debug("snapshotRequestSent, no yet response - use m_lastSnapshotRequestTime=" + lastSnapshotRequestTime);
            since = lastSnapshotRequestTime;
        }
        return now - since;
    }

    public AtomicBoolean getSnapshotPending() {
        // Returns the flag itself rather than its value, so callers can set it when they send a
        // request; this class only clears it.
        return snapshotPending;
    }

    // identity of the record: its key goes to the server as the server id

    public String getServerId() {
        // Same value as getSessionKey: the record key.
        return getKey();
    }

    public String getSessionKey() {
        return getKey();
    }

    public CapabilityMap getSessionId() {
        // getSessionId, getCapabilityMap and getCapabilities all return the same inherited source.
        return getSource();
    }

    public CapabilityMap getCapabilityMap() {
        return getSource();
    }

    public CapabilityMap getCapabilities() {
        return getSource();
    }

    public String getFieldValue(int fieldId) {
        return getOverrideValue(fieldId);
    }

    // the contract

    public ContractSpec getSymbolCode() {
        return getContractSpec();
    }

    public ContractSpec getContractSpec() {
        // This getter and the ones around it all return the parent spec, which is null for a
        // record without one.
        return getParent();
    }

    public ContractSpec contractSpec() {
        return getParent();
    }

    public ContractSpec getSpec() {
        return getParent();
    }

    public ContractSpec getContract() {
        return getParent();
    }

    public ContractSpec getContractId() {
        return getParent();
    }

    public ContractSpec getLiveRecords() {
        return getParent();
    }

    public String getConidEx() {
        // Null when there is no parent spec; the aliases below and getCode return the same spec
        // string.
        return getParent() != null ? getParent().getSpecString() : null;
    }

    public String conidExchange() {
        return getConidEx();
    }

    public String getConid() {
        return getConidEx();
    }

    public String getConId() {
        return getConidEx();
    }

    public String getContractKey() {
        return getConidEx();
    }

    public String getRecordKey() {
        return getConidEx();
    }

    public ContractSpec getChartKey() {
        return getContractSpec();
    }

    public boolean isCombo() {
        // True only when a parent spec exists and reports legs.
        return getParent() != null && getParent().hasLegs();
    }

    public ContractDetails getContractDetails() {
        // Details are kept as the base class location; the getters and setters below all read or
        // replace that one value.
        return getLocation();
    }

    public ContractDetails contractDetails() {
        return getLocation();
    }

    public ContractDetails getDetails() {
        return getLocation();
    }

    public void setContractDetails(ContractDetails details) {
        setLocation(details);
    }

    public void applyContractDetails(ContractDetails details) {
        setLocation(details);
    }

    /** The legs of a combo as the server tells them (COMBO_LEGS: "Buy 1 AAPL<br>Sell 1 MSFT"), which the legs' views split. */
    public String getLegs() {
        return getOverrideValue(FieldIds.COMBO_LEGS);
    }

    public String getLegsDescription() {
        // Same text as getLegs.
        return getLegs();
    }

    /** The symbol from the server, else the one of the spec. */
    public String getSymbol() {
        String symbol = getOverrideValue(FieldIds.SYMBOL);
        // For example, an empty SYMBOL override falls back to the spec's symbol, and with no
        // parent spec either, the result is null.
        return AppLog.isNotEmpty(symbol) ? symbol : getParent() != null ? getParent().getSymbol() : null;
    }

    public String localSymbol() {
        // Calls the inherited getSubtitle, not this class's subtitle field, whose getter is
        // getSubtitle3.
        return getSubtitle();
    }

    /** The underlying's symbol, which a record's symbol is (a derivative's symbol is its underlying's). */
    public String getUnderlyingSymbol() {
        // Returns exactly what getSymbol returns.
        return getSymbol();
    }

    public boolean hasSubtitle() {
        // Checks the inherited getSubtitle, the same value localSymbol returns.
        return AppLog.isNotEmpty(getSubtitle());
    }

    public String description() {
        return getDescription();
    }

    public String getContractDescription() {
        return getDescription();
    }

    public String getSecTypeCode() {
        // This getter and the three after it, getSide included, all return the rating.
        return getRating();
    }

    public String getSecType() {
        return getRating();
    }

    public String secType() {
        return getRating();
    }

    public String getSide() {
        return getRating();
    }

    public String getExchange() {
        // Null when there is no parent spec; getPrimaryExchange and exchange return the same
        // value.
        return getParent() != null ? getParent().getExchange() : null;
    }

    public String exchange() {
        return getExchange();
    }

    public String getPrimaryExchange() {
        return getExchange();
    }

    public String listingExchange() {
        // Prefers the listing exchange from loaded details and otherwise uses the spec's exchange.
        return getContractDetails() != null ? getContractDetails().getListingExchange() : getExchange();
    }

    public List<CdSectionWrapperId> sectionsToShow() {
        // The entries set from the ENTRIES field, or null when none have resolved yet.
        return getEntries();
    }

    public String getAccountKey() {
        // The owner name, which clearTradeFields and reset clear.
        return getOwnerName();
    }

    // prices

    public String getLastPrice() {
        // getLastPrice, getValue, getPrimaryText and getDisplayText all read the LAST_PRICE
        // override field.
        return getOverrideValue(FieldIds.LAST_PRICE);
    }

    public String getValue() {
        return getOverrideValue(FieldIds.LAST_PRICE);
    }

    public String getPrimaryText() {
        return getOverrideValue(FieldIds.LAST_PRICE);
    }

    public String getDefaultPriceText() {
        // Returns the cached display price, which is computed on demand and may stay empty.
        return getDisplayPrice();
    }

    public String getIvLast() {
        // The implied volatility stored from the IMPLIED_VOL message field.
        return getImpliedVol();
    }

    // market data fields kept by their field id

    public String getIvChange() {
        // These values are read by field id from the override values and are not stored in fields
        // of this class.
        return getOverrideValue(FieldIds.IV_CHANGE);
    }

    public String getIvClose() {
        return getOverrideValue(FieldIds.IV_CLOSE);
    }

    public String getIvLastHistVolPct() {
        return getOverrideValue(FieldIds.IV_LAST_HIST_VOL_PCT);
    }

    public String getHistVolPct() {
        return getOverrideValue(FieldIds.HIST_VOL_PCT);
    }

    public String getHistVolClosePct() {
        return getOverrideValue(FieldIds.HIST_VOL_CLOSE_PCT);
    }

    public String getOptVolume() {
        return getOverrideValue(FieldIds.OPT_VOLUME);
    }

    public String getOptVolumeChangePct() {
        return getOverrideValue(FieldIds.OPT_VOLUME_CHANGE_PCT);
    }

    public String getPutCallInterest() {
        return getOverrideValue(FieldIds.PUT_CALL_INTEREST);
    }

    public String getPutCallVolume() {
        return getOverrideValue(FieldIds.PUT_CALL_VOLUME);
    }

    public String getPriceChange() {
        return getOverrideValue(FieldIds.CHANGE);
    }

    public boolean isHalted() {
        // For example, "1" gives true, while "0", an empty string or null gives false.
        return AppLog.isNotEmpty(halt) && !"0".equals(halt);
    }

    // market data availability: set by the screens or sent with the record's fields

    public void setMktDataAvailability(String code) {
        // A non-empty code here takes precedence over the AVAILABILITY field the server sends.
        mktDataAvailability = code;
    }

    public String getMktDataAvailability() {
        // The many aliases below all return this same value.
        return AppLog.isNotEmpty(mktDataAvailability) ? mktDataAvailability : getOverrideValue(FieldIds.AVAILABILITY);
    }

    public String mktDataAvailability() {
        return getMktDataAvailability();
    }

    public String getMktDataType() {
        return getMktDataAvailability();
    }

    public String getRecordType() {
        return getMktDataAvailability();
    }

    public String getPermissionKey() {
        return getMktDataAvailability();
    }

    public String getDataAvailability() {
        return getMktDataAvailability();
    }

    public String getDataAvailabilityCode() {
        return getMktDataAvailability();
    }

    public String getMarketDataCode() {
        return getMktDataAvailability();
    }

    public String getMarketData() {
        return getMktDataAvailability();
    }

    public String getAvailabilityKey() {
        return getMktDataAvailability();
    }

    public String getAvailabilityGroup() {
        return getMktDataAvailability();
    }

    public String getDisplayText() {
        return getLastPrice();
    }

    public String getQuoteStatus() {
        return getMktDataAvailability();
    }

    public String getStatusCode() {
        return getMktDataAvailability();
    }

    public String getStatusText() {
        return getMktDataAvailability();
    }

    public String getFactor() {
        return getMktDataAvailability();
    }

    public boolean isDelayed() {
        // Decided from the same availability code that getMktDataAvailability returns.
        return MktDataAvailability.isDelayedOrFrozen(getMktDataAvailability());
    }

    // subscribers

    public void addDispatcher(RequestSource source) {
        // These subscriber methods all call addList or removeList without force, so a change may
        // trigger an account summary request.
        addList(source);
    }

    public void removeDispatcher(RequestSource source) {
        removeList(source);
    }

    public void addListener(RequestSource source) {
        addList(source);
    }

    public void removeListener(RequestSource source) {
        removeList(source);
    }

    public void subscribe(RequestSource source) {
        addList(source);
    }

    public void unsubscribe(RequestSource source) {
        removeList(source);
    }

    /** The code of the record's contract or account: the spec it was made for. */
    public String getCode() {
        // Same value as getConidEx: the parent spec string, or null without a parent.
        return getParent() != null ? getParent().getSpecString() : null;
    }

    /** The account data of the record, as its last update carried it. */
    public String getDataSource() {
        // Read from the ACCOUNT_DATA override field as the last update set it.
        return getOverrideValue(FieldIds.ACCOUNT_DATA);
    }

    public String getAccount() {
        return getOverrideValue(FieldIds.ACCOUNT);
    }

    public void setAvailableChartPeriods(String availableChartPeriods) {
        // Does nothing before details are loaded; otherwise it updates the periods on the object
        // that getContractDetails returns.
        ContractDetails details = getContractDetails();
        if (details != null) {
            details.setAvailableChartPeriods(availableChartPeriods);
        }
    }
}
