/*
 * Changes the price of an existing order. Rules for the contract are taken from the quote cache
 * when the placer is built. requestAndPlace validates the new price and subscribes to the order's
 * status; once the subscription starts, it rebuilds the order from the subscription with the new
 * price and places it. All other subscription events go to the controller's order listener.
 */
package atws.shared.activity.booktrader;

import app.order.QuoteCache;
import app.order.OrderRulesResponse;
import app.order.OrderStatusSubscription;
import app.order.MarketDataListener;
import app.order.ContractDetails;
import app.control.Control;
import app.control.PriceRule;
import app.control.FormattedPrice;

import java.util.Hashtable;

/**
 * BookTrader. Order placement logic.
 */
public class BookTraderOrderPlacer {
	private BookTraderModifyController controller;
	/**
	 * Null when the quote cache has no rules for the contract; placeOrder reads its pricing rules.
	 */
	private final OrderRulesResponse rules;
	/**
	 * -1 marks a price that has not been set.
	 */
	private double priceValue = -1;

	public BookTraderOrderPlacer(BookTraderModifyController controller, String conidEx) {
		this.controller = controller;
		rules = QuoteCache.getOrderRules(conidEx);
	}

	public OrderRulesResponse getRules() {
		return rules;
	}

	public double getPrice() {
		return priceValue;
	}

	public void setPrice(double value) {
		priceValue = value;
	}

	/**
	 * An invalid price returns before anything is subscribed, and dialogs are refreshed before the
	 * subscription starts.
	 */
	public void requestAndPlace(final Long orderId, final double price) {
		if (!controller.isValidPrice(price)) {
			return;
		}
		final OrderStatusSubscription subscription = new OrderStatusSubscription(orderId);
		controller.refreshDialogs();
		subscription.subscribe(new MarketDataListener() {
			@Override
			public void onError(String errorMessage) {
				controller.getOrderListener().onError(errorMessage);
			}

			@Override
			public void onStart() {
				placeOrder(subscription, price);
			}

			@Override
			public void onStop() {
				controller.getOrderListener().onStop();
			}

			@Override
			public void onData(Hashtable hashtable, Long reqId, Long update) {
				controller.getOrderListener().onData(hashtable, reqId, update);
			}
		}, false, 30000L);
	}

	protected void placeOrder(OrderStatusSubscription subscription, double value) {
		PriceRule priceRules = rules.pricingRules();
		// The first price comes from the new value; the second is parsed from the subscription's
		// existing stop price text and may be null. The arguments follow the order fields that
		// OrderFields maps each constructor slot to.
		ContractDetails contractDetails = new ContractDetails(subscription.getAccount(), subscription.getConId(), subscription.getSide(), subscription.getTotalSize(), subscription.getDisplaySize(),
				subscription.getOrderType(), value, findPrice(subscription.getBidPriceText(), priceRules), subscription.getOffsetAmount(), subscription.getOffsetPercent(), subscription.getTrailingAmount(),
				subscription.getTif(), subscription.getStartTime(), subscription.getEndTime(), subscription.getOrderId(), subscription.getOutsideRth(), subscription.getOptionAccount(),
				subscription.getLocalOrderId(), subscription.getParentOrderId(), Boolean.FALSE, subscription.getLimitPriceOffset(), subscription.getTrailingAmountUnit(), null, subscription.getUsePriceManagementAlgo(), false);
		// The rebuilt order is marked valid and tagged with the "mBook" sector before it is handed
		// to the control with the controller's listener.
		contractDetails.setValid(Boolean.TRUE);
		contractDetails.setSector("mBook");
		Control.getInstance().placeOrder(contractDetails, controller.getOrderListener());
	}

	/**
	 * Returns null when the rules cannot parse the text, otherwise the boxed value.
	 */
	private Double findPrice(String priceText, PriceRule priceRules) {
		FormattedPrice price = priceRules.parsePrice(priceText);
		return price == null ? null : price.getBoxedValue();
	}
}
