/*
 * A placeholder quotes row built with a null quote, so isFake() in QuotesTableRow is true for it.
 * It reports itself selected and never active, has no title or name, ignores default subscription,
 * and logs an exception when highlighting is requested.
 */
package atws.shared.activity.quotes;

import app.core.AppLog;
import app.control.RequestSource;

public class FakeQuotesTableRow extends QuotesTableRow {
    public FakeQuotesTableRow() {
        super(null);
    }

    @Override
    public boolean isSelected() {
        return true;
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        AppLog.logException(new Exception("FAKE ROW EXPAND!"));
    }

    @Override
    public void subscribeDefault(RequestSource source, boolean enable) {
        // intentionally do nothing
    }

    @Override
    public boolean isActive2() {
        return false;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }
}
