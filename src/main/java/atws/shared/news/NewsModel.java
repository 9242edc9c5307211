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

    /**
     * A pending load is one the user asked for, so a PDF article prompts before it opens.
     */
    public void setPendingLoad(boolean pendingLoad);

    public boolean isPdfPrompted();

    /**
     * The URL of a link followed inside the article, shown in place of its content.
     */
    public void setContentUrl(String url);

    public String getContentUrl();
}
