/*
 * Shows one option Greek per call or put cell. An abstract base holds the shared cell drawing, and
 * four nested subclasses differ only in their id, title, requested field and the OptionChainData
 * getter their getGreekValue calls. create maps a TextUtils2.GreekType to the matching subclass,
 * wraps it with withTextDefaults and sets its sort priority. Each holder then formats the value
 * with AppLog.formatDisplay, writes it as the single text line in defaultColor and binds the cell.
 */
package atws.activity.combo;

import android.view.Gravity;
import android.view.View;

import fields.FieldIds;
import app.core.AppLog;
import app.table.Row;
import atws.app.R;
import atws.shared.activity.optionchain.ColorResolver;
import atws.shared.activity.optionchain.OptionChainCellBinder;
import atws.shared.activity.optionchain.OptionChainData;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TextUtils2;
import atws.shared.util.UiUtils;

/**
 * Greek column base class.
 */
public abstract class GreekColumn extends OptionChainColumn {

    /**
     * Shared side-column weight, the same resource the ask, bid and last columns use.
     */
    private static final int sideColumnWeight = AppResources.getInteger(R.integer.side_column_weight);

    /**
     * Column with id oc.delta that requests only the delta field; the gamma, theta and vega
     * classes below follow the same pattern with their own field and getter.
     */
    static class DeltaColumn extends GreekColumn {
        public DeltaColumn(int weight) {
            super("oc.delta", weight, Gravity.RIGHT, 0, AppResources.getString(R.string.DELTA_COLUMN));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{FieldIds.DELTA};
        }

        @Override
        protected String getGreekValue(OptionChainData data, boolean isCall) {
            return data.getDeltaValue(isCall);
        }
    }

    static class GammaColumn extends GreekColumn {
        public GammaColumn(int weight) {
            super("oc.gamma", weight, Gravity.RIGHT, 0, AppResources.getString(R.string.GAMMA_COLUMN));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{FieldIds.GAMMA};
        }

        @Override
        protected String getGreekValue(OptionChainData data, boolean isCall) {
            return data.getGammaValue(isCall);
        }
    }

    static class ThetaColumn extends GreekColumn {
        public ThetaColumn(int weight) {
            super("oc.theta", weight, Gravity.RIGHT, 0, AppResources.getString(R.string.THETA_COLUMN));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{FieldIds.THETA};
        }

        @Override
        protected String getGreekValue(OptionChainData data, boolean isCall) {
            return data.getThetaValue(isCall);
        }
    }

    static class VegaColumn extends GreekColumn {
        public VegaColumn(int weight) {
            super("oc.vega", weight, Gravity.RIGHT, 0, AppResources.getString(R.string.VEGA_COLUMN));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{FieldIds.VEGA};
        }

        @Override
        protected String getGreekValue(OptionChainData data, boolean isCall) {
            return data.getVegaValue(isCall);
        }
    }

    /**
     * Each of the four listed enum constants gets a new column built with the given weight; any
     * other constant falls out of the switch and the method returns null.
     */
    private static TableColumn<? extends Row> createColumn(TextUtils2.GreekType greekType, int weight) {
        switch (greekType) {
            case DELTA:
                return withTextDefaults(new DeltaColumn(weight));
            case THETA:
                return withTextDefaults(new ThetaColumn(weight));
            case GAMMA:
                return withTextDefaults(new GammaColumn(weight));
            case VEGA:
                return withTextDefaults(new VegaColumn(weight));
        }
        return null;
    }

    /**
     * The public entry point always passes the shared side-column weight, so callers cannot choose
     * a width for Greek columns.
     */
    public static TableColumn<? extends Row> create(TextUtils2.GreekType greekType) {
        TableColumn<? extends Row> column = createColumn(greekType, sideColumnWeight);
        column.setSortPriority(R.layout.option_chain_text_cell);
        return column;
    }

    /**
     * All arguments go straight to OptionChainColumn, then initDefaults runs, so each subclass
     * gets the defaults without calling it itself.
     */
    public GreekColumn(String id, int weight, int gravity, int sortPriority, String... titles) {
        super(id, weight, gravity, sortPriority, titles);
        initDefaults();
    }

    /**
     * Returns the raw value text for this column's Greek on the call or put side; the holder
     * passes it through AppLog.formatDisplay before showing it.
     */
    protected abstract String getGreekValue(OptionChainData data, boolean isCall);

    @Override
    public CellViewHolder createHolder(View view, final boolean isCall, ColorResolver colorResolver) {
        return new OptionChainViewHolder(view, isCall, colorResolver) {

            @Override
            void applyColors(OptionChainData data, int defaultColor, int changeColor) {
                // The formatted value serves both as the content description and as the cell text;
                // only the primary line is written by this holder.
                String value = AppLog.formatDisplay(getGreekValue(data, isCall));
                UiUtils.setContentDescriptionPair(view, value, "OPTION_CHAIN_GREEK_COLUMN");
                primaryText.setText(value);
                primaryText.setTextColor(defaultColor);
                OptionChainCellBinder.bind(data, isCall, view, colorResolver);
            }
        };
    }
}
