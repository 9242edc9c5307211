/*
 * A SubscriptionItem with no data: every getter returns null and isValid returns false, so the
 * interface defaults make isEmpty true and both getId and getPageType null.
 */
package app.request;

import atws.shared.activity.quotes.PageType;

import data.summary.SummaryItem;

import java.util.List;

public class EmptySubscriptionItem implements SubscriptionItem {

    @Override
    public String getSymbol() {
        return null;
    }

    @Override
    public PageType getKind() {
        return null;
    }

    @Override
    public String getParams() {
        return null;
    }

    @Override
    public String getField() {
        return null;
    }

    @Override
    public String getConid() {
        return null;
    }

    @Override
    public List<SummaryItem> getRows() {
        return null;
    }

    @Override
    public boolean isValid() {
        return false;
    }
}
