package atws.shared.news;

import app.news.NewsDetailsCollector.NewsDetailsProxy;

/**
 * Receives loaded news details
 */
public interface NewsRecordListener {
    /**
     * The result may be null when no details have loaded yet.
     */
    public void onDetailsLoaded(NewsDetailsProxy result);
}
