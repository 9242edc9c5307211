/*
 * Base for objects that bind one row's data into a cell view. The constructor captures the view's
 * context and a theme text color, or fixed fallbacks when given no view. Binding flows from
 * bind(position, row) to bind(row) to bindRow(row), so a subclass can hook in at whichever level
 * it needs. The cell, row-cell and overlay factories yield null unless overridden.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.view.View;

import ar.valsarex.Callback;
import app.table.Row;
import atws.shared.R;
import atws.shared.localization.AppResources.ColorIds;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

public abstract class CellViewHolder<A extends Row<T, P>, T extends Callback, P> {
    /**
     * Looked up once when the class loads and shared by every holder.
     */
    private static final int backgroundColor = AppResources.getColor(R.color.transparent_black);
    private final int textColor;
    private final Context context;

    protected Context getContext() {
        return context;
    }

    /**
     * Drops the position by default; holders that depend on it, such as alternating backgrounds,
     * override this overload.
     */
    public void bind(int position, A row) {
        bind(row);
    }

    /**
     * A null view is accepted: the holder then has a null context and the fixed darker text color
     * instead of the view's theme color.
     */
    public CellViewHolder(View view) {
        if (view != null) {
            textColor = UiUtils.getThemeColorForView(view, ColorIds.primary_text);
            context = view.getContext();
        } else {
            textColor = AppResources.getColor(R.color.new_darker_text);
            context = null;
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }

    /** Binds the row; by default through bindRow, which the holders that bind under that name override. */
    public void bind(A row) {
        bindRow(row);
    }

    public void bindRow(A row) {
    }

    public View createCell(final View view, int position) {
        // Null means no cell is created; subclasses that build cells override this and the two
        // methods below.
        return null;
    }

    public View createCellForRow(View view, Row root) {
        return null;
    }

    public View createOverlay(View view, Row root) {
        return null;
    }
}
