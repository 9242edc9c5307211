/*
 * Callbacks an owner implements to receive contract lookup results: selected contracts, loaded
 * quotes, raw responses and symbol results, plus messages, refresh requests and loading or
 * progress state changes.
 */
package atws.shared.activity.contracts;

import java.util.ArrayList;
import java.util.List;

import data.quote.Quote;
import app.prompt.ResponseBase;

public interface ContractSelectionListener
{
    /**
     * Called when a contract is chosen.
     */
    void onContractsSelected( ContractSelectedParcelable[] quotes );

    void onQuotesLoaded( List<Quote> quotes );

    void onContractsLoaded( String tag, ArrayList<ResponseBase> response );

    void onSymbolResult( String tag, String data );

    void setLoading( boolean loading );

    void onMessage( String message );
    
    void hideProgress();

    void onRefresh();

    void showProgress();

    void addChild( ContractSelectedParcelable child);
}
