/*
 * Builds the news screens' dialogs: a cancelable list of a story's related tickers that opens
 * contract details for the tapped ticker, and a suppressible prompt to open a story in a PDF
 * reader. The tickers dialog gets its adapter from createTickersAdapter, which drops news-type
 * entries through buildTickerList. A tap on a ticker reaches openContractDetails only when the
 * dialog has an owner activity. openContractDetails parses the ticker's conid, will not reopen the
 * contract the parent screen already shows, and otherwise starts the contract details screen with
 * a stock quote request.
 */
package atws.shared.news;

import static atws.shared.text.Texts.string;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.dialogs.ConfirmDialog;
import atws.shared.dialogs.SuppressibleDialog2;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.localization.AppResources.StringIds;

import app.core.AppLog;
import app.core.StringUtils;

import app.prompt.ContractSpec;
import app.prompt.SecType;

import data.quote.Quote;

import app.news.NewsTickerData;

import java.util.ArrayList;
import java.util.List;

public class NewsDialogs {
  public static AlertDialog createTickersDialog(List<NewsTickerData> tickers, final ContractSpec contractSpec, Context context) {
    final AlertDialog alertDialog = new AlertDialog.Builder(context)
      .setCancelable(true)
      .setAdapter(createTickersAdapter(tickers, context), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dlg, int selectedPosition) {
          AlertDialog alertDlg = (AlertDialog) dlg;
          // The item is read from the list view's current adapter rather than the list passed in,
          // so it follows any adapter swapped in later by NewsListLogic.updateDialogAdapter.
          NewsTickerData tickerData = (NewsTickerData) alertDlg.getListView().getAdapter().getItem(selectedPosition);
          Activity activity = alertDlg.getOwnerActivity();
          // Without an owner activity there is nothing to start the details screen from, so the
          // tap is only logged.
          if (activity == null) {
            AppLog.logAlert("OpenContractDetailsActivity failed, parent activity missing");
            return;
          }
          openContractDetails(tickerData, contractSpec, activity);
        }
      }).setTitle(string(StringIds.RELATED_TICKERS))
      .create();
    alertDialog.setCanceledOnTouchOutside(true);
    return alertDialog;
  }

  public static ArrayAdapter<NewsTickerData> createTickersAdapter(List<NewsTickerData> tickers, Context context) {
    return new ArrayAdapter<NewsTickerData>(context, LayoutIds.simple_list_item_custom, buildTickerList(tickers));
  }

  /**
   * Copies the tickers into a new list, logging and skipping every entry whose isNews is true; a
   * null input gives an empty list, so the adapter never receives null.
   */
  protected static List<NewsTickerData> buildTickerList(List<NewsTickerData> tickers) {
    List<NewsTickerData> retVal = new ArrayList<NewsTickerData>();
    if (tickers != null) {
      for (NewsTickerData ticker : tickers) {
        if (!ticker.isNews()) {
          retVal.add(ticker);
        } else {
          AppLog.logAlert("buildTickersDialogList is ignoring:" + ticker.toDebugString());
        }
      }
    }
    return retVal;
  }

  public static void openContractDetails(NewsTickerData tickerData, ContractSpec parentSpec, Activity parentActivity) {
    ContractSpec contractSpec;
    try {
      String conid = tickerData.getConId();
      // A null or non-numeric conid makes parseInt throw; the catch below turns that, or any other
      // failure in this block, into a toast and no navigation.
      int conidIn = Integer.parseInt(conid);
      contractSpec = new ContractSpec(StringUtils.formatWithSuffix(conidIn, tickerData.getExchange()));
      // Comparing with the parent's contract keeps a second details screen from being stacked over
      // the same contract.
      if (parentSpec != null && AppLog.sameValue(parentSpec, contractSpec)) {
        // the same contract was clicked: close the parent screen if it asks for it
        boolean closeParent = parentActivity.getIntent().getBooleanExtra("atws.news.close.on.same.contract.click", false);
        if (closeParent) {
          parentActivity.finish();
        } else {
          AppLog.logWithFlag("Contract details open blocked due to duplicate NewsTicker:" + tickerData.toDebugString() + " parentConid:" + parentSpec, true);
          Toast.makeText(parentActivity, StringIds.THIS_TICKER_ALREADY_OPENED, Toast.LENGTH_LONG).show();
        }
        return;
      }
    } catch (Exception e) {
      AppLog.logAlert("OpenContractDetailsActivity failed, conid is wrong=" + tickerData.getConId());
      Toast.makeText(parentActivity, StringIds.QUOTES_MSG_5, Toast.LENGTH_LONG).show();
      return;
    }
    // The quote request carries the ticker's underlying and company name and is always marked as a
    // stock.
    Quote req = new Quote(contractSpec);
    req.setUnderlying(tickerData.getUnderlying());
    req.setCompanyName(tickerData.getCompanyName());
    req.setSecType(SecType.STOCK.getCode());
    Intent intent = new Intent(parentActivity, Providers.getNavigation().getContractDetailsActivity());
    intent.putExtra("atws.contractdetails.data", new ContractSelectedParcelable(req));
    // The transparent flag is also set when NewsListLogic opens a story.
    intent.putExtra("atws.activity.transparent", true);
    parentActivity.startActivity(intent);
  }

  /**
   * The run and suppressedAction callbacks go straight to ConfirmDialog; the cancel action is
   * attached only when it is non-null, so passing null leaves the dialog's own cancel behaviour.
   */
  public static SuppressibleDialog2 createPdfDialog(Activity parent, Runnable run, Runnable suppressedAction, Runnable cancelAction) {
    SuppressibleDialog2 dlg = new ConfirmDialog(parent, 65, run, suppressedAction);
    dlg.setMessageId(StringIds.OPEN_IN_PDF_RADER);
    if (cancelAction != null) {
      dlg.setCancelAction(cancelAction);
    }
    return dlg;
  }
}
