package atws.shared.news;

import app.prompt.ContractSpec;
import app.news.NewsDetailsCollector.NewsDetailsProxy;

/**
 * Parameters and requests of a news source
 *
 */
public interface NewsStorageProvider {

    public String getConidExchange();

    public ContractSpec getContract();

    public int getStartIndex();

    public int getItemCount();

    public String getSourceId();

    public int getSourceType();

    public void setConidExchange(String conidExchange);

    public void setPendingDetails(NewsDetailsProxy result);

    NewsController getTableModel();

    /**
     * Both request methods deliver their result through the given callback.
     */
    void requestDetails(String uuid, NewsFragmentBase.NewsDetailsCallback callback);

    void requestDetailsLater(String uuid, NewsFragmentBase.NewsDetailsCallback callback);

}
