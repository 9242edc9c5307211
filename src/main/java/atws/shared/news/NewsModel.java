package atws.shared.news;

import app.news.NewsDetailsCollector.NewsDetailsProxy;

/**
 * Represents news details model
 */
public interface NewsModel {

    public void setTitle(String title);

    /**
     * In BaseDetailsLogic, setting the symbol also drops all subscriptions.
     */
    public void setSymbol(String symbol);

    public NewsDetailsProxy getDetails();

    public String getTitle();

    public void setActive(boolean active);

    public String getSymbol();

    public boolean isLoaded();
}
