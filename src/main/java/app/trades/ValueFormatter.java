/*
 * Turns an order's quantity, price, date and commission into display strings, each returning null
 * when the source value is missing. Numbers are shown with two fixed decimals, and the price is
 * parsed from its formatted string first.
 */
package app.trades;

import app.core.AppLog;
import app.core.DateTimeUtils;
import app.core.NumberFormats;
import app.orders.Order;

import java.util.Calendar;

public class ValueFormatter {

    public static String formatQuantity(Order trade) {
        Double quantity = trade.getQuantity();
        // A quantity of 3.5 is sent to formatFixed with 2 decimals; a null quantity gives null
        // rather than text.
        return quantity != null ? NumberFormats.formatFixed(quantity, 2) : null;
    }

    public static String formatPrice(Order trade) {
        // The price arrives as text, so it is parsed back to a number; if parsing gives null, the
        // result is null.
        Double price = NumberFormats.parseFormatted(trade.getPrice());
        return price != null ? NumberFormats.formatFixed(price, 2) : null;
    }

    public static String formatDate(Order trade, Calendar reference) {
        String date = trade.getDate();
        // The reference calendar is passed through to formatDateLong, and an empty date string
        // gives null.
        return AppLog.isNotEmpty(date) ? DateTimeUtils.formatDateLong(date, reference) : null;
    }

    public static String formatCommission(Order trade) {
        Double commission = trade.getCommission();
        return commission != null ? NumberFormats.formatFixed(commission, 2) : null;
    }
}
