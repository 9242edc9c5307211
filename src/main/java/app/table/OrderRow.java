/*
 * Table row for one Source, with a quote and a ConnectionInfo that is built on first successful
 * request. Its name and label come from the long name, alias, symbols or exchange, chosen by
 * whether the contract has legs, its security type and the login state reported by Control.
 */
package app.table;

import app.control.BaseItem;
import app.control.Control;
import app.core.AppLog;
import app.prompt.ContractSpec;
import app.prompt.SecType;
import app.source.Source;
import ar.valsarex.ConnectionInfo;

public class OrderRow extends RowBase implements QuoteHolder {

   
   private BaseItem quote;
   private ConnectionInfo model;
   private String label;
   private final Source source;

   @Override
   public Object getExtra() {
      return getModel13();
   }

   @Override
   public BaseItem getQuote() {
      return quote;
   }


   public Source getSource(){
      return source;
   }

   protected void setQuote(BaseItem quote) {
      this.quote = quote;
   }

   /**
    * True exactly when the source's contract spec has legs. Through Row, this also makes isActive2
    * and isActionAllowed return false.
    */
   @Override
   public boolean isExpired() {
      Source source = this.source;
      ContractSpec contractSpec = source != null ? source.getContractSpec() : null;
      return contractSpec != null && contractSpec.hasLegs();
   }

   @Override
   public BaseItem getPrimaryQuote() {
      return quote;
   }

   public OrderRow(Source source) {
      this.source = source;
   }

   public String getTitle() {
      return source.getTitle();
   }

   public String formatText(boolean isChecked) {
      return source.formatText(isChecked);
   }

   public String getName() {
      String secType = source.getSecType();
      if (isExpired()) {
         return source.getLongName();
      } else if (isSpecialSymbol(secType)) {
         return source.getAlias();
      } else {
         String symbol = source.getSymbol();
         // Returns the local symbol when the symbol is not blank; otherwise it returns the blank
         // symbol itself.
         return !AppLog.isBlank(symbol) ? source.getLocalSymbol() : symbol;
      }
   }


   /**
    * Stocks, forex and indexes always match; futures match only when the session is neither logged
    * in nor in demo.
    */
   public static boolean isSpecialSymbol(String secType) {
      return SecType.STOCK.matchesCode(secType) || (SecType.FUTURE.matchesCode(secType) && !Control.instance().stopAuth().isLoggedInOrDemo()) || SecType.FOREX.matchesCode(secType) || SecType.INDEX.matchesCode(secType);
   }


   public static boolean isCurrencyPair(String secType) {
      return Control.instance().stopAuth().isLoggedInOrDemo()
            && AppLog.equalsIgnoreEmpty(secType, SecType.FUTURE.getCode());
   }

   /**
    * The "symbol@exchange" form is built only when an exchange exists and the session is logged in
    * or in demo. For example "ABC" and "NYSE" give "ABC@NYSE". It is then cached in label and
    * returned by later calls, since nothing here resets it. An empty symbol falls back to the
    * local symbol.
    */
   public String getLabel() {
      String secType = source.getSecType();
      if (isExpired()) {
         return source.getLongName();
      }
      if (isSpecialSymbol(secType)) {
         return null;
      }
      if (!AppLog.isEmptySequence(label)) {
         return label;
      }
      String symbol = source.getSymbol();
      if (AppLog.isEmptySequence(symbol)) {
         symbol = source.getLocalSymbol();
      }
      if (AppLog.isEmptySequence(symbol)) {
         return symbol;
      }
      String exchange = source.getExchange(false);
      if (AppLog.isEmptySequence(exchange)
            || !Control.instance().stopAuth().isLoggedInOrDemo()) {
         return symbol;
      }
      else {
         label = symbol + "@" + exchange;
      }
      return label;
   }

   /**
    * Built once, and only when the source has an account; until then each call returns null and
    * retries. The quote is read at build time, so a later setQuote does not change the cached
    * model.
    */
   public ConnectionInfo getModel13() {
      ConnectionInfo cached = model;
      if (cached != null) {
         return cached;
      }
      Source source = getSource();
      if (source != null && source.hasAccount()) {
         BaseItem quote = getQuote();
         model = new ConnectionInfo(quote != null ? quote.getSource() : null, source.getSecType());
      }
      return model;
   }

   public boolean isRestricted() {
      return false;
   }
}
