/*
 * Gives access to a row's quote objects; OrderRow returns the same quote from both methods.
 */
package app.table;

import app.control.BaseItem;

public interface QuoteHolder {
   BaseItem getPrimaryQuote();
   BaseItem getQuote();
}
