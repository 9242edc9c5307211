/*
 * Holds the colours and flags that chart drawing reads: bitmap format, label boxes, lines, fills,
 * ticks and trader lines. Every instance comes from the private constructor, which calls
 * initColors(). The field initializers provide the defaults, and anonymous subclasses override
 * initColors to replace some of them through the setters. defaultStyle keeps all the defaults,
 * darkStyle sets a fixed palette, forContext resolves most colours from the current theme, and
 * forContextDark resolves only a subset and leaves the rest at the defaults. The setters are
 * public, so the shared static styles can be changed by any caller.
 */
package atws.shared.chart;

import static app.color.Color2.BLACK;
import static app.color.Color2.DARK_BLUE;
import static app.color.Color2.DARK_GRAY;
import static app.color.Color2.GRAY;
import static app.color.Color2.LIGHT_GRAY;
import static app.color.Color2.WHITE;
import static app.color.Color2.YELLOW;
import static app.color.Color2.argb;
import static app.color.Color2.rgb;
import static app.color.Color2.withAlpha;

import android.content.Context;

import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

public class ChartStyle {
    /**
     * Both greys have the same value: rules defaults to gridGray, while axisLine and darkStyle's
     * rules use axisGray.
     */
    private static final int gridGray = rgb(212, 212, 212);
    private static final int axisGray = rgb(212, 212, 212);

    /**
     * Used only as darkStyle's axis line colour.
     */
    private static final int borderGray = rgb(178, 178, 178);


    public static final int darkRed = rgb(102, 37, 37);
    public static final int paleRed = rgb(255, 180, 180);

    /**
     * The first argb argument is alpha: 0xb3 is 179 of 255, about 70% opaque, and 0xe0 is 224,
     * about 88%.
     */
    public static final int paleBlue = argb(0xb3, 0xdb, 0xe9, 0xfe);
    public static final int paleBlueLight = argb(0xe0, 0xdb, 0xe9, 0xfe);

    public static final int darkGray = rgb(77, 77, 77);

    /**
     * The base initColors does nothing, so this instance holds exactly the field-initializer
     * defaults.
     */
    public final static ChartStyle defaultStyle = new ChartStyle();

    /**
     * A fixed palette with a white background and blue fills. It does not set lineColor, so labels
     * keep the default GRAY, and with highlighting off ChartLabels draws a white box behind every
     * label.
     */
    public final static ChartStyle darkStyle = new ChartStyle() {
        @Override
        protected void initColors() {
            setBackground(WHITE);
            setLabelText(GRAY);
            setAnnotation(DARK_BLUE);
            setCrosshair(GRAY);
            setRules(ChartStyle.axisGray);
            setAxisLine(ChartStyle.borderGray);

            setGridLine(LIGHT_GRAY);
            setFillBottom(BLACK);

            setGraphLine(darkGray);
            setFillRegion(paleBlue);
            setFillTop(paleBlueLight);
            setTitleText(BLACK);
            setPrimaryColor(WHITE);
            setDataBubble(WHITE);
            setBubbleColor(BLACK);
            setBottomRule(WHITE);
            setFillEnabled(true);
            setGridVisible(false);
            setFadeColor(WHITE);
            setHighlightEnabled(false);
        }
    };

    /**
     * Uses the window background attribute as the chart background, so the chart blends with the
     * screen it sits on.
     */
    public final static ChartStyle forContext(Context context) {
        return forContextAndBackground(context, android.R.attr.windowBackground);
    }

    /**
     * Builds a new instance on each call, so colours reflect the context's theme at the time of
     * the call and do not follow later theme changes.
     */
    private final static ChartStyle forContextAndBackground(final Context context, final int backgroundId) {
        return new ChartStyle() {
            @Override
            protected void initColors() {
                int backgroundColor = UiUtils.resolveThemeColor(context, backgroundId);
                int primaryTextColor = UiUtils.resolveThemeColor(context, R.attr.primary_text);
                int secondaryTextColor = UiUtils.resolveThemeColor(context, R.attr.secondary_text);
                int rulesColor = UiUtils.resolveThemeColor(context, R.attr.rules_gray);
                setBackground(backgroundColor);
                // The secondary text colour is used for labels, line colour, crosshair and axis
                // labels, and the rules colour for rules, axis line and grid.
                setLabelText(secondaryTextColor);
                setLineColor(secondaryTextColor);
                setAnnotation(UiUtils.resolveThemeColor(context, R.attr.chart_annotation));
                setCrosshair(secondaryTextColor);
                setRules(rulesColor);
                setAxisLine(rulesColor);
                setGridLine(rulesColor);
                setFillBottom(UiUtils.resolveThemeColor(context, R.attr.chart_fill_bottom));
                setPrimaryText(primaryTextColor);
                setVolumeBar(UiUtils.resolveThemeColor(context, R.attr.chart_volume_bar));

                setGraphLine(UiUtils.resolveThemeColor(context, R.attr.chart_graph_line));
                // Fill region and fill bottom both resolve from the same chart_fill_bottom
                // attribute.
                int fillRegionTop = UiUtils.resolveThemeColor(context, R.attr.chart_fill_bottom);
                setFillRegion(fillRegionTop);
                int fillTop = UiUtils.resolveThemeColor(context, R.attr.chart_fill_top);
                setFillTop(fillTop);
                setTickUp(UiUtils.resolveThemeColor(context, R.attr.chart_tick_up));
                setTickDown(UiUtils.resolveThemeColor(context, R.attr.chart_tick_down));
                setAxisLabel(secondaryTextColor);
                setTitleText(primaryTextColor);
                setPrimaryColor(backgroundColor);
                setDataBubble(backgroundColor);
                setBubbleColor(primaryTextColor);
                setBottomRule(backgroundColor);
                setFillEnabled(true);
                setGridVisible(false);
                setGradientStart(UiUtils.resolveThemeColor(context, R.attr.chart_gradient_start));
                setGradientEnd(UiUtils.resolveThemeColor(context, R.attr.chart_gradient_end));
                // With highlighting off and fade equal to the background, unselected labels get
                // background-coloured boxes, and the selected label shows background-coloured text
                // on a secondary-text box.
                setFadeColor(backgroundColor);
                setHighlightEnabled(false);

                setBuyBackground(UiUtils.resolveThemeColor(context, R.attr.buy_blue_background));
                setSellBackground(UiUtils.resolveThemeColor(context, R.attr.common_red_background));
                // Taken from a colour resource rather than a theme attribute, so it is the same in
                // every theme.
                setAlertBackground(AppResources.getColor(R.color.alert_background));

                setTraderLineFg(UiUtils.resolveThemeColor(context, R.attr.chart_trader_new_line_fg));
                setTraderLineBg(UiUtils.resolveThemeColor(context, R.attr.chart_trader_new_line_bg));
                setTraderFadeOut(UiUtils.resolveThemeColor(context, R.attr.chart_trader_fade_out));
                setTraderOrdersBg(UiUtils.resolveThemeColor(context, R.attr.chart_trader_orders_group_bg));
                setTraderNoSideBg(UiUtils.resolveThemeColor(context, R.attr.chart_trader_no_side_line_bg));
                setTraderNoSideFg(UiUtils.resolveThemeColor(context, R.attr.chart_trader_no_side_line_fg));
            }
        };
    }

    /**
     * Sets only part of the palette, so the background, rules, grid and other unset colours keep
     * the defaults. Highlighting is on, so ChartLabels draws a box only behind the selected label.
     */
    public static final ChartStyle forContextDark(final Context context) {
        return new ChartStyle() {
            @Override
            protected void initColors() {
                setHighlightEnabled(true);
                setFillEnabled(true);
                int primaryTextColor = UiUtils.resolveThemeColor(context, R.attr.primary_text);
                setCrossLine(UiUtils.resolveThemeColor(context, R.attr.chart_xcross_line));
                setBubbleColor(UiUtils.resolveThemeColor(context, R.attr.chart_data_bubble));

                // Data bubble, primary colour, primary text and axis labels all share the theme's
                // primary text colour.
                setDataBubble(primaryTextColor);
                setPrimaryColor(primaryTextColor);
                setFillBottom(UiUtils.resolveThemeColor(context, R.attr.chart_fill_bottom));
                setPrimaryText(primaryTextColor);

                int darkGraphColor = UiUtils.resolveThemeColor(context, R.attr.chart_xcross_graph_line);
                setGraphLine(darkGraphColor);
                setTickUp(UiUtils.resolveThemeColor(context, R.attr.chart_tick_up_highlight));
                setTickDown(UiUtils.resolveThemeColor(context, R.attr.chart_tick_down_highlight));
                setAxisLabel(primaryTextColor);
                setXcrossCircle(UiUtils.resolveThemeColor(context, R.attr.chart_cursor_circle_big));
            }
        };
    }


    /**
     * These fields have no initializer, so they stay 0 unless a factory sets them. defaultStyle
     * and darkStyle leave all of them at 0, and only forContextDark sets xcrossCircle.
     */
    private int xcrossCircle;

    private int volumeBar;

    private int gradientStart;

    private int gradientEnd;

    private int buyBackground;

    private int sellBackground;

    private int alertBackground;

    private int traderLineBg;

    private int traderLineFg;

    private int traderFadeOut;

    private int traderOrdersBg;

    private int traderNoSideBg;

    private int traderNoSideFg;

    /**
     * Defaults start here; Java runs field initializers before the constructor body, so the values
     * set in initColors replace them.
     */
    private int primaryText = DARK_GRAY;

    private int background = BLACK;

    private int labelText = WHITE;

    private int annotation = YELLOW;

    /**
     * DARK_BLUE with an alpha of 120 of 255, about 47% opaque.
     */
    private int crosshair = withAlpha(120, DARK_BLUE);

    private int rules = ChartStyle.gridGray;

    private int axisLine = ChartStyle.axisGray;

    private int gridLine = GRAY;
    private int fillBottom = DARK_GRAY;

    private int graphLine = WHITE;

    private int fillRegion = ChartStyle.darkRed;

    private int fillTop = ChartStyle.paleRed;

    private int titleText = YELLOW;

    private int crossLine = rgb(193, 199, 82);

    private int primaryColor = BLACK;

    private int dataBubble = BLACK;

    private int bubbleColor = YELLOW;

    private int bottomRule = BLACK;

    private int tickUp = rgb(0, 150, 0);
    private int tickDown = rgb(135, 0, 0);
    private int axisLabel = rgb(115, 115, 115);
    private int lineColor = GRAY;
    private int fadeColor = BLACK;

    /**
     * By default, highlighting and fill are off and the grid is shown; all three factory styles
     * here turn fill on and the grid off.
     */
    private boolean highlightEnabled = false;

    private boolean fillEnabled = false;
    private boolean gridVisible = true;

    /**
     * Called from the constructor after the field initializers, so the setters called here
     * override the defaults.
     */
    protected void initColors() {
        // to be overridden
    }

    /**
     * Private, so only classes declared inside this file can create styles.
     */
    private ChartStyle() {
        initColors();
    }

    public int getBackground() {
        return background;
    }

    public int getLabelText() {
        return labelText;
    }

    public int getAnnotation() {
        return annotation;
    }

    public int getCrosshair() {
        return crosshair;
    }

    public int getRules() {
        return rules;
    }

    public int getAxisLine() {
        return axisLine;
    }

    public int getGridLine() {
        return gridLine;
    }

    public int getFillBottom() {
        return fillBottom;
    }

    public int getGraphLine() {
        return graphLine;
    }

    public int getFillRegion() {
        return fillRegion;
    }

    public int getCrossLine() {
        return crossLine;
    }

    public int getDataBubble() {
        return dataBubble;
    }

    public int getBubbleColor() {
        return bubbleColor;
    }

    /**
     * ChartBitmapThread reads this to choose between a 4-byte and a 2-byte-per-pixel bitmap.
     */
    public boolean isFillEnabled() {
        return fillEnabled;
    }

    public boolean isGridVisible() {
        return gridVisible;
    }

    public int getTickUp() {
        return tickUp;
    }

    public int getTickDown() {
        return tickDown;
    }

    public int getAxisLabel() {
        return axisLabel;
    }

    /**
     * ChartLabels uses this as the text colour of unselected labels and as the box colour of the
     * selected label.
     */
    public int getLineColor() {
        return lineColor;
    }

    /**
     * The inverse of the line colour in ChartLabels: it is the box colour of unselected labels and
     * the text colour of the selected one.
     */
    public int getFadeColor() {
        return fadeColor;
    }

    /**
     * When true, ChartLabels draws a background box only for the selected label; when false, it
     * draws one for every label.
     */
    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    public int getXcrossCircle() {
        return xcrossCircle;
    }

    /**
     * Among the factories here, only forContextDark sets this.
     */
    public void setXcrossCircle(int xcrossCircle) {
        this.xcrossCircle = xcrossCircle;
    }

    public int getVolumeBar() {
        return volumeBar;
    }

    public int getGradientStart() {
        return gradientStart;
    }

    public int getGradientEnd() {
        return gradientEnd;
    }

    public int getPrimaryText() {
        return primaryText;
    }

    public int getBuyBackground() {
        return buyBackground;
    }

    public int getSellBackground() {
        return sellBackground;
    }

    public int getAlertBackground() {
        return alertBackground;
    }

    public int getTraderLineBg() {
        return traderLineBg;
    }

    public int getTraderLineFg() {
        return traderLineFg;
    }

    public int getTraderFadeOut() {
        return traderFadeOut;
    }

    public int getTraderOrdersBg() {
        return traderOrdersBg;
    }

    public int getTraderNoSideBg() {
        return traderNoSideBg;
    }

    public int getTraderNoSideFg() {
        return traderNoSideFg;
    }

    /**
     * No setter validates its value. Calling one on defaultStyle or darkStyle changes that shared
     * instance for every user.
     */
    public void setBackground(int background) {
        this.background = background;
    }

    /**
     * Changing this affects the bitmap format from the next render that reads it.
     */
    public void setFillEnabled(boolean fillEnabled) {
        this.fillEnabled = fillEnabled;
    }

    public void setLabelText(int labelText) {
        this.labelText = labelText;
    }

    public void setGridVisible(boolean gridVisible) {
        this.gridVisible = gridVisible;
    }

    public void setAnnotation(int annotation) {
        this.annotation = annotation;
    }

    /**
     * Takes effect on the next ChartLabels.draw, since the flag is read on each label drawn.
     */
    public void setHighlightEnabled(boolean highlightEnabled) {
        this.highlightEnabled = highlightEnabled;
    }

    public void setCrosshair(int crosshair) {
        this.crosshair = crosshair;
    }

    public void setRules(int rules) {
        this.rules = rules;
    }

    public void setAxisLine(int axisLine) {
        this.axisLine = axisLine;
    }

    public void setGridLine(int gridLine) {
        this.gridLine = gridLine;
    }

    public void setFillBottom(int fillBottom) {
        this.fillBottom = fillBottom;
    }

    public void setGraphLine(int graphLine) {
        this.graphLine = graphLine;
    }

    public void setFillRegion(int fillRegion) {
        this.fillRegion = fillRegion;
    }

    /**
     * Only darkStyle and forContext set this; forContextDark keeps the paleRed default.
     */
    public void setFillTop(int fillTop) {
        this.fillTop = fillTop;
    }

    public void setTitleText(int titleText) {
        this.titleText = titleText;
    }

    public void setCrossLine(int crossLine) {
        this.crossLine = crossLine;
    }

    /**
     * darkStyle and forContext use the background colour here, while forContextDark uses the
     * primary text colour.
     */
    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
    }

    public void setDataBubble(int dataBubble) {
        this.dataBubble = dataBubble;
    }

    public void setBubbleColor(int bubbleColor) {
        this.bubbleColor = bubbleColor;
    }

    public void setBottomRule(int bottomRule) {
        this.bottomRule = bottomRule;
    }

    public void setTickUp(int tickUp) {
        this.tickUp = tickUp;
    }

    public void setTickDown(int tickDown) {
        this.tickDown = tickDown;
    }

    public void setAxisLabel(int axisLabel) {
        this.axisLabel = axisLabel;
    }

    /**
     * Only forContext sets this, so darkStyle and forContextDark labels use the GRAY default.
     */
    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    /**
     * darkStyle and forContext both set this; forContextDark keeps the BLACK default.
     */
    public void setFadeColor(int fadeColor) {
        this.fadeColor = fadeColor;
    }

    public void setVolumeBar(int volumeBar) {
        this.volumeBar = volumeBar;
    }

    public void setGradientStart(int gradientStart) {
        this.gradientStart = gradientStart;
    }

    public void setGradientEnd(int gradientEnd) {
        this.gradientEnd = gradientEnd;
    }

    public void setPrimaryText(int primaryText) {
        this.primaryText = primaryText;
    }

    /**
     * The buy, sell and alert backgrounds are set only by forContext; every other style leaves
     * them at 0.
     */
    public void setBuyBackground(int buyBackground) {
        this.buyBackground = buyBackground;
    }

    public void setSellBackground(int sellBackground) {
        this.sellBackground = sellBackground;
    }

    public void setAlertBackground(int alertBackground) {
        this.alertBackground = alertBackground;
    }

    /**
     * The six trader line colours are set only by forContext, each from its own theme attribute.
     */
    public void setTraderLineBg(int traderLineBg) {
        this.traderLineBg = traderLineBg;
    }

    public void setTraderLineFg(int traderLineFg) {
        this.traderLineFg = traderLineFg;
    }

    public void setTraderFadeOut(int traderFadeOut) {
        this.traderFadeOut = traderFadeOut;
    }

    public void setTraderOrdersBg(int traderOrdersBg) {
        this.traderOrdersBg = traderOrdersBg;
    }

    public void setTraderNoSideBg(int traderNoSideBg) {
        this.traderNoSideBg = traderNoSideBg;
    }

    /**
     * Like the other trader colours, this stays 0 in defaultStyle, darkStyle and forContextDark.
     */
    public void setTraderNoSideFg(int traderNoSideFg) {
        this.traderNoSideFg = traderNoSideFg;
    }
}
