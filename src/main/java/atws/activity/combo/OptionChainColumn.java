package atws.activity.combo;

import android.view.View;

import atws.shared.activity.optionchain.ColorResolver;
import atws.shared.ui.table.BaseDataColumn;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.util.UiUtils;

/**
 * Column of the call and put sides of the option chain; each side gets its own holder from
 * createHolder(view, isCall, colorResolver).
 */
public abstract class OptionChainColumn extends BaseDataColumn {

    public OptionChainColumn(String id, int weight, int gravity, int sortPriority, String... titles) {
        super(id, weight, gravity, sortPriority, titles);
    }

    /**
     * Applies the shared text column defaults to this column.
     */
    protected void initDefaults() {
        withTextDefaults(this);
    }

    public abstract CellViewHolder createHolder(View view, boolean isCall, ColorResolver colorResolver);

    /**
     * Without a side the holder is the call side's, with colors resolved from the view's theme.
     */
    @Override
    public CellViewHolder createHolder(final View view) {
        return createHolder(view, true, new ColorResolver() {
            @Override
            public int resolve(int colorAttr) {
                return UiUtils.resolveThemeColor(view.getContext(), colorAttr);
            }
        });
    }
}
