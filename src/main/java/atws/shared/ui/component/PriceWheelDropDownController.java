/*
 * Drives a price wheel picker in an order-entry drop-down and, when a contract record is given, a
 * bid/ask/mid panel updated from quote events. The first DropDownItem built registers one
 * RequestSource on the record. Each event formats three quote values and hands them to
 * BidAskHolder, which redraws the panel after a short delay; the same values are posted to every
 * price item in the wheel layout. Tapping a panel price passes its text view to onItemClicked,
 * while the mid indicators apply a mid-price order type through the OrderFieldListener instead.
 * unsubscribe removes the listener.
 */
package atws.shared.ui.component;

import fields.FieldIds;
import fields.FieldSet;

import app.control.ContractRecord;
import app.control.FormattedPrice;
import app.control.PriceRule;
import app.control.RequestSource;
import app.core.AppLog;
import app.order.OrderType;
import app.order.OrderType2;

import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.shared.localization.AppResources.DimenIds;
import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.activity.orderparam.OrderFieldListener;
import atws.shared.activity.orderparam.OrderParamEditItem;
import atws.shared.activity.orderparam.PriceEditor;
import atws.shared.activity.wheeleditor.PriceWheelTextViewContainer;
import atws.shared.localization.AppResources;
import atws.shared.util.Resettable;
import atws.shared.util.UiUtils;

public class PriceWheelDropDownController extends DecimalWheelPicker implements Resettable {
    /**
     * Supplies the order side for the panel and receives the order-type change from the mid
     * indicators.
     */
    private final OrderFieldListener wheelHost;
    /**
     * Null means no quote panel: the panel view is hidden, bidAskHolder stays null and no listener
     * is ever registered.
     */
    private final ContractRecord quoteSource;
    private final PriceRule priceFormat;
    private final OrderParamEditItem<Double> priceSource;
    private final BidAskHolder bidAskHolder;
    /**
     * Created once by the first DropDownItem and shared by all later items; unsubscribe relies on
     * it.
     */
    private RequestSource quoteListener;

    /**
     * Resolved once when the class loads. It serves as the placeholder for missing quotes and as
     * the text applyText refuses.
     */
    private static final String naText = AppResources.getString(StringIds.N_A);
    /**
     * The set of fields returned as the request for every quote subscription.
     */
    private static final FieldSet defaultFormat = new FieldSet(
            FieldIds.MID_PRICE,
            FieldIds.ASK_PRICE,
            FieldIds.BID_PRICE
    );
    private final boolean showItemText;

    public boolean hasQuoteSource() {
        return quoteSource != null;
    }

    public PriceWheelDropDownController(ViewGroup parentView,
                                        double startValue,
                                        PriceRule priceFormat,
                                        ContractRecord quoteSource,
                                        boolean extend,
                                        OrderFieldListener wheelHost,
                                        OrderParamEditItem<Double> priceSource,
                                        boolean showItemText) {
        super(parentView, startValue, extend);
        this.wheelHost = wheelHost;
        this.priceSource = priceSource;
        this.priceFormat = priceFormat;
        this.quoteSource = quoteSource;

        View enclosingLayout = parentView.findViewById(ViewIds.layout_wheel_holder);

        View bidAskView = parentView.findViewById(ViewIds.layout_bid_ask_container);
        // The inner bid/ask layout stays hidden until the first panel update makes it visible.
        bidAskView.findViewById(ViewIds.layout_bid_ask).setVisibility(View.GONE);
        boolean hasQuoteSource = hasQuoteSource();
        bidAskView.setVisibility(hasQuoteSource ? View.VISIBLE : View.GONE);

        // priceSource and wheelHost are dereferenced here only when a quote source is present.
        bidAskHolder = hasQuoteSource ? new BidAskHolder(bidAskView, enclosingLayout, extend, priceSource.supportsMidPrice(), wheelHost.getSide()) : null;

        this.showItemText = showItemText;
    }

    /**
     * Creates the wheels; the range start depends on the price rule.
     */
    @Override
    protected PriceWheelAdapter[] createWheels(TickScale pricesScale) {
        final double startValue;
        // Whole-number rules start the wheel at minus one million so negative values can be
        // chosen. Rounded rules start at 0 and all others at one step, the same lower bounds
        // NumericInputField.clampValue applies.
        if (priceFormat.isWholeNumbersOnly()) {
            startValue = -1000000d; //-1 mio.
        } else {
            startValue = priceFormat.isRounded() ? 0 : pricesScale.getStep();
        }
        return super.createWheels(pricesScale.copy().setStart(startValue));
    }

    /**
     * Returns the formatted string for the passed price value.
     */
    @Override
    protected String formatValue(double value) {
        // Double.MIN_VALUE marks "no value" and prints as the rule's empty text. Any other value
        // is multiplied by getScale before formatting.
        return value != Double.MIN_VALUE ? PriceEditor.formatPrice(value * getScale(), priceFormat) : PriceRule.EMPTY_TEXT;
    }

    @Override
    protected Double parseNumber(String txt) {
        // The empty token parses to MIN_PRICE. A null parse result, or the rule's maximum price,
        // gives null.
        if (PriceRule.isEmpty(txt)) {
            return PriceRule.MIN_PRICE;
        } else {
            final FormattedPrice formattedPrice = priceFormat.parsePrice(txt);
            return formattedPrice == null || PriceRule.isMax(formattedPrice.getValue()) ? null : formattedPrice.getValue();
        }
    }

    @Override
    protected WheelItem createTextItem(View.OnClickListener clickListener, String sizeText) {
        // When showItemText is false, items get no label text, and inflateItemView passes that
        // null on to the price container.
        return new DropDownItem(getContainer(), clickListener, !showItemText ? null : sizeText);
    }

    /**
     * Override to disallow N/A values to be populated into OrderParam drop down.
     */
    @Override
    protected void applyText(String text) {
        // Text equal to the N/A placeholder is logged and dropped, so the placeholder shown for
        // missing quotes is never applied as a value.
        if (!AppLog.areEqual(text, naText)) {
            super.applyText(text);
        } else {
            AppLog.info("PriceWheelConrollerForDropDown.onItemClicked ignored " + text);
        }
    }

    private void subscribeToQuotes() {
        // Switches the order to the mid-price type through the host, with the flag argument set to
        // true.
        wheelHost.applyState(new OrderType(OrderType2.MIDPRICE.getApiName()), true);
    }

    @Override
    public void unsubscribe() {
        // Does nothing without a quote source or before any listener was registered. quoteListener
        // is not cleared afterwards, so a later DropDownItem does not register again.
        if (quoteSource != null && quoteListener != null) {
            quoteSource.removeList(quoteListener);
        }
    }

    /**
     * Bid/Ask view for wheel picker control
     */
    private class BidAskHolder extends Handler {
        /**
         * The wheel holder layout; its width is set to MATCH_PARENT after each panel update.
         */
        private final View container;
        private final TextView askPrice;
        private final TextView bidPrice;
        private final TextView bidDiamond;
        private final TextView noPriceText;
        private final TextView midPrice;
        private final TextView askLabel;
        private final TextView bidLabel;
        private final TextView midLabel;
        private final View midContainer;
        private final View bidContainer;
        private final View askContainer;
        private final View midBuyIndicator;
        private final View midSellIndicator;
        private final TextView midDiamond;
        private final TextView askDiamond;
        private final View bidAskLayout;
        /**
         * Latest texts written by updatePrices and read by updateRunnable when it runs.
         */
        private String bidText;
        private String askText;
        private String midText;
        private String diamondType;

        private final Runnable updateRunnable = new Runnable() {
            public void run() {

                // A missing ask or bid shows N/A and hides that side's diamond. The diamonds may
                // be absent from the layout, hence the null checks.
                if (AppLog.isNotEmpty(askText)) {
                    askPrice.setText(askText);
                } else {
                    askPrice.setText(naText);
                    if (askDiamond != null) {
                        askDiamond.setVisibility(View.GONE);
                    }
                }

                if (AppLog.isNotEmpty(bidText)) {
                    bidPrice.setText(bidText);
                } else {
                    bidPrice.setText(naText);
                    if (bidDiamond != null) {
                        bidDiamond.setVisibility(View.GONE);
                    }
                }

                // Mid is shown only when all three values exist, and even then it shows N/A when
                // it equals the bid or ask text. For example, bid 10.00, ask 10.02 and mid 10.02
                // shows N/A.
                if (AppLog.isNotEmpty(midText) && AppLog.isNotEmpty(askText) && AppLog.isNotEmpty(bidText)) {
                    midPrice.setText(AppLog.areEqual(midText, bidText) || AppLog.areEqual(midText, askText) ? naText : midText);
                } else {
                    midPrice.setText(naText);
                    if (midDiamond != null) {
                        midDiamond.setVisibility(View.GONE);
                    }
                }

                // Diamonds are refreshed with the shared diamondType only for values present; the
                // N/A branches above already hid the rest.
                if (bidDiamond != null && AppLog.isNotEmpty(bidText)) {
                    PriceWheelTextViewContainer.updateDiamond(diamondType, bidDiamond);
                }

                if (midDiamond != null && AppLog.isNotEmpty(midText) && AppLog.isNotEmpty(askText) && AppLog.isNotEmpty(bidText)) {
                    PriceWheelTextViewContainer.updateDiamond(diamondType, midDiamond);
                }

                if (askDiamond != null && AppLog.isNotEmpty(askText)) {
                    PriceWheelTextViewContainer.updateDiamond(diamondType, askDiamond);
                }

                // Reveals the panel on the first update; later updates leave it visible.
                if (bidAskLayout.getVisibility() != View.VISIBLE) {
                    bidAskLayout.setVisibility(View.VISIBLE);
                }
                container.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        };

        /**
         * side is compared with 'B' and 'S' to pick which mid indicator to show. allowMid comes
         * from priceSource.supportsMidPrice, and extend decides whether the no-price item is
         * visible.
         */
        private BidAskHolder(final View layout, View container, boolean extend, boolean allowMid, final char side) {
            this.container = container;

            askContainer = layout.findViewById(ViewIds.ask_container);
            midContainer = layout.findViewById(ViewIds.mid_container);
            bidContainer = layout.findViewById(ViewIds.bid_container);

            askPrice = (TextView) layout.findViewById(ViewIds.ask_price);
            bidPrice = (TextView) layout.findViewById(ViewIds.bid_price);
            midPrice = (TextView) layout.findViewById(ViewIds.mid_price);

            noPriceText = (TextView) layout.findViewById(ViewIds.none);

            midBuyIndicator = layout.findViewById(ViewIds.mid_price_type_buy);
            midSellIndicator = layout.findViewById(ViewIds.mid_price_type_sell);

            askLabel = (TextView) layout.findViewById(ViewIds.ask_label);
            bidLabel = (TextView) layout.findViewById(ViewIds.bid_label);
            midLabel = (TextView) layout.findViewById(ViewIds.mid_label);

            bidDiamond = (TextView) layout.findViewById(ViewIds.bid_diamond);
            midDiamond = (TextView) layout.findViewById(ViewIds.mid_diamond);
            askDiamond = (TextView) layout.findViewById(ViewIds.ask_diamond);
            // The diamonds are optional in the layout and start hidden.
            if (bidDiamond != null) {
                bidDiamond.setVisibility(View.GONE);
            }
            if (midDiamond != null) {
                midDiamond.setVisibility(View.GONE);
            }
            if (askDiamond != null) {
                askDiamond.setVisibility(View.GONE);
            }

            askLabel.setText(AppResources.getString(StringIds.ASK).toUpperCase());
            bidLabel.setText(AppResources.getString(StringIds.BID).toUpperCase());
            midLabel.setText(AppResources.getString(StringIds.MID).toUpperCase());

            bidAskLayout = layout.findViewById(ViewIds.layout_bid_ask);
            // Prices start blank, not N/A, until the first quote event.
            askPrice.setText("");
            bidPrice.setText("");
            midPrice.setText("");

            final View.OnClickListener itemClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    // Each container maps to its price text view, so onItemClicked receives the
                    // displayed price. The no-price item and the outer layout pass themselves. The
                    // mid indicators switch the order type and pass null.
                    View valueHolder = v;

                    if (v == askContainer) {
                        valueHolder = askPrice;
                    } else if (v == bidContainer) {
                        valueHolder = bidPrice;
                    } else if (v == midContainer) {
                        valueHolder = midPrice;
                    } else if (v == midBuyIndicator || v == midSellIndicator) {
                        subscribeToQuotes();
                        valueHolder = null;
                    }
                    onItemClicked(valueHolder);
                }
            };

            askContainer.setOnClickListener(itemClickListener);
            bidContainer.setOnClickListener(itemClickListener);
            midContainer.setOnClickListener(itemClickListener);
            noPriceText.setOnClickListener(itemClickListener);
            midBuyIndicator.setOnClickListener(itemClickListener);
            midSellIndicator.setOnClickListener(itemClickListener);

            UiUtils.setVisibleOrGone(noPriceText, extend);
            UiUtils.setVisibleOrGone(midBuyIndicator, allowMid && side == 'B');
            UiUtils.setVisibleOrGone(midSellIndicator, allowMid && side == 'S');
            // The outer layout shares the listener, so a tap outside the three prices reaches
            // onItemClicked with the layout view itself.
            layout.setOnClickListener(itemClickListener);
        }

        private void updatePrices(String ask, String bid, String mid, String diamondType) {
            askText = ask;
            bidText = bid;
            midText = mid;
            this.diamondType = diamondType;
            // Each call posts another runnable after 100 ms. All of them read the same fields, so
            // each redraw uses the newest values.
            postDelayed(updateRunnable, 100);
        }
    }

    private final class DropDownItem extends ClickableTextItem {
        private final String itemText;

        private DropDownItem(ViewGroup parentView, View.OnClickListener clickListener, String itemText) {
            super(parentView, clickListener, itemText);
            this.itemText = itemText;
            // Only the first item built while a quote panel exists registers the listener. Later
            // items receive prices through the layout loop below.
            if (bidAskHolder != null && quoteListener == null) {
                quoteListener = new RequestSource() {
                    public void onEvent(ContractRecord record) {
                        // Ask, bid and mid are read from the record's caption, footer2 and
                        // rtVolume. Mid falls back to N/A when rtVolume is empty.
                        final String ask = formatText(getOuter().quoteSource.getCaption());
                        final String bid = formatText(getOuter().quoteSource.getFooter2());
                        final String midValue;
                        if (AppLog.isNotEmpty(quoteSource.getRtVolume())) {
                            midValue = formatText(getOuter().quoteSource.getRtVolume());
                        } else {
                            midValue = naText;
                        }
                        // The record's status text is used as the diamond type for both the panel
                        // and the items.
                        final String diamondType = record.getStatusText();

                        bidAskHolder.updatePrices(ask, bid, midValue, diamondType);

                        final LinearLayout layout = getLayout();
                        // Items are updated in a post to the layout. The cast needs every child of
                        // the wheel layout to be a PriceWheelTextViewContainer, which is the type
                        // inflateItemView builds.
                        layout.post(new Runnable() {
                            public void run() {
                                for (int i = 0; i < layout.getChildCount(); i++) {
                                    PriceWheelTextViewContainer child = (PriceWheelTextViewContainer) layout.getChildAt(i);
                                    child.setPrices(ask, bid, midValue, itemText, diamondType);
                                }
                            }
                        });
                    }

                    public FieldSet getRequest() {
                        return defaultFormat;
                    }
                };
                quoteSource.addList(quoteListener);
            }
        }

        @Override
        protected WheelItem.ItemHolder inflateItemView(LayoutInflater layoutInflater) {
            PriceWheelTextViewContainer staticWheelItem = (PriceWheelTextViewContainer) layoutInflater.inflate(LayoutIds.wheel_item_price_drop_down, null, false);
            // Starts with no prices, so the item shows only its label until the first quote event.
            staticWheelItem.setPrices(null, null, null, itemText, null);

            return new WheelItem.ItemHolder(staticWheelItem.getPriceTextView(), staticWheelItem);
        }

        @Override
        protected void applyResources(Resources r) {
            super.applyResources(r);
            setTextSize(AppResources.getDimensionPixels(DimenIds.order_entry_drop_down_item_text_size));
            setExtraPadding(0);
        }

        private String formatText(String value) {
            String text = null;
            if (AppLog.isNotEmpty(value)) {
                // Quote text goes through parseValue with Double.MAX_VALUE as its second argument,
                // is formatted with this picker's rule and is trimmed. Empty input returns null.
                text = formatValue(parseValue(value, Double.MAX_VALUE)).trim();
            }
            return text;
        }

        /**
         * Lets the anonymous listener reach the outer controller's quoteSource explicitly.
         */
        PriceWheelDropDownController getOuter() {
            return PriceWheelDropDownController.this;
        }
    }
}
