package atws.shared.connection;

import android.content.Context;

/**
 * Context services of the application that the shared layer uses.
 */
public interface ContextHelper {
    boolean isValidContext(Context context);

    int getPriceColor(String price, Context context);
}
