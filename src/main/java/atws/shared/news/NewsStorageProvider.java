/*
 * Describes a news source for the list screens: its identity, contract, row limit, message ids,
 * subtitle, filter and table model, plus three details entry points matching requestDetails,
 * requestDetailsLater and setPendingDetails on NewsFragmentBase.
 */
package atws.shared.news;

import app.prompt.ContractSpec;
import app.news.NewsDetailsCollector.NewsDetailsProxy;

/**
 * Parameters and requests of a news source
 *
 */
public interface NewsStorageProvider {

    public String getIdentifier();

    public ContractSpec getContractSpec();

    public int getRowLimit();

    public String getCodePrefix();

    public int getLoadMoreMessageId();

    public int getEmptyMessageId();

    public String getSubtitle();

    public void applyFilter(String filter);

    public void setPendingDetails(NewsDetailsProxy result);

    NewsController getTableModel();

    void requestDetails(String uuid, NewsFragmentBase.NewsDetailsCallback callback);

    void requestDetailsLater(String uuid, NewsFragmentBase.NewsDetailsCallback callback);

}
