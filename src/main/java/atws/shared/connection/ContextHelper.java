package atws.shared.connection;

import android.content.Context;

/**
 * Context services of the application that the shared layer uses.
 */
public interface ContextHelper {
    int getPriceColor(String price, Context context);

    int measureWidth(String text, Context context);

    int getColor(String value, int neutralColor);

    boolean isDashForEmptyEnabled(Context context);
}
