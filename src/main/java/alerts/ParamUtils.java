/*
 * Turns filter option lists to and from text of the form "key=value;key=value". It also finds list
 * positions by walking a collection with a predicate. SettingsStore relies on these helpers for
 * the filter part of each saved profile line and for finding categories, options and records by
 * name.
 */
package alerts;

import app.core.AppLog;
import app.core.Predicate;
import com.connection.util.DelimitedTokenizer;

import java.util.Collection;
import java.util.List;

public class ParamUtils {
   
   /**
    * Appends to the given list and returns it. Each ';' token is split at its first '=' and tokens
    * without '=' are dropped; for example "a=1;b;c=x=y" yields (a,1) and (c,x=y). Empty input
    * leaves the list unchanged.
    */
   public static List<FilterOption> parseParams(List<FilterOption> list , String input) {
      if (AppLog.isNotEmpty(input)) {
         DelimitedTokenizer tok = new DelimitedTokenizer(input, ";");
         while (tok.hasMoreTokens()) {
            String token = tok.nextToken();
            int pos = token.indexOf('=');
            if (pos >= 0) {
               // The pre-increment moves past the '=', so the value starts right after it.
               list.add(new FilterOption(token.substring(0 , pos) , token.substring(++pos)));
            }
         }
      }
      return list;
   }
   
   public static StringBuffer appendParams(List<FilterOption> filters , StringBuffer str) {
      // The separator is chosen by list position: for [(a,1),(b,2)], "a" gets "=", "1" gets ";"
      // and "2" gets nothing, giving "a=1;b=2".
      for (int i = 0 , n = filters.size() , last = n -1 ; i <= last; i++) {
         FilterOption p = filters.get(i); 
         if (AppLog.isNotEmpty(p.getValue())) { // omit if no value specified
            appendPart(str , p.getKey() , "=");
            appendPart(str , p.getValue() , i < last ? ";" : "" );
         }
      }
      return str;
   }
   
   /**
    * A null part is written as nothing, and an empty separator is skipped.
    */
   public static void appendPart(StringBuffer str , String part , String separator) {
      str.append(part == null ? "" : part);
      if (AppLog.isNotEmpty(separator)) {
         str.append(separator);
      }
   }
   
   /**
    * Returns the index of the first item that matches, or -1. Search items and profiles match on
    * both name and instrument; a ScannerEntry matches on symbol alone.
    */
   public static <T> int indexOfRecord(List<T> list, final String name, final String instrument) {
      return indexOfMatch(list , new Predicate() {
         @Override
         public boolean test(Object item) {
            Boolean match = null;
            if (item instanceof ScannerSearchItem) {
               ScannerProfile p = ((ScannerSearchItem)item).getProfile();
               match = AppLog.isEqual(name, p.getName())
                     && AppLog.isEqual(instrument, p.getInstrument());
            } else if (item instanceof ScannerEntry) {
               ScannerEntry r = (ScannerEntry)item;
               match = AppLog.isEqual(name, r.getSymbol());
            } else if (item instanceof ScannerProfile) {
               ScannerProfile p = (ScannerProfile)item;
               match = AppLog.isEqual(name, p.getName())
                     && AppLog.isEqual(instrument, p.getInstrument());
            }  
            // Items of any other type leave match null and count as no match.
            return match == null ? false : match;
         }
      });
   }
   
   /**
    * Matches on the option key only; used to look up categories, options and data filters by name.
    */
   public static <T extends FilterOption> int indexOfName(Collection<T> col , final String aliasName) {
      return indexOfMatch(col , new Predicate() {
         @Override
         public boolean test(Object item) {
            return AppLog.isEqual(((FilterOption)item).getKey() , aliasName);
         }
      });
   }
   
   /**
    * The index follows the collection's iteration order, and the search stops at the first hit.
    */
   private static <T> int indexOfMatch(Collection<T> col , Predicate test) {
      int result = -1;
      int index = 0;
      for (T item : col) {
         if (test.test(item)) {
            result = index;
            break;
         }
         index++;
      }
      return result;
   }
}
