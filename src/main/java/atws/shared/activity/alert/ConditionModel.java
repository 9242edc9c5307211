/*
 * Holds the contract chosen for a price condition and fetches that contract's order rules, then
 * derives the price value from them. subscribe must run first, because it creates the progress,
 * action and text dialog states that requestOrderRules and sendMessage use. startWith or
 * applyResult sets contractKey, requestOrderRules shows progress and calls fetchOrderRules, and on
 * success the rules are stored and the action state starts. That action sets priceValue and calls
 * the AlertView's processPriceRules; on error, a text dialog leads to discardAndFinish.
 */
package atws.shared.activity.alert;

import android.app.Activity;

import app.control.Control;
import app.control.PriceRule;
import app.core.AppLog;
import app.core.StringUtils;
import data.quote.Quote;
import app.order.DataListener;
import app.order.OrderRulesResponse;

import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.ActivityStateBinder.ActionState;
import atws.shared.activity.base.ActivityStateBinder.ProgressDialogState;
import atws.shared.activity.base.ActivityStateBinder.TextDialogState;
import atws.shared.activity.contracts.ContractSelectedParcelable;

public class ConditionModel {

	private ProgressDialogState subscriptionKey;
	private ActionState subscriptionId;
	private TextDialogState callbacks;
	private final ActivityStateBinder subscriptionHost;
	AlertView activityHost;

	private String contractKey;
	private String contractId;
	/**
	 * Price derived from the order rules; getPriceValue reports 0 until it is set.
	 */
	Double priceValue;
	OrderRulesResponse orderRules;

	/**
	 * Price text from a stored condition, parsed with the rules once they arrive and then cleared.
	 */
	String pendingPriceRule;
	private Integer percentValue;
	/**
	 * Id of the outstanding order rules request, null when none is in flight.
	 */
	private String pendingRequest;

	public ConditionModel(ActivityStateBinder<?> host, AlertView aHost) {
		subscriptionHost = host;
		activityHost = aHost;
	}

	public String getKey() {
		return contractKey;
	}

	public String getContractId() {
		return contractId;
	}

	boolean priceRulesApplied = false;
	public boolean isPriceRulesApplied() {
		return priceRulesApplied;
	}


	public double getPriceValue() {
		return priceValue != null ? priceValue : 0;
	}

	public int getPercentValue() {
		// Defaults to 10 until a value is set.
		return percentValue != null ? percentValue : 10;
	}

	public PriceRule getOrderRules() {
		return orderRules == null ? null : orderRules.pricingRules();
	}

	/**
	 * The progress state's runnable finishes the activity if one is attached. The action state
	 * turns loaded rules into priceValue, preferring pendingPriceRule over the rules' limit price.
	 */
	public void subscribe() {
		subscriptionKey = subscriptionHost.new ProgressDialogState(true, new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
		});

		subscriptionId = subscriptionHost.new ActionState() {
			@Override
			protected void onAction() {
				if (orderRules != null) {
					priceRulesApplied = true;
					if (pendingPriceRule != null) {
						priceValue = getOrderRules().parsePrice(pendingPriceRule).getValue();
						pendingPriceRule = null;
					} else {
						priceValue = orderRules.getLimitPrice();
					}
					activityHost.processPriceRules();
				}
			}
		};

		callbacks = subscriptionHost.new TextDialogState();
	}

	/**
	 * Requires loaded order rules; it rounds the rules' price increment for the quantity to their
	 * denominator.
	 */
	public double getPriceFor(double quantity) {
		return getOrderRules().roundToDenominator(orderRules.priceIncrementFor(quantity)).getValue();
	}

	/**
	 * Only the first value is kept; later calls are ignored.
	 */
	public void setPercentValue(int percentValue) {
		if (this.percentValue == null) {
			this.percentValue = percentValue;
		}
	}

	/**
	 * Ignored once a contract is set, so a repeated onCreate does not reset a contract that was
	 * already chosen.
	 */
	public void startWith(String symbol, String exchange, String value) {
		if (contractKey == null) {
			contractKey = symbol;
			contractId = exchange;
			pendingPriceRule = value;
			requestOrderRules();
		}
	}

	/**
	 * Builds the display id from the quote: symbol "IBM" with label "NASDAQ" gives "IBM NASDAQ", a
	 * label that already contains the symbol is used alone, an empty label leaves "IBM", and a
	 * non-empty suffix is appended after a space. Clearing orderRules forces a fresh fetch for the
	 * new contract.
	 */
	public void applyResult(ContractSelectedParcelable cp) {
		contractKey = cp.getQuoteId();
		Quote q = cp.getQuote();
		String label = q.getLabel();
		String symbol = q.getSymbol();

		if (!AppLog.isEmpty(label)) {
			if (!label.contains(symbol)) {
				contractId = symbol + " " + label;
			} else {
				contractId = label;
			}
		} else {
			contractId = symbol;
		}

		if (AppLog.isNotEmpty(q.getSuffix())) {
			contractId = StringUtils.concat(contractId, " ", q.getSuffix());
		}
		orderRules = null;
		requestOrderRules();
	}

	public void sendMessage(String message) {
		callbacks.showText(message);
	}

	/**
	 * Fetches only when a contract is set and no rules are held; it shows progress and marks the
	 * price rules unapplied until the action state runs.
	 */
	private void requestOrderRules() {
		if (contractKey != null && orderRules == null) {
			subscriptionKey.show();
			priceRulesApplied = false;
			fetchOrderRules(contractKey);
		}
	}

	private void fetchOrderRules(final String key) {
		// Passes any previous request id to sendFixMessageRequest before issuing the new request.
		Control.getInstance().sendFixMessageRequest(pendingRequest);

		pendingRequest = Control.getInstance().requestOrderRules(key, 'B', null, new DataListener() {
			@Override
			public void onSuccess(OrderRulesResponse orderRulesResponse) {
				pendingRequest = null;
				// A response for a contract that has since been replaced is dropped.
				if (key.equals(contractKey)) {
					subscriptionHost.clearState(subscriptionKey);
					orderRules = orderRulesResponse;
					notifyRulesReady();
				}
			}

			@Override
			public void onError(String errorString) {
				pendingRequest = null;
				AppLog.logAlert("Oreder rules request failed:" + errorString);
				// Dismissing the error dialog clears it and discards and finishes the activity
				// host.
				callbacks.setMessage(errorString, new Runnable() {
					@Override
					public void run() {
						subscriptionHost.clearState(callbacks);
						activityHost.discardAndFinish();
					}
				});
			}
		});
	}

	private void notifyRulesReady() {
		subscriptionId.start2();
	}

	private Activity getActivity() {
		return activityHost.getActivity();
	}

	public void setActivity(AlertView aActivity) {
		activityHost = aActivity;
	}
}
