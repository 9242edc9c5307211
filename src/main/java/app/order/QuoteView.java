/*
 * Defines a wide set of untyped display values and two ways to supply them. GuardedQuoteView reads
 * each value from an OrderStatusSubscription on every call. Most of its getters return null or
 * false until that subscription reports an order status. When an OrderRulesResponse is set, it
 * uses that response to parse price texts and to resolve order types. FallbackQuoteView computes
 * its values once in its constructor from an OrderRulesResponse, a price, a side and a percent
 * mode, and then returns those fixed fields. GuardedQuoteView also uses the static helpers on
 * FallbackQuoteView to decide whether an order type counts as plain.
 */
package app.order;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationMethod;
import account.AllocationProperties;
import app.control.Control;
import app.control.FormattedPrice;
import app.core.AppLog;
import java.util.ArrayList;
import java.util.List;

public interface QuoteView {

	public Object getSubtitle();

	public Object getHaltReason();

	public Object getNextOpen();

	public Object getVolume();

	public boolean isTradable();

	public Object getHighLimit();

	public Object getLowLimit();

	public Object getTurnover();

	public Object getMarketCap();

	public Integer getRank();

	public Object getChangeType();

	public Object getChangeLimit();

	public Object getSectorCode();

	public Object getTagsRaw();

	public Object getListingDate();

	public Object getIndustry();

	public Object getStatusText();

	public Object getValueMap();

	public Object getTagIds();

	public Object getCurrency();

	public Object getBoardLot();

	public Object isSuspended();

	public Object getFlagCode();

	public Object isAdjusted();

	public Boolean isDelisted();

	public Object getRatingLabel();

	public Double applyDividend(Double amount);

	public boolean isAvailable();

	public boolean isOutdated();

	public boolean isHalted();

	public boolean isFlagged();

	public Object getDisplayName();

	public Object getLastPrice();

	public Object getBidPrice();

	public Object getHighPrice();

	public Object getLowPrice();

	public Object getAskPrice();

	public Object getOrderType();

	public Object getSymbol();

	public Object getChange();

	public Object getChangePercent();

	public Object getNominal();

	public Object getChangeRatio();

	public Object getMarketValue();

	public Object getAmount();

	public Object getTurnoverRate();

	public Object getBidPriceLabel();

	public Object getPreviousPrice();

	public Object getHighest();

	public Object getTrailingUnit();

	public Object getLastTrade();

	public boolean isVisible();

	public Object getCaption();

	public Object getTradeStatus();

	public boolean hasStatus();

	public Object getAccount();

	public Object getManualOrderTime();

	/**
	 * Nothing is cached: every getter reads the subscription again. The config can be replaced
	 * with setConfig, and it is used only for price-text parsing and order-type lookup.
	 */
	public static class GuardedQuoteView implements QuoteView {
	    private final OrderStatusSubscription source;
		private OrderRulesResponse config;
		/**
		 * isTradable compares against this character. The field is static and not final, so every
		 * instance shares one value.
		 */
		private static char expectedFlag = 'Y';

		public GuardedQuoteView(OrderStatusSubscription status, OrderRulesResponse config) {
			this.source = status;
			this.config = config;
		}

		public void setConfig(OrderRulesResponse config) {
			this.config = config;
		}

		/**
		 * Most getters use this as their gate. A null source, or one without an order status,
		 * makes them return null or false.
		 */
		public boolean isAvailable() {
			return source != null && source.hasOrderStatus();
		}

		/**
		 * A null open flag counts as halted, but only while the status is available. An
		 * unavailable view is never halted.
		 */
		public boolean isHalted() {
			return isAvailable() && (source.isOpenFlag() == null || !source.isOpenFlag().booleanValue());
		}

		/**
		 * A null reduce-only value defaults to false.
		 */
		public boolean isFlagged() {
			return isAvailable() && AppLog.orDefaultBoolean(source.isReduceOnly(), false);
		}

		/**
		 * With no status, or with an empty account key, this falls back to the control's selected
		 * account. Otherwise the allocation is looked up by that key.
		 */
		public Object getDisplayName() {
			String key = isAvailable() ? source.getAccount() : null;
			if (AppLog.isEmptyText(key))
				return Control.getInstance().getSelectedAccount();
			return AllocationDataHolder.findAllocationByKey(key);
		}

		public Object getLastPrice() {
			return isAvailable() ? source.getSide() : null;
		}

		public Object getBidPrice() {
			return isAvailable() ? source.getDisplaySize() : null;
		}

		public Object getAskPrice() {
			return isAvailable() ? source.getOptionAccount() : null;
		}

		public Object getChange() {
			return isAvailable() ? source.getChangeValue() : null;
		}

		public Object getVolume() {
			return isAvailable() ? source.getLimitPriceOffset() : null;
		}

		/**
		 * The size is returned as a Double whatever its Number type, so a size of 5 comes back as
		 * 5.0. A null size stays null.
		 */
		public Object getChangePercent() {
			Number value = isAvailable() ? source.getSize() : null;
			return value != null ? value.doubleValue() : null;
		}

		/**
		 * When unavailable this returns null rather than false.
		 */
		public Boolean isDelisted() {
			return isAvailable() ? Boolean.valueOf(source.hasCashQuantity()) : null;
		}

		public Object getNominal() {
			return isAvailable() ? source.getOffsetAmount() : null;
		}

		public Object getPreviousPrice() {
			return isAvailable() ? source.getTif() : null;
		}

		public Object getHighest() {
			return isAvailable() ? source.getTrailingAmount() : null;
		}

		public Object getTrailingUnit() {
			return isAvailable() ? source.getTrailingAmountUnit() : null;
		}

		/**
		 * Scales the offset by 100, so an offset of 0.5 gives 50.0.
		 */
		public Object getChangeRatio() {
			Double ratio = isAvailable() ? source.getOffsetPercent() : null;
			return ratio != null ? ratio.doubleValue() * 100D : null;
		}

		/**
		 * With a config, the text is parsed by the config's pricing rules into a Double, or null
		 * when parsePrice gives null. Without a config, the raw String is returned. The result
		 * type therefore depends on whether a config is set.
		 */
		public Object getBidPriceLabel() {
			String text = isAvailable() ? source.getBidPriceText() : null;
			if (text == null)
				return null;
			return config != null ? lookupValue(text) : text;
		}

		/**
		 * Parses the same way as getBidPriceLabel.
		 */
		public Object getHighPrice() {
			String text = isAvailable() ? source.getHighPriceText() : null;
			if (text == null)
				return null;
			return config != null ? lookupValue(text) : text;
		}

		/**
		 * Parses the same way as getBidPriceLabel.
		 */
		public Object getLowPrice() {
			String text = isAvailable() ? source.getLowPriceText() : null;
			if (text == null)
				return null;
			return config != null ? lookupValue(text) : text;
		}

		/**
		 * A missing or empty name gives null. With a config, the name is looked up in
		 * config.getOrderTypeObjects(false). An unmatched name, or any name when there is no
		 * config, is wrapped in a new OrderType, so a non-empty name never yields null.
		 */
		public Object getOrderType() {
			String name = isAvailable() ? source.getOrderType() : null;
			if (AppLog.isEmptyText(name))
				return null;
			OrderType match = config == null ? 
					new OrderType(name)
					: config.getOrderTypeObjects(false).getByOrderType(name);
			return match == null ? new OrderType(name) : match;
		}

		public String getSymbolLabel() {
			return isAvailable() ? source.getSymbolText() : null;
		}

		public Object getMarketValue() {
			return isAvailable() ? source.getMarketValue() : null;
		}

		public Object getAmount() {
			return isAvailable() ? source.getAmountValue() : null;
		}

		public Object getRatingLabel() {
			return isAvailable() ? source.getRatingValue() : null;
		}

		public Object getTurnoverRate() {
			return isAvailable() ? source.getTurnoverRateValue() : null;
		}

		public Object getLastTrade() {
			return isAvailable() ? source.getOrderStatus() : null;
		}

		public Object getCaption() {
			return isAvailable() ? source.getParentOrderId() : null;
		}

		public Object isSuspended() {
			return isAvailable() ? source.getUsePriceManagementAlgo() : null;
		}

		public Object getChangeType() {
			return getColorType();
		}

		public Object getChangeLimit() {
			return getPctLimit();
		}

		/**
		 * Maps the allocation character through AllocationMethod.fromKey. A missing character
		 * gives null.
		 */
		public AllocationMethod getColorType() {
			Character code = isAvailable() ? source.getAllocationMethod() : null;
			return code != null ? AllocationMethod.fromKey(code.charValue()) : null;
		}

		public Double getPctLimit() {
			return isAvailable() ? source.getAllocationPctChange() : null;
		}

		public Object getSymbol() {
			return getSymbolLabel();
		}

		/**
		 * This repeats the callers' config check, so calling it without a config returns null
		 * instead of throwing.
		 */
		private Double lookupValue(String text) {
			FormattedPrice adapted = config != null ? config.pricingRules().parsePrice(text) : null;
			return adapted != null ? adapted.getBoxedValue() : null;
		}

		@Override
		public Object getCurrency() {
			return isAvailable() ? source.getCurrencyCode() : null;
		}

		@Override
		public Object getBoardLot() {
			return null;
		}

		@Override
		public Object getFlagCode() {
			return null;
		}

		@Override
		public Object getValueMap() {
			return isAvailable() ? source.getAttributes() : null;
		}

		@Override
		public Object getSubtitle() {
			return null;
		}

		@Override
		public Object getHaltReason() {
			return null;
		}

		@Override
		public Object getNextOpen() {
			return null;
		}

		@Override
		public Object getHighLimit() {
			return null;
		}

		@Override
		public Object getLowLimit() {
			return null;
		}

		@Override
		public Object getTurnover() {
			return null;
		}

		@Override
		public Object getMarketCap() {
			return null;
		}

		@Override
		public Integer getRank() {
			return isAvailable() ? source.getRankValue() : null;
		}

		@Override
		public Object getSectorCode() {
			return null;
		}

		@Override
		public Object getTagsRaw() {
			return null;
		}

		@Override
		public Object getListingDate() {
			return null;
		}

		@Override
		public Object getIndustry() {
			return null;
		}

		@Override
		public Object getStatusText() {
			return isAvailable() ? source.getOrderStatus() : null;
		}

		@Override
		public Object getTagIds() {
			String raw = isAvailable() ? source.getTagIdsRaw() : null;
			// Ids are separated by the ASCII record separator character.
			if (!AppLog.hasText(raw) || AppLog.isSeparatorString(raw, "\u001e"))
				return null;
			String[] parts = raw.split("\u001e");
			// String.split drops trailing empty strings, so a text made only of separators yields
			// an empty array and ends here with null.
			if (parts.length <= 0)
				return null;
			// For example, parts "12", "" and "7" from a doubled separator become [12, 7].
			List<Integer> ids = new ArrayList<Integer>();
			// Empty parts, such as one between two adjacent separators, are skipped; any other
			// part must be a decimal integer, or Integer.parseInt throws NumberFormatException.
			for (String part : parts)
				if (!part.isEmpty())
					ids.add(Integer.parseInt(part));
			return ids;
		}

		@Override
		public boolean isOutdated() {
			// No attachment is passed here, so the result rests only on whether getOrderType is
			// plain per isEmptyValue. A resolved OrderType is judged by its type code.
			return FallbackQuoteView.isVisibleValue(false, getOrderType());
		}

		@Override
		public Object isAdjusted() {
			return null;
		}

		@Override
		public boolean isTradable() {
			Character flag = isAvailable() ? source.getTradableFlag() : null;
			// Only an exact 'Y' counts. A lowercase flag or a missing one gives false.
			return flag != null && flag.charValue() == expectedFlag;
		}

		@Override
		public Object getTradeStatus() {
			return null;
		}

		/**
		 * Cash is added only to a positive amount: an amount of 200 with cash of 50 gives 250. A
		 * zero or negative amount, null cash or an unavailable status returns cash unchanged.
		 */
		@Override
		public Double applyDividend(Double cash) {
			if(cash != null && isAvailable() && source.getAmountValue() != null) {
				double value = source.getAmountValue().doubleValue();
				if(value > 0D)
					return Double.valueOf(value + cash);
			}
			return cash;
		}

		@Override
		public boolean isVisible() {
			// A missing visibility flag counts as visible, and so does an unavailable status.
			Boolean flag = isAvailable() ? source.getVisibleFlag() : null;
			return flag == null || flag.booleanValue();
		}

		@Override
		public boolean hasStatus() {
			return isAvailable();
		}

		@Override
		public Object getAccount() {
			return getDisplayName();
		}

		@Override
		public Object getManualOrderTime() {
			return isAvailable() ? source.getManualOrderTime() : null;
		}

	}

	/**
	 * A snapshot built once from order rules. Every field is set in the constructor and there are
	 * no setters, so later config changes reach only new instances.
	 */
	public static class FallbackQuoteView implements QuoteView {
		private final OrderTypeConfigList delegate;
		/**
		 * percent selects the percent-change mode used throughout. noData marks rules that carried
		 * error text.
		 */
		private final boolean percent, noData;
		private boolean suspended, hasMeta;
		/**
		 * primary is the main preset. secondary and tertiary hold its profit-taker and stop-loss
		 * attachments, and they are set only when the price rules supply a preset.
		 */
		private OrderPreset primary, secondary, tertiary;
		private final Boolean listed;
		private final Double priceBase, priceCeiling;
		/**
		 * Both constructor paths overwrite this initial value.
		 */
		private String label = TimeInForce.DAY.getApiName();
	    private final Account formatter;

		/**
		 * The config is dereferenced before any check, so a null config throws
		 * NullPointerException.
		 */
		public FallbackQuoteView(OrderRulesResponse config, Double price, char side, boolean percent, Account formatter) {
			this.hasMeta = false;
			this.delegate = config.getOrderTypeObjects(true);
			this.percent = percent;
	        this.formatter = formatter;
			PriceRules meta = config.getPriceRules();
			// With pricing disabled on the controller, or with no price rules, values come from
			// the config's position, order size and minimum size under DAY time in force. In that
			// case no attachments are set and listed is false.
			if(!Control.getInstance().getController().isPricingEnabled() || meta == null) {
				this.primary = OrderPreset.fromPosition(config, side);
				this.priceBase = price == null ? config.getOrderSize() : price;
				this.priceCeiling = config.getMinSize();
				this.label = TimeInForce.DAY.getApiName();
				this.suspended = false;
				this.listed = Boolean.valueOf(false);
				this.noData = false;
				return;
			}
			Double value = meta.getSizeValue(), cash = meta.getCashSizeValue();
			// When the size value is unset but a cash size is set, the cash size is used and
			// listed records that. For example, an unset size with a cash size of 500 gives a
			// value of 500 and listed true.
			boolean flag = AppLog.isNullOrUnset(value) && !AppLog.isNullOrUnset(cash);
			this.listed = Boolean.valueOf(flag);
			if(flag)
				value = cash;
			flag = meta.isCloseFlag();
			// The supplied price wins only in percent mode, when it is non-null and the close flag
			// with a value does not override it. Percent true, close false and price 10 give 10.
			// Percent false gives the rules' value whatever the price.
			this.priceBase = !this.percent || (flag && value != null) || price == null ? value : price;
			// In percent mode the ceiling comes from the rules' dsz value only with the close
			// flag, and otherwise from the config's minimum size. Outside percent mode it always
			// comes from the dsz value.
			this.priceCeiling = this.percent ? 
							(flag ? meta.getDszValue() : config.getMinSize())
							: meta.getDszValue();
			this.label = meta.getBaseRule().getApiName();
			this.suspended = meta.isPmAlgo();
			OrderPreset preset = meta.getPreset();
			// A preset supplies its profit taker and stop loss as attachments and sets hasMeta.
			// Without one, primary is an empty preset and both attachments stay null.
			if(preset != null) {
				this.primary = preset;
				this.secondary = primary.getProfitTaker();
				this.tertiary = primary.getStopLoss();
				this.hasMeta = true;
			}else {
				this.primary = new OrderPreset();
			}
			// Error text in the rules sets noData, which makes isOutdated return false.
			this.noData = AppLog.hasText(meta.getErrorText());
		}

		@Override
		public boolean isHalted() {
			// True whenever the order type list taken with getOrderTypeObjects(true) is non-empty.
			return !delegate.isEmpty();
		}

		@Override
		public Object getSubtitle() {
			return tertiary != null ? tertiary.getStopPrice() : null;
		}

		@Override
		public Object getHaltReason() {
			// Without a stop-loss attachment, the API name of the default STOP order type is
			// reported.
			OrderType2 direction = tertiary != null ? 
								tertiary.getOrderType()
								: StopType.STOP.getOrderType();
			return direction != null ? direction.getApiName() : null;
		}

		@Override
		public boolean isTradable() {
			return false;
		}

		@Override
		public Object getVolume() {
			return null;
		}

		@Override
		public Object getNextOpen() {
			return tertiary != null ? tertiary.getLimitPrice() : null;
		}

		@Override
		public boolean isFlagged() {
			return false;
		}

		@Override
		public Object getHighLimit() {
			// getHighLimit, getLowLimit and getPreviousPrice all return this time-in-force API
			// name.
			return label;
		}

		@Override
		public Object getLowLimit() {
			return label;
		}

		@Override
		public Object getTurnover() {
			// The result is autoboxed to Boolean and is false when there is no profit-taker
			// attachment.
			return secondary != null && secondary.isOrthogonal();
		}

		@Override
		public Object getMarketCap() {
			// The result is false when there is no stop-loss attachment.
			return tertiary != null && tertiary.isOrthogonal();
		}

		@Override
		public Integer getRank() {
			return null;
		}

		@Override
		public Object getChangeLimit() {
			// Returns a fixed -100 in percent mode and null otherwise.
			return percent ? -100D : null;
		}

		@Override
		public Object getListingDate() {
			// The attachment's type is passed only outside percent mode. In percent mode, or
			// without a stop loss, forOrderType receives null.
			OrderType2 direction = !percent && tertiary != null ? 
								tertiary.getOrderType()
								: null;
			return AttachOrderDisplay.forOrderType(direction);
		}

		@Override
		public Object getStatusText() {
			// Returns "true" or "false" as text, not as a Boolean.
			return Boolean.toString(hasMeta);
		}
		
		@Override
		public Object getBoardLot() {
			return null;
		}

		@Override
		public Object getFlagCode() {
			// getFlagCode, isAdjusted and isSuspended all return the isPmAlgo value taken from the
			// rules.
			return suspended;
		}

		@Override
		public Object isAdjusted() {
			return suspended;
		}

		@Override
		public Boolean isDelisted() {
			return listed;
		}
		
		@Override
		public Object getTagIds() {
			return null;
		}
		
		@Override
		public Object getLastPrice() {
			return null;
		}

		@Override
		public Object getHighPrice() {
			return primary.getLimitPrice();
		}
		
		@Override
		public Object getTagsRaw() {
			// Passes the same way as getListingDate, but uses the profit-taker attachment.
			OrderType2 type = !percent && secondary != null ? 
								secondary.getOrderType()
								: null;
			return AttachOrderDisplay.forOrderType(type);
		}

		@Override
		public Object getLowPrice() {
			return primary.getPctChange();
		}

		@Override
		public Object getBidPrice() {
			return priceCeiling;
		}

		@Override
		public Object getDisplayName() {
			return formatter;
		}
		
		@Override
		public Object getChangePercent() {
			return priceBase;
		}

		@Override
		public Object getCurrency() {
			return null;
		}

		@Override
		public Object getTurnoverRate() {
			return null;
		}

		@Override
		public Double applyDividend(Double cash) {
			return cash;
		}

		@Override
		public Object getChangeType() {
			// Percent mode always reports PctChange. Otherwise this gives the account's allocation
			// method, or null when there is no account or no details.
			if(percent)
				return AllocationMethod.PctChange;
			AllocationProperties method = formatter != null ? formatter.getDetails() : null;
			return method != null ? method.getMethod() : null;
		}

		@Override
		public boolean isAvailable() {
			return true;
		}

		@Override
		public Object getChange() {
			return primary.isOrthogonal();
		}

		@Override
		public Object isSuspended() {
			return suspended;
		}

		@Override
		public Object getPreviousPrice() {
			return label;
		}

		@Override
		public Object getHighest() {
			return primary.getTrailAmount();
		}

		@Override
		public Object getTrailingUnit() {
			return primary.getTrailUnit();
		}

		@Override
		public Object getChangeRatio() {
			return 0D;
		}

		@Override
		public Object getNominal() {
			return primary.getRateOfAdjust();
		}

		@Override
		public Object getAmount() {
			return null;
		}

		@Override
		public Object getMarketValue() {
			return null;
		}

		@Override
		public Object getLastTrade() {
			// Returns an empty string rather than null.
			return "";
		}

		@Override
		public boolean isVisible() {
			return false;
		}

		@Override
		public Object getIndustry() {
			return null;
		}

		@Override
		public Object getRatingLabel() {
			return null;
		}

		@Override
		public Object getSectorCode() {
			return primary.getInvalidFields();
		}

		@Override
		public Object getValueMap() {
			return null;
		}

		@Override
		public boolean isOutdated() {
			// Outdated only when there is no error text, no attachment, and a plain primary order
			// type. With either attachment it is false.
			return !noData && isVisibleValue(secondary != null || tertiary != null, getOrderType());
		}
		/**
		 * Accepts three shapes. An OrderType is judged by its type code and an OrderType2
		 * directly. Anything else is converted to text and parsed by API name, and a null-like
		 * value is passed on as null.
		 */
		public static boolean isEmptyValue(Object value) {
			if(value instanceof OrderType)
				return isSentinel(((OrderType)value).getTypeCode());
			if(value instanceof OrderType2)
				return isSentinel((OrderType2)value);
			return isSentinel(!AppLog.isNullObject(value) ? 
						OrderType2.fromApiName(AppLog.toText(value))
						: null);
		}

		// True for a missing type and for plain limit or market orders.
		private static boolean isSentinel(OrderType2 value) {
			return OrderType2.isNone(value)
					|| AppLog.equalsValue(OrderType2.LIMIT, value)
					|| AppLog.equalsValue(OrderType2.MARKET, value);
		}

		public static boolean isVisibleValue(boolean hasPreset, Object price) {
			// Any attachment makes this false, whatever the order type.
			return !hasPreset && isEmptyValue(price);
		}

		@Override
		public Object getOrderType() {
			return primary.getOrderType();
		}

		@Override
		public Object getBidPriceLabel() {
			return primary.getStopPrice();
		}

		@Override
		public Object getCaption() {
			return null;
		}

		@Override
		public Object getSymbol() {
			return null;
		}

		@Override
		public Object getTradeStatus() {
			return secondary != null ? secondary.getLimitPrice() : null;
		}

		@Override
		public Object getAskPrice() {
			// Returns a new boxed 'c' on each call, so compare the result with equals rather than
			// ==.
			return new Character('c');
		}

		@Override
		public boolean hasStatus() {
			return isAvailable();
		}

		@Override
		public Object getAccount() {
			return formatter;
		}

		@Override
		public Object getManualOrderTime() {
			return null;
		}
		
	}

}
