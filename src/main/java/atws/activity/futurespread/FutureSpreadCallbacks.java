/*
 * Receives model callbacks for FutureSpreadActivity and forwards spread lists, search dialogs and
 * quote-detail requests to it. It also decides what happens to a selected contract.
 */
package atws.activity.futurespread;

import android.app.Activity;

import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.activity.contracts.ContractSelectionListener;
import atws.shared.connection.Providers;
import atws.shared.futurespread.FutureSpread;
import atws.shared.futurespread.FutureSpreadDataListener;

import data.quote.Quote;

import java.util.ArrayList;
import java.util.List;

public class FutureSpreadCallbacks implements FutureSpreadDataListener {


    /**
     * The activity this instance forwards to, fixed when FutureSpreadSubscription binds it.
     */
    private final FutureSpreadActivity activity;

    public FutureSpreadCallbacks(FutureSpreadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void setData(List<FutureSpread> dataList) {
            activity.setData(dataList);
    }

    public void showSearchDialog(List<Quote> quotes) {
        activity.showSearchQuoteDialog(quotes);
    }

    public void openQuoteDetails(ContractSelectedParcelable p_selected) {
        activity.viewQuoteDetails(p_selected);
    }

    /**
     * An added contract from QueryContractActivity goes to the listener registered under the
     * intent's counter (-1 if absent), and the screen then closes with RESULT_OK. With no such
     * listener, or for an add from elsewhere, its single quote opens the search dialog. A non-add
     * opens quote details.
     */
    @Override
    public void onContractSelected(ContractSelectedParcelable contract, boolean add, boolean fromQueryContractActivity) {
        if (add) {
            if (activity != null && fromQueryContractActivity) {
                final int counter = activity.getIntent().getIntExtra("atws.intent.counter", -1);
                ContractSelectionListener listener = Providers.getActivityProvider().getViewRegistry(counter);
                if (listener != null) {
                    listener.addChild(contract);
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                } else {
                    List<Quote> quotes = new ArrayList<Quote>();
                    quotes.add(contract.getQuote());
                    showSearchDialog(quotes);
                }
            } else {
                if (activity != null) {
                    List<Quote> quotes = new ArrayList<Quote>();
                    quotes.add(contract.getQuote());
                    showSearchDialog(quotes);
                }
            }
        } else {
            openQuoteDetails(contract);
        }
    }

}
