package atws.shared.news;

import app.news.NewsDetailsCollector.NewsDetailsCallback;
import app.news.NewsDetailsCollector.NewsDetailsProxy;
import app.prompt.ContractSpec;

/**
 * The screen that a news list serves: it names the news source, the page size and the account,
 * shows the messages of the list, and loads the details of a news item.
 */
public interface ChartState {
    int getNewsStorage();

    int getPageSize();

    String getAccountId();

    ContractSpec getContractSpec();

    String getLastUpdateTime();

    void showMessage(String message);

    int getTitleRes();

    NewsController getNewsModel();

    void requestNewsDetails(String newsId, NewsDetailsCallback callback);

    void requestPdfDetails(String newsId, NewsDetailsCallback callback);

    void onPdfDetailsLoaded(NewsDetailsProxy details);
}
