/*
 * Presents a scanner profile as a SCANNER subscription item: the symbol is the profile name and
 * the params are the profile serialized to JSON. It supplies no rows, field or conid, and isValid
 * always returns false.
 */
package atws.shared.scanner;

import alerts.ScannerProfile;

import data.summary.SummaryItem;

import atws.shared.activity.quotes.PageType;

import java.util.Collections;
import java.util.List;

import app.request.SubscriptionItem;

public class ScannerDataSource implements SubscriptionItem {

    private final ScannerProfile source;

    public ScannerDataSource(ScannerProfile source) {
        this.source = source;
    }

    @Override
    public String getSymbol() {
        return source.getName();
    }

    @Override
    public PageType getKind() {
        return PageType.SCANNER;
    }

    @Override
    public String getParams() {
        // The params carry the whole profile as JSON, so the subscription is described by it
        // rather than by a conid or field.
        return source.toJson().toString();
    }

    @Override
    public List<SummaryItem> getRows() {
        return Collections.emptyList();
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public String getField() {
        return null;
    }

    @Override
    public String getConid() {
        return null;
    }
}
