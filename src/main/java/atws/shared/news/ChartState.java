package atws.shared.news;

import app.prompt.ContractSpec;

/**
 * The screen that a news list serves: it names the news source, the page size and the account,
 * and shows the messages of the list.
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
}
