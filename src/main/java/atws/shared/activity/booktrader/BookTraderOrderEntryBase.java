/*
 * Shared base for book trader order entry screens. The constructor reads the side, contract, base
 * price, tool id and security type from the intent, and when the account data holder check passes
 * it waits for allocation data before building the account chooser. setOrderContext is the main
 * setup step: it builds the chooser or applies a default account, then sets up the order buttons,
 * price list, scroll fix, subclass views, button visibility and subclass listeners, in that order.
 * Button taps check the account and then run a TransmitRunnable, either directly or after a
 * confirmation dialog, so the host transmits with the button's tag.
 */
package atws.shared.activity.booktrader;

import app.order.OrderRulesResponse;
import app.order.OrderType2;
import app.core.AppLog;
import account.Account;
import account.AllocationDataHolder;
import account.AllocationDataListener;
import app.control.Control;
import app.control.PriceRule;
import app.control.FormattedPrice;
import atws.shared.R;
import atws.shared.accountchooser.ChooserMode;
import atws.shared.activity.account.AccountSelectionLogic;
import atws.shared.activity.alert.AccountDialogs;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;
import atws.shared.ui.component.AccountChoicerHolder;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.CenterScrollView;
import atws.shared.util.UiUtils;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public abstract class BookTraderOrderEntryBase {
	protected BookTraderEntryView orderContext;
	protected BookTraderEntryHost host;
	private boolean advancedMode;
	private View simpleButtons;

	public boolean isAdvanced() {
		return advancedMode;
	}

	private View complexButtons;

	public String getConidExchange() {
		return conidExchange;
	}

	public String getToolId() {
		return toolId;
	}

	public String getSecType() {
		return secType;
	}

	public BookTraderOrderEntryBase(BookTraderEntryHost activityHost, Intent intent) {
		host = activityHost;
		orderSide = intent.getCharExtra("atws.act.contractdetails.orderSide", '0');
		conidExchange = intent.getStringExtra("atws.activity.conidExchange");
		basePrice = intent.getStringExtra("atws.activity.booktrader.basePrice");
		toolId = intent.getStringExtra("atws.activity.booktrader.toolId");
		secType = intent.getStringExtra("atws.activity.secType");

		// windowListener refreshes button visibility whenever the accounts change.
		View rootView = host.getActivity().getWindow().getDecorView();

		windowListener = new AccountSelectionLogic(rootView, null) {
			@Override
			protected void onAccountsChanged() {
				super.onAccountsChanged();
				updateButtonVisibility();
			}
		};

		if (Control.getInstance().stopAuth().getAccountDataHolder()) {
			orderLogic = new AllocationDataListener("BookTraderOrderEntryLogic") {
				@Override
				protected void onAllDataReceived() {
					// The callback posts initAccountChooser to the platform's thread instead of
					// building the chooser where the data arrives.
					BaseTwsPlatform.post(new Runnable() {
						@Override
						public void run() {
							initAccountChooser();
						}
					});
				}
			};
			orderLogic.subscribe();
		} else {
			orderLogic = null;
		}
	}

	/**
	 * Called both from the allocation callback and from setOrderContext, so it returns early until
	 * the order context exists. The allowed allocation ids come from the rules' option accounts,
	 * or an empty list when there are no rules. The chooser is created and added to the layout
	 * only on the first call that passes the check; later calls only refresh it.
	 */
	protected void initAccountChooser() {
		if (orderContext == null) {
			//we are not ready yet
			return;
		}
		OrderRulesResponse rules = orderContext.getOrderRules();
		List<String> aids = rules != null ? rules.getOptAccounts() : Collections.<String> emptyList();

		if (Control.getInstance().getAllocationHolder().canShowFor(ChooserMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, aids)) {
			if (accountChooserHolder == null) {
				accountChooserHolder = AccountChoicerHolder.createForLayout(host.getActivity(), R.layout.account_chooser_order_entry, false, true,
						Integer.valueOf(UiUtils.resolveThemeColor(host.getActivity(), R.attr.secondary_text)), true);
				AccountChoicerView chooserView = accountChooserHolder.getChoicerView();

				chooserView.showAllocations(120L);
				chooserView.changeAccount(false);
				chooserView.respectPrivacyMode(false);

		        // When the order context has no account, the all-accounts entry is preselected
		        // only if the allocation feature is enabled; otherwise null is passed.
		        Account acc = orderContext.getAccount(); 
		        if ( acc == null ) {
		            if ( AllocationDataHolder.isFeatureEnabled() ) {
		                acc = Account.ALL_ACCOUNT; 
		            }
		        }                    

				chooserView.selectedAccount(acc);
				chooserView.allocationDisplayMode(ChooserMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT);
				chooserView.allowedAllocIds(aids);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				((LinearLayout) findView(R.id.view_acc_holder)).addView(accountChooserHolder.getRootView(), lp);
				
				chooserView.setOnItemSelectedListener(accountSelectedListener);

				updateAccountChooser();
			} else {
				updateAccountChooser();
			}
		}
	}

	private final AdapterView.OnItemSelectedListener accountSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int row, long id) {
			AccountChoicerView chooserView = accountChooserHolder.getChoicerView();
			Object item = chooserView.getItemAtPosition(row);
			Account a;
			if (item instanceof Account) {
				a = (Account) item;
			} else {
				a = AllocationDataHolder.findAllocationByName(item.toString());
			}

			if ( a != null)
			{
				orderContext.applyAccount(a);
			    chooserView.selectedAccount(a);
				windowListener.selectAccount(a);
			}

			updateWatermark();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * The listener is detached while the selection is reset to the first item, so that reset does
	 * not apply that item as the order account. The matching item is then selected with the
	 * listener attached again. When there is no context account, only the adapter selection is
	 * refreshed.
	 */
	private void updateAccountChooser() {
		AccountChoicerView chooserView = accountChooserHolder.getChoicerView();
		Account oContextAccount = orderContext.getAccount();
		chooserView.updateAdapter();
		if (oContextAccount != null) {
			chooserView.setOnItemSelectedListener(null);

			chooserView.setSelected(false);
			chooserView.setSelection(0, false);
			chooserView.setOnItemSelectedListener(accountSelectedListener);

			int count = chooserView.getCount();
			for (int i = 0; i < count; i++) {
				if (chooserView.getItemAtPosition(i).equals(oContextAccount)) {
					chooserView.setSelection(i);
					break;
				}
			}
		}
		chooserView.updateAdapterSelection();
	}

	/**
	 * readOnly and advancedMode are read from the entry view's values. setupOrderButtons must run
	 * before updateButtonVisibility because it assigns the two button containers, and
	 * createPriceList assigns priceRows before the subclass setupViews and setupListeners run.
	 */
	public void setOrderContext(BookTraderEntryView oContext) {
		orderContext = oContext;
		readOnly = orderContext.getValues().isActive();
		advancedMode = orderContext.getValues().isVisible();

		initAccountChooser();
		// No chooser means it was not shown or allocation data has not arrived. If the order has
		// no account yet, it gets the selected account, or all accounts when none is selected.
		if (accountChooserHolder == null) {
			Account account = Control.getInstance().getSelectedAccount();
			if (orderContext.getAccount() == null) {
				orderContext.applyAccount(account == null ? Account.ALL_ACCOUNT : account);
			}
		} 

		setupOrderButtons();

		LinearLayout accountsHolder = (LinearLayout) findView(R.id.view_acc_holder);
		UiUtils.hideSoftInput(host.getActivity(), accountsHolder.getWindowToken());

		createPriceList();
		setupScrollLayout();
		setupViews();
		updateButtonVisibility();
		setupListeners();
		Account account = orderContext != null ? orderContext.getAccount() : null;
		windowListener.selectAccount(account);
	}

	/**
	 * Buttons use the buy background for side 'B' and the red background for any other side. Tags
	 * 100 to 104 are what the host later receives in doTransmit.
	 */
	private void setupOrderButtons() {
		buttonBgColor = UiUtils.resolveThemeColor(host.getActivity(), orderSide == 'B' ? R.attr.buy_blue_background : R.attr.common_red_background);

		Button limit = (Button) findView(R.id.button_trade_limit);
		Button stop = (Button) findView(R.id.button_trade_stop);
		Button withTarget = (Button) findView(R.id.button_trade_w_target);
		Button withBracket = (Button) findView(R.id.button_trade_w_bracket);
		Button withStop = (Button) findView(R.id.button_trade_w_stop);

		simpleButtons = findView(R.id.simple_order_buttons_container);
		complexButtons = findView(R.id.complex_order_buttons_container);
		String orderAction = AppResources.getString(orderSide == 'B' ? R.string.BUY : R.string.SELL) + " ";

		final String limitOrder = orderAction + AppResources.getString(R.string.LIMIT);
		final String stopOrder = orderAction + AppResources.getString(R.string.STOP);
		final String targetOrder = orderAction + AppResources.getString(R.string.WITH_TARGET);
		final String bracketOrder = orderAction + AppResources.getString(R.string.WITH_BRACKET);
		final String withStopOrder = orderAction + AppResources.getString(R.string.WITH_STOP);

		setupButton(limit, limitOrder, 100);
		setupButton(stop, stopOrder, 101);
		setupButton(withTarget, targetOrder, 102);
		setupButton(withBracket, bracketOrder, 103);
		setupButton(withStop, withStopOrder, 104);
	}

	protected void updateWatermark() {
		String loginName = Control.getInstance().getLoginName();
		TextView watermark = (TextView) findView(R.id.watermark_text);

		if (AppLog.isNotEmpty(loginName)) {
			watermark.setVisibility(View.VISIBLE);
			watermark.setText(loginName.toUpperCase());
		} else {
			watermark.setVisibility(View.GONE);
		}
	}

	protected abstract void setupViews();

	protected abstract void setupListeners();

	/**
	 * Requires order rules on the context. The returned pricing rules object is set to rounded on
	 * every call.
	 */
	public PriceRule getOrderModel() {
		OrderRulesResponse rules = orderContext.getOrderRules();
		PriceRule prules = rules.pricingRules();
		prules.setRounded(true);
		return prules;
	}

	/**
	 * Runs only on medium tablets or in portrait. The listener fires on the first layout pass and
	 * then removes itself. If the scrollable panel came out shorter than the header, the price
	 * list height grows by the gap, capped at the minimum height dimension times ApiSession.SCALE.
	 * Example: a header of 800 px, a panel of 600 px and a list of 300 px give 500 px, unless the
	 * cap is lower.
	 */
	private void setupScrollLayout() {
		final View rootView = findView(R.id.be_scroll_panel); // scrollable content
		final View topPanel = findView(R.id.view_top_panel);  // header
		if (host.getActivity() != null
				&& (UiUtils.isMediumTablet(host.getActivity()) || host.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (rootView.getHeight() < topPanel.getHeight()) {
						CenterScrollView scrollView = (CenterScrollView) findView(R.id.price_list);
						ViewGroup.LayoutParams params = scrollView.getLayoutParams();
						int delta = topPanel.getHeight() - rootView.getHeight();
						int newHeight = Math.min(params.height + delta, AppResources.getDimensionPixels(R.dimen.booktrader_price_list_min_height) * ApiSession.SCALE);
						params.height = newHeight;
						scrollView.resetScroll();
					}
					rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		}
	}

	/**
	 * Id 94 needs a pending transmit for the paper account preview dialog and gives null before
	 * any order button was tapped. Ids 13 and 16 come from the order context, and 91 is the
	 * pending account dialog.
	 */
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			default:
				dialog = null;
				break;
			case 13:
				dialog = orderContext.messageDialog();
				break;
			case 16:
				dialog = orderContext.warningDialog();
				break;
			case 94:
				if (pendingTransmit != null) {
					dialog = AccountDialogs.createPaperAccountPreviewDialog(host.getActivity(), pendingTransmit, null, true, id);
				} else {
					dialog = null;
				}
				break;
			case 91:
				dialog = AccountDialogs.createPendingAccountDialog(host.getActivity(), id);
				break;
		}

		return dialog;
	}

	/**
	 * The order is refreshed before the spinner value is set for the row.
	 */
	public void onRowSelected(int row) {
		refreshOrder();

		orderContext.setSpinnerValue(row, advancedMode);
	}

	protected abstract int getLayoutResId();

	/**
	 * The spinner holds a stop item and a stop limit item. Index 1 is chosen only when the values'
	 * order type name maps to stop limit, so an unknown name selects stop.
	 */
	protected void setupSpinner(Spinner spinner) {
		StopTypeItem stopOrder = new StopTypeItem(OrderType2.STOP);
		StopTypeItem stopLimitOrder = new StopTypeItem(OrderType2.STOP_LIMIT);

		StopTypeItem[] orders = { stopOrder, stopLimitOrder };
		ArrayAdapter<StopTypeItem> adapter = new ArrayAdapter<StopTypeItem>(host.getActivity(), getLayoutResId(), orders);

		spinner.setAdapter(adapter);
		String orderTypeName = orderContext.getValues().getExchange();
		OrderType2 orderType = OrderType2.fromApiName(orderTypeName);
		int selectedOrderIndex = orderType != OrderType2.STOP_LIMIT ? 0 : 1;
		spinner.setSelection(selectedOrderIndex, false);
	}

	protected boolean readOnly;

	public abstract StopTypeItem getSelectedStopType();

	public abstract void refreshOrder();

	public void createPriceList() {
		PriceRule pricingRules = orderContext.getOrderRules().pricingRules();
		String formattedPrice = formatPrice(pricingRules);

		FormattedPrice rulesPrice = pricingRules.toRulesPrice(orderContext.getOrderRules().formatPrice(formattedPrice));
		double value = rulesPrice.getValue();

		priceRows = new ApiSession(host.getActivity(), host.getLayoutInflater(), pricingRules, basePrice, formattedPrice, value, host.statusBarColor());
	}

	/**
	 * A negative limit price means unset, so it is seeded by parsing the intent's base price. Any
	 * limit of zero or more is then formatted by the rules, and a value still negative falls back
	 * to the raw base price string.
	 */
	protected String formatPrice(PriceRule pricingRules) {
		if (orderContext.getLimitPrice() < 0) {
			orderContext.setLimitPrice(pricingRules.parsePrice(basePrice).getValue());
		}
		String priceBase = orderContext.getLimitPrice() >= 0 ? pricingRules.toFormattedPrice(orderContext.getLimitPrice()).toString() : basePrice;
		return priceBase;
	}

	protected View findView(int id) {
		return host.findViewById(id);
	}

	/**
	 * Read-only shows the complex buttons and hides the simple ones; otherwise the reverse.
	 * INVISIBLE keeps their space in the layout.
	 */
	public void updateButtonVisibility() {
		int vis1 = readOnly ? View.INVISIBLE : View.VISIBLE;
		int vis2 = readOnly ? View.VISIBLE : View.INVISIBLE;
		simpleButtons.setVisibility(vis1);
		complexButtons.setVisibility(vis2);
	}

	private void setupButton(Button button, String text, Integer tag) {
		button.setText(text);
		button.setTag(tag);
		button.setOnClickListener(buttonClickListener);
		button.setBackgroundColor(buttonBgColor);
	}

	/**
	 * The order context's account wins over the globally selected one. A pending account shows
	 * dialog 91 and nothing is transmitted. Otherwise the TransmitRunnable is stored so dialog 94
	 * can run it after confirmation, or it runs at once when no confirmation is needed.
	 */
	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Account a;
	
			if (orderContext != null && orderContext.getAccount() != null) {
				a = orderContext.getAccount();
			} else {
				a = Control.getInstance().getSelectedAccount();
			}
			
			if (a != null && a.isPending()) {
				host.getActivity().showDialog(91);
			} else {
				pendingTransmit = new TransmitRunnable((Integer) v.getTag());
				if (!Providers.getAppFacade().needsConfirmation()) {
					pendingTransmit.run();
				} else {
					host.getActivity().showDialog(94);
				}
			}
		}
	};

	protected boolean isSell() {
		return getSelectedStopType().getItem() == OrderType2.STOP_LIMIT;
	}

	private final class TransmitRunnable implements Runnable {
		private final Integer buttonId;

		private TransmitRunnable(Integer buttonId) {
			this.buttonId = buttonId;
		}

		@Override
		public void run() {
			// The transmit is skipped whenever Providers.startFullAuth returns true.
			if (Providers.startFullAuth()) {
				return;
			}
			// A null tag means nothing is transmitted.
			if (buttonId != null) {
				host.doTransmit(buttonId);
			}
		}
	}

	private Runnable pendingTransmit;

	protected String basePrice;
	private String toolId;
	private String secType;
	private char orderSide;
	private String conidExchange;
	private int buttonBgColor;
	protected ApiSession priceRows;

	private final AllocationDataListener orderLogic;
	private AccountChoicerHolder accountChooserHolder = null;
	private final AccountSelectionLogic windowListener;

	public char getOrderSide() {
		return orderSide;
	}

	public void toggleAdvanced() {
		advancedMode = !advancedMode;
	}

	/**
	 * Unsubscribes from allocation data only when the constructor subscribed.
	 */
	public void onDestroy() {
		windowListener.release();
		if ( orderLogic != null )
			orderLogic.unsubscribe();
	}
}
