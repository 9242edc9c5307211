/*
 * Wraps a Quote and an optional label so that a chosen contract can pass between Android
 * activities as a Parcelable and answer ServerInfo queries. Constructors either build the Quote
 * from contract fields or take one ready-made. writeToParcel writes the quote's serialized string
 * and then the label, and CREATOR's private Parcel constructor reads them back in that order.
 * getQuoteItem builds a ContractInfo from the quote once and caches it; getSecTypeCode and
 * createContractRequest depend on it.
 */
package atws.shared.activity.contracts;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.core.AppLog;

import data.quote.Quote;

import app.prompt.ContractInfo;
import app.prompt.ContractSpec;
import app.prompt.SecType;

import app.control.ContractRecord;
import app.control.Control;
import app.control.ServerInfo;

/**
 * Represents a contract selected in a contract lookup.
 * It's Parcelable so it can be passed between activities.
 */
public class ContractSelectedParcelable implements Parcelable, ServerInfo
{
    /**
     * Android calls this to rebuild instances from a Parcel; each one is handed to the private
     * Parcel constructor.
     */
    public static final Parcelable.Creator<ContractSelectedParcelable> CREATOR = new Parcelable.Creator<ContractSelectedParcelable>()
    {
        public ContractSelectedParcelable createFromParcel( Parcel in )
        {
            return new ContractSelectedParcelable( in );
        }

        public ContractSelectedParcelable[] newArray( int size )
        {
            return new ContractSelectedParcelable[ size ];
        }
    };


    private Quote quote;
    /**
     * Built lazily by getQuoteItem and not written to the parcel, so it is rebuilt after
     * unparceling.
     */
    private ContractInfo quoteItem;
    private String label;
    
    @Override
    public int describeContents()
    {
        return 0;
    }


    public Quote getQuote() 
    {
        return quote;
    }

    
    public ContractSpec getContractDetails()
    {
        return quote.getContractSpec();
    }

    private ContractSelectedParcelable( Parcel in )
    {
        // Reads follow writeToParcel's order: the serialized quote first, then the label.
        quote = new Quote( in.readString() );
        label = AppLog.nullToEmpty( in.readString() );
    }

    
    public ContractSelectedParcelable( String symbol, String exch, String type, String currency, String idx, String right, String strike, String expiry, String multiplier )
    {
        // Passes null for rawExpiry, underlyingConId, conidExch and label.
        this( symbol, exch, type, currency, idx, right, strike, expiry, null, null, multiplier, null, null );
    }
    
    
    public ContractSelectedParcelable( String conidEx, String exch, String currency, String type, String primex, String right, String strike, String expiry, String description, String underlyingConId, String multiplier )
    {
        // The symbol falls back to conidEx when description is null; conidEx is also passed on as
        // the conid exchange, and the label stays null.
        this( description != null ? description : conidEx, exch, type, currency, primex, right, strike, expiry, description, underlyingConId, multiplier, conidEx, null );
    }
    
    
    public ContractSelectedParcelable( String symbol, String exch, String type, String currency, String primex,
                                       String right, String strike, String expiry, String rawExpiry, String underlyingConId, String multiplier,
                                       String conidExch, String label )
    {        
        quote = new Quote( symbol, exch, type, currency, primex, right, strike, expiry, rawExpiry, underlyingConId, multiplier, conidExch );
        this.label = label;
    }


    public ContractSelectedParcelable( Quote quote )
    {
        this( quote, null );
    }
    
  
    public ContractSelectedParcelable( Quote quote, String label )
    { 
        this.quote = quote;
        this.label = label;
    }
    
  
    public String getQuoteId()
    {
        return quote.getId();
    }

    public String getSymbol()
    {
        return quote.getSymbol();
    }

    public String getSecType()
    {
        return quote.getSecType();
    }

    public ContractSpec getConidExchange()
    {
        return quote.getContractSpec();
    }

    public ContractInfo getQuoteItem() {
        if (quoteItem == null && quote!= null) {
            String symbol = quote.getDisplaySymbol();
            // Prefers the display symbol over the plain symbol when it is non-empty. The result is
            // cached, so later changes to quote are not reflected; it stays null while quote is
            // null.
            quoteItem = new ContractInfo( AppLog.isNotEmpty(symbol) ? symbol : quote.getSymbol(), quote.getExchange(), quote.getSecType(), quote.getCurrency(), quote.getPrimaryExchange(), quote.getRight(), quote.getStrike(),
                                          quote.getExpiry(), quote.getContractSpec());
         }
        return quoteItem;
    }

    public String getTag() {
        return label;
    }

    @Override
    public void writeToParcel( Parcel parcel, int flags )
    {
        // Requires a non-null quote, since serialize is called on it directly.
        parcel.writeString( quote.serialize() );
        parcel.writeString( AppLog.nullToEmpty( label ) );
    }

    @Override
    public String toString()
    {
        return "ContractSelectedParcelable[quoteItem=" + quote + "]";
    }

    @Override
    public ContractSpec getContractSpec()
    {
        return getContractDetails();
    }
    
    @Override
    public String getSecTypeCode()
    {
        // Reads the sec type through the cached ContractInfo rather than from the quote.
        return getQuoteItem().getSecType();
    }
    
    @Override
    public String getLabel()
    {
        return getTag();
    }

    public ContractRecord createContractRequest()
    {
        // Builds the record from the contract spec and the SecType resolved from the quote item's
        // type code.
        return Control.getInstance().createRecord( getContractSpec(), SecType.forCode( getSecTypeCode() ), "0" );
    }

    public static ContractSelectedParcelable fromIntent( Intent intent )
    {
        // getParcelableExtra returns null when the extra is missing, so callers may get null.
        return (ContractSelectedParcelable) intent.getParcelableExtra( "atws.contractdetails.data" );
    }
}
