package data.summary;

/**
 * A row of a watchlist summary, sent as JSON.
 */
public interface SummaryItem {
    String toJsonString();
}
