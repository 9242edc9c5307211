/*
 * Backs a view for changing the price of an existing order. The constructor reads the order id,
 * side, contract and the old and new price strings from the intent, and wires the modify button.
 * setController must follow before any price work, because the editor and the description both
 * read the controller's rules and new price. Edits in the price editor update the controller's
 * price and re-render the description, and submitModify sends the editor value with the order id.
 */
package atws.shared.activity.booktrader;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.control.PriceRule;
import app.control.FormattedPrice;

import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

/**
 * BookTrader. mBook. Modify Order. View.
 */
public class BookTraderModifyView {
	private final BookTraderModifyHost activityHost;
	private View rootView;
	private Intent intent;

	public String getConidExchange() {
		return conidExchange;
	}

	private Intent getIntent() {
		return intent;
	}

	public char getOrderSide() {
		return orderSide;
	}

	/**
	 * The order id defaults to 0 and the side to '0' when the intent lacks them.
	 */
	public BookTraderModifyView(BookTraderModifyHost host, View root, Intent intent) {
		activityHost = host;
		rootView = root;
		this.intent = intent;
		conidExchange = getIntent().getStringExtra("atws.activity.conidExchange");
		orderId = getIntent().getLongExtra("atws.act.order.orderId", 0L);
		basePrice = getIntent().getStringExtra("atws.activity.booktrader.basePrice");
		newPrice = getIntent().getStringExtra("atws.activity.booktrader.newPrice");
		orderSide = getIntent().getCharExtra("atws.act.contractdetails.orderSide", '0');
		descriptionView = (TextView) findView(R.id.booktrader_modify_description);
		setupModifyButton();
	}

	public void setController(BookTraderModifyController controller) {
		this.controller = controller;
		setupPriceEditor();
		updateDescription();
	}

	public void setupModifyButton() {
		modifyButton = (Button) findView(R.id.modify_order_button);
		modifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activityHost.doTransmit(0);
			}
		});
	}

	/**
	 * The price part is HTML with both prices in bold, for example "FROM <b>1.25 </b>TO <b>1.30
	 * </b>" with localised words. It is then placed into the modify template with the buy or sell
	 * label and rendered from HTML.
	 */
	public void updateDescription() {
		String priceStringFormatted = formatPrice(controller.getRules().pricingRules());
		String price = new StringBuffer(AppResources.getString(R.string.FROM)).append(" <b>").append(basePrice).append(" </b>")
				.append(AppResources.getString(R.string.TO)).append(" <b>").append(priceStringFormatted).append(" </b>").toString();
		String orderTypeFormatted = AppResources.getString(orderSide == 'B' ? R.string.BUY : R.string.SELL);
		String result = AppResources.getFormattedString(R.string.MODIFY_PRICE_EXISTING_ORDER, new Object[] { orderTypeFormatted, price });
		descriptionView.setText(UiUtils.fromHtmlText(result));
	}

	public void setupPriceEditor() {
		PriceRule pricingRules = controller.getRules().pricingRules();
		String formattedPrice = formatPrice(pricingRules);

		FormattedPrice rulesPrice = pricingRules.toRulesPrice(controller.getRules().formatPrice(formattedPrice));
		double value = rulesPrice.getValue();

		priceEditor = new ApiSession(activityHost.contentView(), activityHost.getLayoutInflater(), pricingRules, newPrice, formattedPrice, value, activityHost.statusBarColor());
		// Each text change re-parses the typed text with the current pricing rules and stores the
		// value on the controller before redrawing the description.
		priceEditor.setTextListener(new ApiSession.TextListener() {
			@Override
			public void onTextChanged(CharSequence text) {
				PriceRule pricingRules = controller.getRules().pricingRules();

				FormattedPrice rulesPrice = pricingRules.parsePrice(text.toString());

				double value = rulesPrice.getValue();
				controller.setNewPrice(value);
				updateDescription();
			}
		});
	}

	/**
	 * A negative controller price means none has been set yet, so it is seeded by parsing the
	 * intent's new price string. A positive price is then formatted by the rules, while zero falls
	 * back to the raw intent string. Example: price -1 with "101.25" gives 101.25, which is then
	 * formatted.
	 */
	private String formatPrice(PriceRule pricingRules) {
		if (controller.getNewPrice() < 0) {
			controller.setNewPrice(pricingRules.parsePrice(newPrice).getValue());
		}
		String priceBase = controller.getNewPrice() > 0 ? pricingRules.toFormattedPrice(controller.getNewPrice()).toString() : newPrice;
		return priceBase;
	}

	public void submitModify() {
		controller.modifyOrder(orderId, priceEditor.getValue());
	}

	/**
	 * Keeps the editor's value on the controller, so a later formatPrice formats it instead of
	 * re-parsing the intent string.
	 */
	public void onSaveState(Bundle outState) {
		controller.setNewPrice(priceEditor.getValue());
	}

	/**
	 * Only ids 13 and 16 produce dialogs, both taken from the controller; any other id gives null.
	 */
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			default:
				dialog = null;
				break;
			case 13:
				dialog = controller.messageDialog();
				break;
			case 16:
				dialog = controller.warningDialog();
				break;
		}
		return dialog;
	}

	public View findView(int id) {
		return rootView.findViewById(id);
	}

	private String conidExchange;
	private Long orderId;

	private TextView descriptionView;

	private String basePrice;
	private String newPrice;
	private char orderSide;

	private Button modifyButton;
	private ApiSession priceEditor;

	private BookTraderModifyController controller;
}
