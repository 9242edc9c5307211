/*
 * Declares what a status screen offers its callers: posting tasks, showing notices with or without
 * expiry data, opening a TradeRow for a feed cell, selecting a kind, and resetting or closing.
 */
package app.status;

import app.core.ExpiryData;
import app.feed.FeedCell;

public interface Navigator {
    public abstract void post(Runnable task);

    public abstract void show(String notice);

    public abstract void showWith(String title, ExpiryData data);
    
    public abstract TradeRow open(FeedCell card);
    
    public abstract void select(int kind);
    
    public abstract void reset();
    
    public abstract void close();
}
