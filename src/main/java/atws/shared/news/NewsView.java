/*
 * View contract that details logic uses to reach the host screen: navigation and PDF buttons,
 * activity and context, dialogs and context menu, ticker rows and their table model, progress
 * display, and the NewsModel that holds the article state.
 */
package atws.shared.news;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import app.table.RowList;
import app.prompt.ContractSpec;
import app.news.NewsTickerData;

/**
 * View side of the news details screen
 */

public interface NewsView {

    ContractSpec conidEx();

    View openInPDFViewerButton();

    void closePressed();

    View backButton();

    View nextButton();

    View prevButton();

    Activity activity();

    Context context();

    Object getSystemService(String name);

    void registerForContextMenu();

    void title(String title);

    void showDialog(int dialogId);

    RowList newsRows();

    void openContractDetails(final NewsTickerData tickerDescriptor);

    NewsController newsRowsTableModel();

    void showProgressBar();

    void hideProgressBar();

    NewsModel subscription();

    void setLoadingProgress(int step);

    View contentView();
}
