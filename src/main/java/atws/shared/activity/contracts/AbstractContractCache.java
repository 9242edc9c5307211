/*
 * Keeps a table of CacheEntry objects, keyed by strings built from contract requests, so that
 * subclasses can reuse lookup results. The key comes from keyFor: the conid and conid exchange
 * when isConidBased() is true, otherwise the symbol and sec type code, joined by joinKey.
 * Subclasses store results with putEntry, read them with getEntry, and call trimCache to empty the
 * whole table once it holds more than 100 entries. groupByKey splits a result list into
 * ContractItem lists by group key. copyStateTo makes another cache share the same table.
 */
package atws.shared.activity.contracts;

import atws.shared.ResourceIds;
import atws.shared.localization.AppResources;

import app.core.AppLog;
import app.core.ObjectList;
import app.core.StringUtils;

import java.util.Hashtable;

import app.prompt.ContractDescription;
import app.prompt.ContractDetails2;
import app.prompt.ContractRequestBuilder;
import app.prompt.SecType;

/**
 * Generic functionality for a cache for contract queries results.
 */
public abstract class AbstractContractCache extends ContractDetails2
{
    /**
     * Cache item holding the primary and secondary results, named values
     * and keyed subsets.
     */
    protected static class CacheEntry
    {
        /**
         * putValue skips an empty name or value, so getValue returns null for any name never
         * stored.
         */
        private Hashtable<String, String> values = new Hashtable<String, String>();
        /**
         * Created on the first putSubset; until then getSubsets and removeSubset return null.
         */
        private Hashtable<String, Hashtable<String, ObjectList>> subsets;   // subsets of returned request
        private ObjectList primary;                                         // results of the primary request
        private ObjectList secondary;                                       // results of the secondary request


        /**
         * Both name and value must be non-empty; otherwise nothing is stored and any earlier value
         * under that name stays.
         */
        public void putValue( String valueName, String value )
        {
            if( AppLog.isNotEmpty( valueName ) && AppLog.isNotEmpty( value ) ) {
                values.put( valueName, value );
            }
        }

        public String getValue( String valueName )
        {
            return AppLog.isNotEmpty( valueName ) ? values.get( valueName ) : null;
        }

        public CacheEntry( ObjectList primary, ObjectList secondary )
        {
            this.primary = primary;
            this.secondary = secondary;
        }

        public ObjectList getPrimary()
        {
            return primary;
        }

        public ObjectList getSecondary()
        {
            return secondary;
        }

        public Hashtable<String, ObjectList> getSubsets( String key )
        {
            return subsets == null ? null : subsets.get( key );
        }

        public Object removeSubset( String key )
        {
            return subsets == null ? null : subsets.remove( key );
        }

        public void putSubset( String key, Hashtable<String, ObjectList> val)
        {
            if ( subsets == null ) {
                subsets = new Hashtable<String, Hashtable<String, ObjectList>>();
            }
            subsets.put( key, val );
        }
    }


    /**
     * A cache filled through copyStateTo holds this same table, so puts, removals and clears on
     * either one are seen by both.
     */
    private Hashtable<String, CacheEntry> cache = new Hashtable<String, CacheEntry>();


    /**
     * Gets a cache entry based on a request.
     */
    protected CacheEntry getEntry( ContractRequestBuilder request )
    {
        // Uses the same keyFor as putEntry, so a lookup hits only if isConidBased() gives the same
        // answer and the request fields match.
        String key = keyFor( request );
        return cache.get( key );
    }


    private String keyFor( ContractRequestBuilder request )
    {
        // Example: conid 1234 with conid exchange "SMART" gives "1234_SMART"; a null conid becomes
        // "", which joinKey leaves out, giving "SMART".
        if ( isConidBased() ) {
            return joinKey( new String[] {
                    request.getConid() != null ? request.getConid().toString() : "",
                    request.getConidExchange()
            } );
        }
        else {
            // Example: symbol "IBM" with sec type code "STK" gives "IBM_STK"; a null symbol is
            // skipped, giving "STK".
            return joinKey( new String[] {
                    request.getSymbol(),
                    request.getSecTypeCode()
            } );
        }
    }


    /**
     * Puts a response into the cache.
     */
    protected void putEntry( ContractRequestBuilder request, CacheEntry entry )
    {
        String key = keyFor( request );
        cache.put( key, entry );
    }

    protected void removeEntry( String first, String second) 
    {
        // Builds the key from two raw strings, so callers must pass the pair that keyFor would
        // have used for this cache's mode.
        cache.remove( joinKey( new String[] { first, second } ) );
    }

    /**
     * Clears the cache if its size exceeds the threshold.
     */
    protected void trimCache()
    {
        // No single entry is evicted: past 100 entries the whole table is emptied and the next
        // lookups all miss.
        if ( cache.size() > 100 ) {
            clearCache();
        }
    }


    protected void clearCache()
    {
        cache.clear();
    }

    
    protected static String quotesMessage( String name )
    {
        // The two fixed server texts both map to one generic resource message; any other name is
        // shown as the argument of a formatted message.
        return "No symbol found".equals( name ) || "No Contracts found".equals( name )
            ? (AppResources.getString( ResourceIds.StringIds.QUOTES_MSG_1 ))
            : (AppResources.getFormattedString( ResourceIds.StringIds.QUOTES_MSG_2, new Object[] { name } ) );
    }

    
    protected static Hashtable<String, ObjectList> groupByKey( ObjectList matches )
    {    
        Hashtable<String, ObjectList> subsets = new Hashtable<String, ObjectList>();
        
        for ( int i = 0; i < matches.size(); i++) {
            // Each element must be a ContractDescription or the cast throws ClassCastException.
            ContractDescription info = (ContractDescription) matches.get( i );
            String key = info.getGroupKey();
            SecType secType = info.getSecType();
            // Entries with no group key, and all bonds and bills, go into the "" subset together.
            // Inside each subset the input order is kept.
            if ( key == null
                || AppLog.isSameType( SecType.BOND, secType )
                || AppLog.isSameType( SecType.BILL, secType ) )
            {
                key = ""; // N/A; default sub-set
            }
            
            ObjectList subset = subsets.get( key );
            if ( subset == null) {
                subset = new ObjectList();
                subsets.put( key, subset );
            }
            subset.add( new ContractItem( info ) );
        }
        
        return subsets;
    }
    
    
    protected static String joinKey( String... parts )
    {
        String key = "";
        
        for ( String part : parts ) {
            if ( part != null ) {
                // The separator is added only once the key is non-empty, so ("", "X") gives "X"
                // with no leading "_", while ("IBM", "") gives "IBM_".
                if ( !AppLog.isEmpty( key ) ) {
                    key += "_";
                }
                key += part;
            }
        }
        
        return key;
    }
   

    /**
     * Copies state to the given cache, which then shares this cache's entries.
     */
    protected void copyStateTo( AbstractContractCache cloned )
    {
        super.copyTo( cloned );
        // Passes the table reference itself, not a copy.
        cloned.cache = cache;
    }

    @Override
    protected void onItemChanged( int serverId ) { }

    
    public static class ContractItem
    {
        private ContractDescription contract;


        public ContractDescription getContract() {
            return contract;
        }

        public ContractItem( ContractDescription contract )
        {
            this.contract = contract;
        }

        @Override
        public String toString()
        {
            // A null contract is shown as the NO_DATA resource text.
            if ( contract == null ) {
                return AppResources.getString( ResourceIds.StringIds.NO_DATA );
            }
            
            String desc = contract.getDescription();
            String desc2 = contract.getDescription2();
            // Example: "IBM" and "NYSE" give "IBM NYSE"; an empty first description gives the
            // second one alone.
            if ( AppLog.isEmpty( desc ) ) {
                desc = desc2;
            }
            else if ( !AppLog.isEmpty( desc2 ) ) {
                desc = StringUtils.concat( desc, " ", desc2 );
            }

            // Record separators are replaced only when the contract has a non-empty company name.
            if ( AppLog.isNotEmpty( contract.getCompanyName() ) ) {
                desc = StringUtils.replaceRecordSeparator( desc );
            }
            
            return desc;
        }
    }
}
