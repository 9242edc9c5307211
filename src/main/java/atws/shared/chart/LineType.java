/*
 * Gives each kind of chart trader line its fill colour, its text colour and whether its right-hand
 * price flag is drawn, each constant overriding what it needs. Price and order lines take the buy
 * or sell background from the line's side, price lines also have a no-side colour for UNKNOWN, and
 * any other case falls back to transparent. Price lines always show the price flag and order lines
 * only when focused; the rest inherit the default of false.
 */
package atws.shared.chart;

import android.graphics.Color;

import app.control.MessageType;

public enum LineType {
    price {
        @Override
        public int getColor(ChartStyle style, ChartTraderLine line) {
            // A side whose isBoolean() is true takes the buy background and one whose isString()
            // is true the sell background; a null side gives transparent.
            MessageType side = line.getSide();
            if (side != null) {
                if (side.isBoolean()) {
                    return style.getBuyBackground();
                } else if (side.isString()) {
                    return style.getSellBackground();
                } else if (side == MessageType.UNKNOWN) {
                    return style.getTraderNoSideBg();
                }
            }
            return Color.TRANSPARENT;
        }

        @Override
        public int getTextColor(ChartStyle style, ChartTraderLine line) {
            MessageType side = line.getSide();
            if (side != null) {
                if (side == MessageType.UNKNOWN) {
                    return style.getTraderNoSideFg();
                }
            }
            return Color.WHITE;
        }

        @Override
        public boolean isTextShown(boolean focused) {
            return true;
        }
    },

    order {
        @Override
        public int getColor(ChartStyle style, ChartTraderLine line) {
            MessageType side = line.getSide();
            if (side != null) {
                if (side.isBoolean()) {
                    return style.getBuyBackground();
                } else if (side.isString()) {
                    return style.getSellBackground();
                }
            }
            return Color.TRANSPARENT;
        }

        @Override
        public boolean isTextShown(boolean focused) {
            return focused;
        }

        @Override
        public int getTextColor(ChartStyle style, ChartTraderLine line) {
            return Color.WHITE;
        }
    },

    alert {
        @Override
        public int getColor(ChartStyle style, ChartTraderLine line) {
            return style.getAlertBackground();
        }

        @Override
        public int getTextColor(ChartStyle style, ChartTraderLine line) {
            return Color.BLACK;
        }
    },

    new_line {
        @Override
        public int getColor(ChartStyle style, ChartTraderLine line) {
            return style.getTraderLineBg();
        }

        @Override
        public int getTextColor(ChartStyle style, ChartTraderLine line) {
            return style.getTraderLineFg();
        }
    },

    orders_group {
        @Override
        public int getColor(ChartStyle style, ChartTraderLine line) {
            return style.getTraderOrdersBg();
        }

        @Override
        public int getTextColor(ChartStyle style, ChartTraderLine line) {
            return Color.WHITE;
        }
    },
    ;

    public abstract int getColor(ChartStyle style, ChartTraderLine line);

    /**
     * Default for alert, new_line and orders_group, which therefore never draw the right-hand
     * price flag.
     */
    public boolean isTextShown(boolean focused) {
        return false;
    }

    public abstract int getTextColor(ChartStyle style, ChartTraderLine line);
}
