/*
 * Layout around the price text at the wheel's centre that labels and colours it when the text
 * equals the ask, bid or mid price. onFinishInflate resolves the theme colours and the three child
 * views once. It also hooks a text watcher, so every change of the price text re-runs
 * refreshState. setPrices stores new quotes and re-runs it as well. refreshState picks the label,
 * text colour and background, and updateDiamond marks quotes that are not live with a coloured
 * diamond.
 */
package atws.shared.activity.wheeleditor;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.control.MktDataAvailability;
import app.core.AppLog;

import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.UiUtils;

/**
 * Container for TextView of the center of the Price wheel.
 * Provides functionality for changing text of TextView and it's color scheme based on selected price.
 */
public class PriceWheelTextViewContainer extends RelativeLayout {

    /**
     * These colours and labels are resolved once at class load through AppResources, so resources
     * must be reachable the first time this class is used.
     */
    private static final int semiTransparentGray = AppResources.getColor(R.color.semi_transparent_gray);
    private static final int transparentColor = AppResources.getColor(android.R.color.transparent);

    private static final String bidLabel = AppResources.getString(R.string.BID).toUpperCase();
    private static final String midLabel = AppResources.getString(R.string.MID).toUpperCase();
    private static final String askLabel = AppResources.getString(R.string.ASK).toUpperCase();

    /**
     * Quotes are kept as display strings and compared as text with the centre value, so they must
     * be formatted the same way as the wheel text to match.
     */
    private String askPrice;
    private String bidPrice;
    private String midPrice;
    private String lastPrice;
    /**
     * Market-data availability code that MktDataAvailability uses to choose the diamond colour.
     */
    private String diamondCode;

    private int redBackground;
    private int blueBackground;
    private int midBackground;

    private int redText;
    private int blueText;
    private int midText;

    private int defaultTextColor;

    private TextView priceText;
    private TextView bidAskLabel;
    private TextView bidAskDiamond;

    public TextView getPriceTextView() {
        return priceText;
    }

    public PriceWheelTextViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Layout previews skip the theme colour lookups and the child wiring.
        if (isInEditMode()) {
            return;
        }

        redBackground = UiUtils.resolveThemeColor(getContext(), R.attr.common_red_10);
        blueBackground = UiUtils.resolveThemeColor(getContext(), R.attr.buy_blue_10);
        midBackground = UiUtils.resolveThemeColor(getContext(), R.attr.mid_price_background);

        redText = UiUtils.resolveThemeColor(getContext(), R.attr.common_red_100);
        blueText = UiUtils.resolveThemeColor(getContext(), R.attr.buy_blue_100);
        midText = UiUtils.resolveThemeColor(getContext(), R.attr.mid_price_text);

        setBackgroundColor(transparentColor);
        priceText = (TextView) findViewById(R.id.price_text_view);
        bidAskLabel = (TextView) findViewById(R.id.bid_ask_label);
        bidAskDiamond = (TextView) findViewById(R.id.bid_ask_diamond);

        bidAskLabel.setText("");
        bidAskLabel.setVisibility(GONE);
        bidAskDiamond.setVisibility(GONE);

        // Captured before any recolouring, so refreshState can restore the original text colour.
        defaultTextColor = priceText.getTextColors().getColorForState(priceText.getDrawableState(), 0);
        // Every change of the centre text re-runs refreshState.
        priceText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                refreshState();
            }
        });
        refreshState();
    }

    /**
     * Sets prices and diamond code.
     * Trigger refreshing of state (color scheme and label).
     *
     * @param askPrice    Ask price
     * @param bidPrice    Bid price
     * @param midPrice    Mid price
     * @param lastPrice   Last price
     * @param diamondCode Diamond code
     */
    public void setPrices(String askPrice, String bidPrice, String midPrice, String lastPrice, String diamondCode) {
        this.askPrice = askPrice;
        this.bidPrice = bidPrice;
        this.midPrice = midPrice;
        this.diamondCode = diamondCode;
        this.lastPrice = lastPrice;
        refreshState();
    }

    /**
     * Evaluates and sets text and color scheme of the center of wheel.
     * Behaviour depends on current selected value and on current prices.
     */
    private void refreshState() {
        String labelToSet;
        int textColor;
        int backgroundColor;

        String centralText = priceText.getText().toString().trim();
        // Checked in the order ask, bid, mid, so when two quotes are equal the earlier one
        // supplies the label. A match that also equals the last price keeps the default text
        // colour on a semi-transparent gray background. For example, ask 10.50, last 10.50 and
        // centre 10.50 show ASK in the default colour on gray.
        if (AppLog.equalsIgnoreEmpty(askPrice, centralText)) { //selected Ask
            labelToSet = askLabel;
            textColor = (AppLog.equalsIgnoreEmpty(centralText, lastPrice)) ? defaultTextColor : redText;
            backgroundColor = (AppLog.equalsIgnoreEmpty(centralText, lastPrice)) ? semiTransparentGray : redBackground;
        } else if (AppLog.equalsIgnoreEmpty(bidPrice, centralText)) { //selected Bid
            labelToSet = bidLabel;
            textColor = (AppLog.equalsIgnoreEmpty(centralText, lastPrice)) ? defaultTextColor : blueText;
            backgroundColor = (AppLog.equalsIgnoreEmpty(centralText, lastPrice)) ? semiTransparentGray : blueBackground;
        } else if (AppLog.equalsIgnoreEmpty(midPrice, centralText)) { //selected Mid
            labelToSet = midLabel;
            textColor = (AppLog.equalsIgnoreEmpty(centralText, lastPrice)) ? defaultTextColor : midText;
            backgroundColor = (AppLog.equalsIgnoreEmpty(centralText, lastPrice)) ? semiTransparentGray : midBackground;
        } else {
            labelToSet = null;
            textColor = transparentColor;
            backgroundColor = (AppLog.equalsIgnoreEmpty(centralText, lastPrice)) ? semiTransparentGray : transparentColor;
        }

        // The label text is replaced only when a label was chosen.
        if (AppLog.isNotEmpty(labelToSet)) {
            bidAskLabel.setText(labelToSet);
        }

        // With a label, the text, the label and the background take the chosen colours and the
        // diamond is refreshed. Without one, the label and diamond are hidden and the price text
        // returns to its default colour.
        if (AppLog.isNotEmpty(labelToSet)) {
            priceText.setTextColor(textColor);
            bidAskLabel.setTextColor(textColor);
            this.setBackgroundColor(backgroundColor);

            bidAskLabel.setVisibility(VISIBLE);
            updateDiamond(diamondCode, bidAskDiamond);
        } else {
            bidAskLabel.setVisibility(GONE);
            bidAskDiamond.setVisibility(GONE);

            this.setBackgroundColor(backgroundColor);
            priceText.setTextColor(defaultTextColor);
        }
    }

    /**
     * Integer.MAX_VALUE marks that no colour was chosen. A live code keeps that marker, so the
     * diamond text is cleared but its visibility is left unchanged. Delayed or frozen data uses
     * the delay colour, and other non-live codes use the theme's secondary text colour; both cases
     * make the diamond visible.
     */
    public static void updateDiamond(String code, TextView bidAskDiamond) {
        // A missing diamond view is ignored.
        if (bidAskDiamond == null) {
            return;
        }

        int color = Integer.MAX_VALUE;

        if (!MktDataAvailability.isLive(code)) {
            if (MktDataAvailability.isDelayedOrFrozen(code)) {
                color = AppResources.getColor(R.color.order_entry_drop_down_md_delay);
            } else {
                color = UiUtils.getThemeColorForView(bidAskDiamond, R.attr.secondary_text);
            }
        }

        if (color != Integer.MAX_VALUE) {
            bidAskDiamond.setVisibility(View.VISIBLE);
            bidAskDiamond.setText("\u25c6");
            bidAskDiamond.setTextColor(color);
        } else {
            bidAskDiamond.setText("");
        }

    }
}
