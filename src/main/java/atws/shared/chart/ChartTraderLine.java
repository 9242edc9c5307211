/*
 * Models one horizontal trading line on a price chart: a live price, an order, an alert, a new
 * line or a group of orders. It keeps the line's price, label texts, interaction flags and the
 * screen rectangles used for hit testing. A line is filled from an order through syncWithOrder,
 * from an alert through loadFromMatcher, or directly through setPriceAndText and the setters. On
 * each frame updateBounds refreshes the touch band and paint draws the line, the price flag on the
 * right, the text pill on the left and, for a focused line with an UNKNOWN side, a buy/sell bubble
 * whose halves record their own bounds. Touch code calls onDrag repeatedly, then finishDrag or
 * cancelDrag, and reset clears that state again; getCurrentPrice, which prefers a dragged price,
 * is what the bounds, the painting and the drag math position by.
 */
package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.graphics.ColorUtils;
import android.view.ViewConfiguration;

import alerts2.AlertRecord;
import app.control.MessageType;
import app.core.AppLog;
import app.order.ContractSummary;
import app.order.OrderType2;
import atws.shared.localization.AppResources.DimenIds;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;
import chart.AxisLayout;
import chart.ChartLine;
import chart.SeriesStyle;

import java.util.List;
import java.util.regex.Matcher;

@SuppressWarnings({"ConstantConditions", "RedundantIfStatement"})
public class ChartTraderLine {

    // Pixel sizes and labels are read once, when the class is initialised, so the resource and
    // service providers must be available before the class is first used.
    private static final int leftGap = AppResources.getDimensionPixels(DimenIds.chart_trader_left_gap);
    private static final int markerTextRightGap = AppResources.getDimensionPixels(DimenIds.chart_trader_marker_text_right_gap);
    private static final int markerTextLeftGap = AppResources.getDimensionPixels(DimenIds.chart_trader_marker_text_left_gap);

    // Half of the platform's scaled touch slop. A drag only starts once the finger moves this many
    // pixels, and finishDrag uses it to ignore small movement at release.
    private static final int touchSlop = ViewConfiguration.get(Providers.getServiceProvider().getContext().getApplicationContext())
                .getScaledTouchSlop() / 2;
    
    private static final int primaryLineHeight = AppResources.getDimensionPixels(DimenIds.chart_trader_primary_line_height);
    private static final int secondaryLineHeight = AppResources.getDimensionPixels(DimenIds.chart_trader_secondary_line_height);
    private static final int focusedLineHeight = AppResources.getDimensionPixels(DimenIds.chart_trader_focused_line_height);

    private static final int bubbleArrowRadius = AppResources.getDimensionPixels(DimenIds.chart_trader_bubble_arrow_radius);
    private static final int bubbleCornerRadius = AppResources.getDimensionPixels(DimenIds.chart_trader_bubble_corner_radius);
    private static final int bubbleWidth = AppResources.getDimensionPixels(DimenIds.chart_trader_bubble_width);
    private static final int bubbleHeight = AppResources.getDimensionPixels(DimenIds.chart_trader_bubble_height);
    private static final String buyLabel = AppResources.getString(StringIds.BUY);
    private static final String sellLabel = AppResources.getString(StringIds.SELL);
    private static final String[] sideLabels = {buyLabel, sellLabel};

    private PriceType priceType;

    public LineType getType() {
        return type;
    }

    public PriceType getPriceType() {
        return priceType;
    }

    public Long getOrderId() {
        return orderId;
    }

    public MessageType getSide() {
        return side;
    }

    public String getDescription() {
        return description;
    }

    public Double getChangedPrice() {
        return changedPrice;
    }

    public RectF getBounds() {
        return boundsRect;
    }

    public boolean isFocused() {
        return focused;
    }

    public boolean isTouched() {
        return touched;
    }

    public boolean isFaded() {
        return faded;
    }

    public boolean isThick() {
        return thick;
    }

    public boolean isMovable() {
        return movable;
    }

    public boolean isTouchable() {
        return touchable;
    }

    public boolean isDimmed() {
        return dimmed;
    }

    public ContractSummary getOrder() {
        return order;
    }

    private final LineType type;

    private final Long orderId;

    private MessageType side;

    private String description;
    // Starts at Double.MAX_VALUE until an order, an alert or a setter supplies a real price.
    private double price = Double.MAX_VALUE;
    // Price chosen by a finished drag; while non-null it overrides price in getCurrentPrice, until
    // reset clears it.
    private Double changedPrice;

    private boolean focused;
    private boolean touched;
    private boolean faded;
    private boolean thick;
    private boolean movable = true;
    private boolean touchable = true;
    private boolean dimmed;

    // Touch band recomputed by updateBounds; it is set to an empty rectangle when there is no
    // description, so hit tests against it fail.
    private RectF boundsRect = new RectF();
    private Rect labelBounds = new Rect();
    private Rect textBounds = new Rect();

    // Widest price label seen so far. It only grows, which keeps the right flag from shifting
    // sideways as label widths change between frames.
    private float maxLabelWidth;

    // orderTypeLabel is the order type's display name from syncWithOrder, shown in place of the
    // description while the line is focused, touched or dragged; dominantPrice is the price text
    // that syncWithOrder and loadFromMatcher parse the price from.
    private String orderTypeLabel;
    private String dominantPrice;

    private boolean sellHovered;
    private boolean buyHovered;

    // Clickable halves of the buy/sell bubble, written by drawSideBubble and null until the bubble
    // has been drawn once; hit tests treat null as a miss.
    private RectF sellBubbleBounds;
    private RectF buyBubbleBounds;

    // dragging becomes true once movement exceeds touchSlop; dragOffset is the vertical pixel
    // offset of the line from its price position during a drag.
    private boolean dragging;
    private float dragOffset;
    private ContractSummary order;

    ChartTraderLine(LineType type, Long orderId) {
        this.type = type;
        this.orderId = orderId;
    }

    @Override
    public String toString() {
        return "ChartTraderLine{ " +
                "type=" + type +
                ", orderId=" + this.orderId +
                ", price=" + price +
                (changedPrice != null ? ", changedPrice=" + changedPrice : "" ) +
                (focused ? ", focused" : "") +
                (touched ? ", touched" : "") +
                (faded ? ", faded" : "") +
                (movable ? ", movable" : "") +
                (touchable ? ", touchable" : "") +
                ", description='" + description + '\'' +
                '}';
    }

    public void setFaded(boolean faded) {
        this.faded = faded;
    }

    public void setTouched(boolean touched) {
        this.touched = touched;
    }

    public void setThick(boolean thick) {
        this.thick = thick;
    }

    public void setSide(MessageType side) {
        this.side = side;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }

    // Returns true only if the order type name parses, is supported and has line price types, both
    // the description and the dominant price text are non-empty, and the price text parses through
    // the formatter. orderTypeLabel and side are assigned before the text checks, so they can
    // change even when false is returned; description and dominantPrice are written once both
    // texts are non-empty, and price and order only on the path that returns true.
    boolean syncWithOrder(ContractSummary order, PriceFormatter priceFormatter) {
        boolean debug = ChartTraderModel.isDebug();
        if (debug) {
            AppLog.warn( //$NON-NLS-1$
                    "syncWithOrder: " + order);
        }
        // The order's settlement code is used as the API name of its order type.
        String orderType = order.getSettlementCode();
        OrderType2 orderTypeToken = OrderType2.fromApiName(orderType);
        if (debug) {
            AppLog.warn( //$NON-NLS-1$
                    " orderType: " + orderType + "; orderTypeToken: " + orderTypeToken //$NON-NLS-1$ //$NON-NLS-2$
            );
        }
        if (orderTypeToken != null) {
            boolean supportOrderType = ChartTraderModel.supportsOrderType(orderTypeToken);
            if (supportOrderType) {
                List<PriceType> chartTraderLinePriceTypes = ChartTraderModel.getLinePriceTypes(orderTypeToken);
                if (debug) {
                    AppLog.warn( //$NON-NLS-1$
                            "   supportOrderType: " + supportOrderType + "; chartTraderLinePriceTypes: " + chartTraderLinePriceTypes //$NON-NLS-1$ //$NON-NLS-2$
                    );
                }
                if (chartTraderLinePriceTypes != null) {
                    PriceType primaryPriceType = chartTraderLinePriceTypes.get(0);
                    orderTypeLabel = orderTypeToken.getDisplayName();
                    side = MessageType.fromCode(order.getSide());
                    String description = order.getFeed();
                    String dominantPrice = order.getTradeCode();
                    if (debug) {
                        AppLog.warn( //$NON-NLS-1$
                            "     primaryPriceType: " + primaryPriceType + "; dominantPrice: " + dominantPrice + "; m_side=" + this.side + "; description=" + description //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        );
                    }
                    if (AppLog.isNotEmpty(description) && AppLog.isNotEmpty(dominantPrice)) {
                        this.description = description;
                        this.dominantPrice = dominantPrice;
                        if (AppLog.isNotEmpty(this.dominantPrice)) {
                            Double price = priceFormatter.parsePrice(this.dominantPrice);
                            if (price != null) {
                                this.price = price;
                                if (debug) {
                                    AppLog.warn("     price=" + this.price); //$NON-NLS-1$
                                }
                                this.order = order;
                                return true;
                            }
                        }
                    }
                }
            } else {
                if (debug) {
                    AppLog.warn("   not supportOrderType"); //$NON-NLS-1$
                }
            }
        }
        return false;
    }

    // Requires a matcher that has already matched, with group 1 holding a decimal number;
    // otherwise parseDouble throws NumberFormatException after description and dominantPrice have
    // already been replaced.
    void loadFromMatcher(AlertRecord alertRecord, Matcher matcher) {
        description = alertRecord.getText();
        dominantPrice = matcher.group(1);
        price = Double.parseDouble(dominantPrice);
    }

    // Also replaces the description with the price type's description, which is the text the left
    // label shows.
    public void setPriceType(PriceType priceType) {
        description = priceType.getDescription();
        this.priceType = priceType;
    }

    // Keeps the numeric price and its display text in step, the text being whatever the formatter
    // produces for that price.
    void setPriceAndText(double price, PriceFormatter priceFormatter) {
        this.price = price;
        dominantPrice = priceFormatter.formatPrice(price);
    }

    boolean isInside(float x, float y) {
        return isInsideRect(x, y, boundsRect);
    }

    // Hit test for the whole line: true inside the line band or inside either bubble half.
    boolean isInsideAny(float x, float y) {
        return isInsideRect(x, y, boundsRect) ||
                isInsideRect(x, y, buyBubbleBounds) ||
                isInsideRect(x, y, sellBubbleBounds);
    }

    private static boolean isInsideRect(float x, float y, RectF r) {
        return r != null && r.contains(x, y);
    }

    // Records which bubble half is under the pointer; getHoveredSide reports BUY first if both
    // match, and drawSideBubble shades the hovered half.
    void updateBubbleHover(float x, float y) {
        buyHovered = isInsideRect(x, y, buyBubbleBounds);
        sellHovered = isInsideRect(x, y, sellBubbleBounds);
    }


    public enum Side {
        BUY, SELL
    }

    public Side getHoveredSide() {
        return buyHovered ? Side.BUY : sellHovered ? Side.SELL : null;
    }

    // A finished drag's price wins over the stored price.
    public double getCurrentPrice() {
        return changedPrice == null ? price : changedPrice;
    }

    // Intermediate drag step: once past the slop it updates dragOffset but not changedPrice, so
    // paint shows the moved position only through dragOffset.
    void onDrag(float dy, long factor, ChartLine zoomedScaler, PriceFormatter priceFormatter) {
        computeDragPrice(dy, factor, zoomedScaler, "drag", priceFormatter);
    }

    // A release point that differs from the last drag offset by more than touchSlop is adopted;
    // otherwise the last offset is kept, e.g. last offset 40 px and release at 42 px with a slop
    // of 4 stays at 40. The result becomes changedPrice and the offset is cleared only if a drag
    // actually started, since computeDragPrice returns null while dragging is false and the
    // movement is under the slop.
    void finishDrag(float dy, long factor, ChartLine zoomedScaler, PriceFormatter priceFormatter) {
        if (Math.abs(dy - dragOffset) > touchSlop) {
            dragOffset = dy;
        }
        Double price = computeDragPrice(dragOffset, factor, zoomedScaler, "finishDrag", priceFormatter);
        if (price != null) {
            changedPrice = price;
            dragOffset = 0;
            dragging = false;
        }
    }

    // Acts only during a drag: it recomputes with a zero offset, which sets dragOffset to 0 so
    // paint draws the line back at its current price; changedPrice is not touched.
    void cancelDrag(long factor, ChartLine zoomedScaler, PriceFormatter priceFormatter) {
        if (dragging) {
            computeDragPrice(0, factor, zoomedScaler, "cancelDrag", priceFormatter);
        }
    }

    // Converts a pixel offset into a rounded price. Before a drag starts, offsets under touchSlop
    // return null and change nothing; the first larger one sets dragging, after which every call
    // stores dy as dragOffset. A negative rounded price is clamped to 0 when the formatter reports
    // its rule as not valid.
    private Double computeDragPrice(float dy, long factor, ChartLine zoomedScaler, String desc, PriceFormatter priceFormatter) {
        if (!dragging) {
            if (Math.abs(dy) < touchSlop) return null;
            dragging = true;
        }
        dragOffset = dy;

        double dragPrice = dragValueToPrice(dy, factor, zoomedScaler);

        double dragPriceRounded = priceFormatter.normalizePrice(dragPrice);
        if (dragPriceRounded < 0 && !priceFormatter.isRuleValid()) {
            dragPriceRounded = 0;
        }

        if (ChartTraderModel.isDebug()){
            String priceStr = priceFormatter.formatPrice(dragPriceRounded);
            AppLog.warn(
                    desc +
                            ": dy=" + dy +
                            "; getPriceOrChanged=" + getCurrentPrice() +
                            "; dragPrice=" + dragPrice +
                            "; dragPriceRounded=" + dragPriceRounded +
                            "; formatted=" + priceStr
            );
        }

        return dragPriceRounded;
    }

    // Prices are scaled by factor into the scaler's integer units: price 101.25 with factor 100
    // gives 10125, which is rounded and converted to lineY; lineY + dy is then converted back and
    // divided by 100 to give the dragged price.
    private double dragValueToPrice(float dy, long factor, ChartLine scaler) {
        double value = getCurrentPrice() * factor;
        int lineY = scaler.toPixel(Math.round(value));
        value = scaler.toValue(lineY + dy);
        value /= factor;
        return value;
    }

    // The band spans from the axis minimum x to the series finish x and is 1.8 line heights tall,
    // centred on the price's pixel; with lineHeight 20 that is lineY ± 18.
    public void updateBounds(SeriesStyle seriesStyle, AxisLayout axisLayout, float lineHeight, ChartTraderModel model) {
        if (getDescription() != null) {
            long v = Math.round(getCurrentPrice() * model.getPriceScale());
            ChartLine scaler = axisLayout.getZoomedScaler();
            int lineY = scaler.toPixel(v);

            int min = axisLayout.getMin();
            int max = seriesStyle.getFinish();

            float h = lineHeight * 1.8f;

            boundsRect.set(
                    min,
                    lineY - h / 2,
                    max,
                    lineY + h / 2
            );
        } else {
            boundsRect.set(0,0,0,0);
        }
    }

    // Draws nothing without a description. The horizontal line, with its halo, arrows and bubble
    // when focused, is drawn first, then the right price flag and the left label on top of it. The
    // fade filter set on textPaint is cleared at the end so it does not carry over to later
    // drawing with the shared paint.
    public void paint(
            Canvas canvas, Paint textPaint, Paint fillPaint, Paint backgroundPaint,
            SeriesStyle seriesStyle,
            AxisLayout axisLayout,
            float lineHeight,
            ChartStyle chartStyle,
            ChartTraderModel model) {

        String desc = getDescription();
        if (desc == null) {
            return;
        }

        // Widens focus to include touch and drag; this choice decides the left label text and, for
        // order lines, whether the price flag shows.
        boolean focused = this.touched || this.focused || this.dragging;
        desc = focused && AppLog.isNotEmpty(orderTypeLabel) ? orderTypeLabel : desc;

        double priceOrChanged = getCurrentPrice();

        long factor = model.getPriceScale();

        double sValue = priceOrChanged * factor;
        long iValue = Math.round(sValue);

        ChartLine zoomedScaler = axisLayout.getZoomedScaler();
        int lineY = zoomedScaler.toPixel(iValue);

        if (ChartTraderModel.isDebug()) {
            AppLog.warn(
                    " ChartTraderLine.paint()" +
                            " PriceOrChanged=" + priceOrChanged +
                            "; factor=" + factor +
                            "; value=" + sValue +
                            "; round=" + iValue +
                            "; lineY=" + lineY +
                            "; " + this);
        }

        // Dimmed lines are drawn gray whatever their type, but the text colour still comes from
        // the type.
        int traderColor = dimmed ? Color.GRAY : type.getColor(chartStyle, this);
        int traderTextColor = type.getTextColor(chartStyle, this);

        int min = axisLayout.getMin();
        int max = axisLayout.getMax();

        float h = lineHeight * 1.8f;
        float h2 = lineHeight * 1.5f;

        // While dragging, the line is drawn at the offset position and the shown price is
        // recomputed from that pixel; e.g. lineY 300 with offset -25 draws at 275 and labels the
        // price whose scaled value sits at 275.
        if (dragOffset != 0) {
            float draggedLineY = lineY + dragOffset;
            long value = zoomedScaler.toValue(draggedLineY);
            priceOrChanged = value / (double) factor;
            if (ChartTraderModel.isDebug()) {
                AppLog.warn(
                        "  dy=" + dragOffset +
                                "; draggedLineY=" + draggedLineY +
                                "; draggedValue=" + value +
                                "; dragPrice=" + priceOrChanged
                );
            }
            lineY = (int) draggedLineY;
        }

        String priceStr = model.formatPrice(priceOrChanged);

        if (ChartTraderModel.isDebug()) {
            AppLog.warn(
                    "   priceStr=" + priceStr +
                            "; " + this);
        }

        // The text baseline is half a line height below the line, raised by half the font descent,
        // so the text sits roughly centred on the line.
        float y = lineY + lineHeight / 2 - textPaint.getFontMetrics().descent / 2;

        int right = seriesStyle.getFinish();

        // SRC_OVER with the fade colour composites it over everything textPaint draws until the
        // filter is cleared below.
        if (isFaded()) {
            int fadeOut = chartStyle.getTraderFadeOut();
            textPaint.setColorFilter(new PorterDuffColorFilter(fadeOut, PorterDuff.Mode.SRC_OVER));
        }

        drawHorizontalLine(canvas, textPaint, backgroundPaint, chartStyle, axisLayout.getTop(), min, max, lineY, h, traderColor);

        if (type.isTextShown(focused)) {
            drawRightLabel(canvas, textPaint, fillPaint, priceStr, lineY, h, traderTextColor, traderColor, y, right, max);
        }
        // The left label is drawn for any side other than UNKNOWN, including a null side.
        if (side != MessageType.UNKNOWN) {
            drawLeftLabel(canvas, textPaint, fillPaint, desc, lineY, y, h2, traderTextColor, traderColor);
        }
        textPaint.setColorFilter(null);
    }

    // Rounded pill starting leftGap pixels from the left edge, as wide as the text plus one pill
    // height, with corner radius half that height; the text starts one radius in so it clears the
    // rounded end. Touched or focused lines use the fill paint, others textPaint.
    private void drawLeftLabel(Canvas canvas, Paint textPaint, Paint fillPaint, String desc, int lineY, float y, float h2, int traderTextColor, int traderColor) {
        float rx = h2 / 2;
        float l = leftGap;

        textPaint.getTextBounds(desc, 0, desc.length(), textBounds);
        float w = textBounds.width() + h2;

        Paint paint = touched || focused ? fillPaint : textPaint;

        RectF rect = new RectF(l, lineY - rx, w + l, lineY + rx);

        paint.setColor(traderColor);
        canvas.drawRoundRect(rect, rx, rx, paint);
        textPaint.setColor(traderTextColor);
        canvas.drawText(desc, l + rx, y, textPaint);
    }

    // Draws a flag whose point sits at referencePoint on the line, with a bevelled neck and a body
    // reaching to the series' right edge, where the price text is drawn. The flag x comes from the
    // widest label so far; if the point would lie beyond the axis max x, the shapes are pulled
    // left by the overflow, e.g. a point at 520 with max 500 moves to 500, flagLeft moves 20 px
    // left and the text only 10 px.
    private void drawRightLabel(
            Canvas canvas, Paint textPaint, Paint fillPaint, String label,
            int lineY, float h, int traderTextColor, int traderColor,
            float y, int right, int max) {

        float halfRadius = h / 2;

        textPaint.getTextBounds(label, 0, label.length(), labelBounds);

        float labelWidth = labelBounds.width();

        maxLabelWidth = Math.max(maxLabelWidth, labelWidth);

        float flagX = right - maxLabelWidth - markerTextRightGap;
        float flagLeft = flagX - markerTextLeftGap;
        float referencePoint = flagLeft - halfRadius / 2;

        float overflow = referencePoint - max;
        if (overflow > 0) {
            referencePoint -= overflow;
            flagLeft -= overflow;
            flagX -= overflow / 2;
        }

        float triLowY = lineY + halfRadius;
        float triHigh = lineY - halfRadius;
        float bevelLow = lineY + halfRadius / 2;
        float bevelHigh = lineY - halfRadius / 2;

        Path path = new Path();
        path.moveTo(referencePoint, lineY);
        path.lineTo(flagLeft, bevelHigh);
        path.lineTo(flagLeft, triHigh);
        path.lineTo(right, triHigh);
        path.lineTo(right, triLowY);
        path.lineTo(flagLeft, triLowY);
        path.lineTo(flagLeft, bevelLow);
        path.lineTo(referencePoint, lineY);

        Paint paint = touched || focused ? fillPaint : textPaint;
        paint.setColor(traderColor);

        canvas.drawPath(path, paint);


        textPaint.setColor(traderTextColor);
        canvas.drawText(label, flagX, y, textPaint);
    }

    // Places the buy/sell bubble above the line, margin pixels away; if its top, allowing for the
    // corner radius, would cross minY it flips below the line. The enlarged label text size is
    // restored in the finally block. After both halves are drawn, a thin light-gray line runs at
    // the centre x from the arrow base to the bubble's far edge.
    private void drawBubble(Canvas canvas,
                            Paint textPaint,
                            Paint bubbleFillPaint,
                            ChartStyle chartStyle,
                            int minY,
                            int left,
                            int lineY,
                            int margin) {
        boolean above = true;
        int arrowBase = lineY - margin;
        int bubbleBottom = arrowBase - bubbleArrowRadius;
        int bubbleTop = bubbleBottom - bubbleHeight;

        if (bubbleTop - bubbleCornerRadius < minY) {
            above = false;
            arrowBase = lineY + margin;
            bubbleTop = arrowBase + bubbleArrowRadius;
            bubbleBottom = bubbleTop + bubbleHeight;
        }

        float originalTextSize = textPaint.getTextSize();
        textPaint.setTextSize(originalTextSize * 1.35f);
        try {
            int halfBubbleWidth = bubbleWidth / 2;

            // Each half is at least bubbleWidth / 2 wide, widened so that the longer side label
            // plus two corner radii fits.
            for (String label : sideLabels) {
                textPaint.getTextBounds(label, 0, label.length(), textBounds);
                halfBubbleWidth = Math.max(halfBubbleWidth, textBounds.width() + bubbleCornerRadius * 2);
            }

            bubbleFillPaint.setColor(Color.TRANSPARENT);
            canvas.drawRoundRect(
                    left - halfBubbleWidth, bubbleTop,
                    left + halfBubbleWidth, bubbleBottom,
                    bubbleCornerRadius, bubbleCornerRadius, bubbleFillPaint
            );

            // Both halves share arrowBase and halfBubbleWidth, so they meet at the centre x under
            // one arrow.
            drawSideBubble(canvas, textPaint, true, above, left, arrowBase, halfBubbleWidth, chartStyle);
            drawSideBubble(canvas, textPaint, false, above, left, arrowBase, halfBubbleWidth, chartStyle);
        } finally {
            textPaint.setTextSize(originalTextSize);
        }

        textPaint.setStrokeWidth(0.5f);
        textPaint.setColor(Color.LTGRAY);
        canvas.drawLine(left, arrowBase, left, above ? bubbleTop : bubbleBottom, textPaint);
        textPaint.setStrokeWidth(1);
    }

    // minY is the axis top, used only to decide whether the bubble fits above the line. The stroke
    // extends a quarter of h beyond max.
    private void drawHorizontalLine(
            Canvas canvas, Paint textPaint, Paint fillPaint, ChartStyle chartStyle,
            int minY,
            int min, int max, int lineY, float h, int traderColor) {

        int lineEnd = (int) (max + h / 4);

        // A focused line first gets a wide translucent halo (alpha 23) at focusedLineHeight, then
        // up and down chevrons at its middle while not dragging.
        if (isFocused()) {
            textPaint.setColor(UiUtils.makeColorWithAlpha(traderColor, 23));
            textPaint.setStrokeWidth(focusedLineHeight);

            canvas.drawLine(min, lineY, lineEnd, lineY, textPaint);

            textPaint.setColor(traderColor);
            textPaint.setStrokeWidth(secondaryLineHeight);

            if (!dragging && (isTouched() || isFocused())) {
                int radius = focusedLineHeight / 2;
                int midX = (min + max) / 2;
                int left = midX - radius;
                int right = midX + radius;
                drawArrowPair(canvas, textPaint, midX, left, right, lineY, radius);
                drawArrowPair(canvas, textPaint, midX, left, right, lineY, -radius);

                // The bubble appears only for lines whose side is UNKNOWN. canvas.restore needs
                // the caller to have saved the canvas, and the finally block saves again and
                // reapplies the clip even if drawing throws.
                if (side == MessageType.UNKNOWN && !dragging) {
                    // the bubble is drawn without the current clip, which is applied again afterwards
                    Rect clipBounds = canvas.getClipBounds();
                    canvas.restore();
                    try {
                        drawBubble(canvas, textPaint, fillPaint, chartStyle, minY, midX, lineY, (int) (radius * 3.7));
                    } finally {
                        canvas.save();
                        canvas.clipRect(clipBounds);
                    }
                }
            }
        }

        textPaint.setColor(traderColor);
        // Only thick price lines use the primary stroke height, all others the secondary one; the
        // width is reset to 1 afterwards for later drawing.
        textPaint.setStrokeWidth(type == LineType.price && isThick() ? primaryLineHeight : secondaryLineHeight);

        canvas.drawLine(min, lineY, lineEnd, lineY, textPaint);
        textPaint.setStrokeWidth(1);
    }

    // Draws one half of the bubble as a closed path: from the arrow tip at centerX along the
    // arrow's slope, across to the corner, round it, along the outer edge, round the second corner
    // and back along centerX. dirX is 1 for buy, which puts that half left of centerX, and -1 for
    // sell, which puts it right; dirY is 1 when the bubble is above the line, so heights are
    // subtracted, and -1 when it is below.
    private void drawSideBubble(Canvas canvas,
                                Paint textPaint,
                                boolean isBuy,
                                boolean arrowUp,
                                int centerX,
                                int arrowBaseY,
                                int bubbleHalfWidth,
                                ChartStyle style) {

        int bgColor = isBuy ? style.getBuyBackground() : style.getSellBackground();
        String label = isBuy ? buyLabel : sellLabel;
        boolean hovered = isBuy ? buyHovered : sellHovered;

        int dirX = isBuy ? 1 : -1;
        int dirY = arrowUp ? 1 : -1;

        int arrowBottomY = arrowBaseY - bubbleArrowRadius * dirY;
        int rectEdgeTopY = arrowBottomY - bubbleHeight * dirY;

        int cornerOffset = bubbleCornerRadius * dirY;
        int rectArcTopY = rectEdgeTopY + cornerOffset;

        int topCornerTopY = arrowUp ? arrowBottomY - cornerOffset - cornerOffset : arrowBottomY;
        int topCornerBottomY = arrowUp ? arrowBottomY : arrowBottomY - cornerOffset - cornerOffset;

        int bottomCornerTopY = arrowUp ? rectEdgeTopY : rectArcTopY + cornerOffset;
        int bottomCornerBottomY = arrowUp ? rectArcTopY + cornerOffset : rectEdgeTopY;

        int centerEdgeX = centerX - (bubbleHalfWidth * dirX);

        int arcCenterX = centerEdgeX + dirX * bubbleCornerRadius;

        int arcLeftX = arcCenterX - bubbleCornerRadius;
        int arcRightX = arcCenterX + bubbleCornerRadius;

        int topStartAngle = arrowUp ? 90 : 270;
        // The sweep sign flips with both the half and the direction so each arc turns outward;
        // e.g. buy above gives a 90° start and +90° sweep, sell below a 270° start and +90° sweep.
        int topSweepAngle = (isBuy ? 1 : -1) * 90 * (arrowUp ? 1 : -1);

        int bottomStartAngle = isBuy ? 180 : 0;
        int bottomSweepAngle = topSweepAngle;

        Path path = new Path();

        path.moveTo(centerX, arrowBaseY);
        path.lineTo(centerX - bubbleArrowRadius * dirX, arrowBottomY);
        path.lineTo(arcCenterX, arrowBottomY);

        path.arcTo(arcLeftX, topCornerTopY, arcRightX, topCornerBottomY, topStartAngle, topSweepAngle, false);

        path.lineTo(centerEdgeX, rectArcTopY);

        path.arcTo(arcLeftX, bottomCornerTopY, arcRightX, bottomCornerBottomY, bottomStartAngle, bottomSweepAngle, false);

        path.lineTo(centerX, rectEdgeTopY);
        path.lineTo(centerX, arrowBaseY);


        // A hovered half is its side colour blended 25% toward gray.
        textPaint.setColor(hovered ? ColorUtils.blendARGB(Color.GRAY, bgColor, 0.75f) : bgColor);
        canvas.drawPath(path, textPaint);

        int textX = isBuy ? centerEdgeX : centerX;
        int textY = arrowBaseY - bubbleArrowRadius * dirY - bubbleHeight * dirY / 2;
        drawCenteredText(canvas, textPaint, bubbleHalfWidth, textX, label, textY, Color.WHITE);

        // Clickable area is this half's box without the arrow, stored so isInsideAny and
        // updateBubbleHover can hit-test it on later events.
        RectF clickableArea = new RectF(
                Math.min(centerEdgeX, centerX),
                Math.min(arrowBottomY, rectEdgeTopY),
                Math.max(centerEdgeX, centerX),
                Math.max(arrowBottomY, rectEdgeTopY)
        );

        if (isBuy) {
            buyBubbleBounds = clickableArea;
        } else {
            sellBubbleBounds = clickableArea;
        }
    }

    // Centres text horizontally in a span of halfWidth starting at offsetX, and vertically about
    // y; e.g. halfWidth 80 and text width 30 put it 25 px in, using integer division. It ends by
    // restoring the typeface and leaving the style set to FILL_AND_STROKE.
    private void drawCenteredText(Canvas canvas, Paint paint, int halfWidth, int offsetX, String text, int y, int textColor) {
        paint.setColor(textColor);

        Typeface originalTypeface = paint.getTypeface();
        paint.setTypeface(Typeface.create(originalTypeface, Typeface.NORMAL));
        paint.setStyle(Paint.Style.FILL);

        paint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText(
                text,
                offsetX + (halfWidth - textBounds.width()) / 2,
                y + (paint.getTextSize() - paint.getFontMetrics().descent) / 2,
                paint
        );

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTypeface(originalTypeface);
    }

    // Draws two stacked chevrons on one side of the line, pointing away from it: a positive gap
    // puts them below, a negative one above. With y 100 and gap 10 the chevrons start at 115 and
    // 120 with tips at 125 and 130.
    private void drawArrowPair(Canvas canvas, Paint textPaint, int x, int left, int right, int y, int gap) {
        y = y + gap;

        drawChevron(canvas, textPaint, x, left, right, y + gap / 2, gap);

        drawChevron(canvas, textPaint, x, left, right, y + gap, gap);
    }

    private void drawChevron(Canvas canvas, Paint textPaint, int x, int left, int right, int y, int gap) {
        canvas.drawLine(left, y, x, y + gap, textPaint);
        canvas.drawLine(x, y + gap, right, y, textPaint);
    }

    public void setFocused(boolean focused) {
        if (this.focused != focused) {
            this.focused = focused;
        }
    }

    // Clears focus, touch and all drag state and discards any dragged price, so getCurrentPrice
    // returns the stored price again.
    public void reset() {
        setFocused(false);
        touched = false;
        dragOffset = 0;
        dragging = false;
        changedPrice = null;
    }

    // Merges several order lines into one non-movable line at the average of their current prices,
    // labelled with their count in upper case; eventId serves as its order id. E.g. orders at 100
    // and 102 give a line at 101.
    public static class OrdersGroupLine extends ChartTraderLine {
        private final List<ChartTraderLine> orders;

        public List<ChartTraderLine> getOrders() {
            return orders;
        }
        OrdersGroupLine(List<ChartTraderLine> orders, long eventId) {
            super(LineType.orders_group, eventId);
            setMovable(false);
            this.orders = orders;
            double sum = 0;
            int cnt = 0;
            for (ChartTraderLine line : orders ) {
                sum += line.getCurrentPrice();
                cnt++;
            }

            setPrice(sum / cnt);
            setDescription(String.format(AppResources.getString(StringIds.N_ORDERS), orders.size()).toUpperCase());
        }
    }
}
