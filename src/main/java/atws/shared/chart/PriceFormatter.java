/*
 * Formats, parses and rounds chart prices, using a PriceRule for text and an OrderRulesResponse
 * for price increments. Each constructor sets one rule and copies the other from a previous
 * formatter, so a formatter can be rebuilt as each rule arrives; either rule may be null.
 */
package atws.shared.chart;

import app.control.FormattedPrice;
import app.control.PriceRule;
import app.core.AppLog;
import app.order.OrderRulesResponse;
import atws.shared.activity.orderparam.PriceEditor;

public class PriceFormatter {
    private final PriceRule priceRule;
    private final OrderRulesResponse incrementRule;

    public PriceRule getPriceRule() {
        return priceRule;
    }

    PriceFormatter( PriceRule blankRule, PriceFormatter formatter ) {
        priceRule = blankRule;
        incrementRule = formatter == null ? null : formatter.incrementRule;
    }

    PriceFormatter( OrderRulesResponse rulez, PriceFormatter formatter ) {
        incrementRule = rulez;
        priceRule = formatter == null ? null : formatter.priceRule;
    }

    /**
     * Returns null when parsing throws NumberFormatException or yields no price.
     */
    public Double parsePrice( String priceStr ) {
        try {
            FormattedPrice p = priceRule.parsePrice( priceStr, true );
            if( p != null ) return p.getValue();
        } catch( NumberFormatException e ) {
            AppLog.debug( "price '" + priceStr + "' parsing error : " + e );
        }
        return null;
    }

    public String formatPrice( double price ) {
        if( priceRule == null ) {
            String priceStr = Double.toString( price );
            AppLog.logAlert( "no price rule - using Double formatter: " + priceStr );
            return priceStr;
        }
        // The price is snapped to its increment before formatting.
        price = roundPrice( price );
        return priceRule.toFormattedPrice( price ).toString();
    }

    /**
     * Rounds to the nearest multiple of the increment for this price: with 10.07 and an increment
     * of 0.05, 10.07 / 0.05 = 201.4 rounds to 201, giving about 10.05. Math.rint sends exact
     * halves to the even multiple. Without order rules the price is returned unchanged.
     */
    private double roundPrice( double price ) {
        if( incrementRule != null ) {
            String priceIncrementStr = incrementRule.priceIncrementFor( price );
            double priceIncrement = priceRule.parseAuto( priceIncrementStr ).getValue();
            double rounded = Math.rint( price / priceIncrement ) * priceIncrement;
            if( ChartTraderModel.isDebug() ) AppLog.warn( "round price=" + price + "; priceIncrementStr=" + priceIncrementStr + "; rounded=" + rounded );
            return rounded;
        }
        return price;
    }

    /**
     * Min and max sentinels pass through; other values are rounded, formatted and parsed back so
     * they match what the price rule can display, falling back to PriceRule.MAX_PRICE when parsing
     * fails.
     */
    double normalizePrice( double value ) {
        if( PriceRule.isMin( value ) || PriceRule.isMax( value ) ) return value;
        value = roundPrice( value );
        String priceStr = PriceEditor.formatPrice( value, priceRule ).trim();
        FormattedPrice formattedPrice = priceRule.parsePrice( priceStr );
        return formattedPrice != null ? formattedPrice.getValue() : PriceRule.MAX_PRICE;
    }

    public boolean isRuleValid() {
        return priceRule.isWholeNumbersOnly();
    }

}
