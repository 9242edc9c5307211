package fix;

import app.core.AppLog;
import app.fix.OrderNode;
import app.prompt.SecType;

/**
 * The title that groups a position with the others of the same instrument: derivatives (options,
 * warrants, futures and their options) go under their underlying, the rest under their symbol.
 */
public final class PositionTitles {

    private PositionTitles() {
    }

    public static String resolveTitle(OrderNode position, SecType secType) {
        boolean derivative = secType != null && (secType.isOptionLike() || SecType.FUTURE.equals(secType));
        if (derivative) {
            String underlying = position.getUnderlyingSymbol();
            if (AppLog.isNotEmptyText(underlying)) {
                return underlying;
            }
        }
        return position.getSymbol();
    }
}
