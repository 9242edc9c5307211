/*
 * Describes one table column whose setup comes from a registry definition looked up by column ID:
 * the constructor applies a preset cell and header style, gravity, width weight, header title and
 * a sort comparator chosen for the layout. Rows are read through TextFormatter by FIX tag, once
 * for display and once for sorting, where numeric sort modes parse the text into numbers.
 * Portfolio layouts accept only server-side sorting, other layouts take the first recognized local
 * sort mode, and columns with several sort fields cycle through them with -1 meaning none chosen.
 * Equality uses the column ID and layout.
 */
package atws.shared.row;

import fields.FieldIds;

import app.table.Row;

import app.control.BaseItem;

import app.core.AppLog;
import app.core.NumberFormats;

import atws.shared.R;
import atws.shared.connection.TextFormatter;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.SortController;
import atws.shared.ui.table.SortableColumn;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.sorting.SortComparator;

import messages.fields.MessageFields;

import webapp.ColumnAttribute;
import webapp.ColumnRegistry;

import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static atws.shared.localization.AppResources.getColor;
import static atws.shared.localization.AppResources.getInteger;
import static atws.shared.localization.AppResources.getString;
import static app.core.AppLog.areEqual;
import static app.core.AppLog.equalsIgnoreEmpty;
import static app.core.AppLog.info;
import static app.core.AppLog.isEmptyCollection;
import static app.core.AppLog.isEmptyMap;
import static app.core.AppLog.isEmptySequence;
import static app.core.AppLog.isNotEmptySequence;
import static app.core.AppLog.isNullOrZero;
import static app.core.AppLog.logAlert;
import static app.core.AppLog.nullToEmpty;

public class WebAppColumn<RowType extends Row> extends TableColumn implements SortableColumn, SortController {

    /**
     * Header text fits when the available width divided by the measured text width is at least
     * this ratio; at 1 the text may be no wider than the space.
     */
    private static float minFitRatio = 1;

    private static final int greenSortColor = getColor(R.color.webapp_column_sort_green);
    private static final int orangeSortColor = getColor(R.color.webapp_column_sort_orange);

    private static final int[] sortColors = {getColor(R.color.webapp_column_sort_blue), greenSortColor};
    private static final int[] redSortColors = {getColor(R.color.webapp_column_sort_red), orangeSortColor};
    /**
     * Filled by the ColumnPreset constructors under makeKey(layout, column ID); declared before
     * the static block so the map exists when the enum constants register into it.
     */
    private static final Map<String, ColumnPreset> presetsByKey = new HashMap<String, ColumnPreset>();
    /**
     * When true, display values get the row key appended and sort values are folded into the row
     * key, which changes what rows show.
     */
    public static boolean debugLogging = false;
    /**
     * Index into the definition's sort fields, or -1 when none is chosen; only consulted when
     * there are several sort fields.
     */
    private int sortIndex = -1; //can sort by different fields
    private final String columnId;
    private final ColumnRegistry.ColumnDef columnInfo;
    /**
     * Set by applySortMode to the first accepted mode; while null, getCellData returns raw strings
     * and isServerSorting is false.
     */
    private ColumnAttribute.Mode activeSort;
    private final LayoutType layout;

    static {
        // initializes the presets so that they register themselves in presetsByKey
        ColumnPreset.values();
    }

    public WebAppColumn(String aColumnId, LayoutType aLayout) {
        // Starts from the normal weight, right gravity and an empty label; these stay in place
        // when the ID is unknown.
        super(getInteger(R.integer.web_app_column_normal_weight), Gravity.RIGHT, R.id.COLUMN_0, new String[]{""});
        withTextDefaults(this);
        columnId = aColumnId;
        // The layout must be set before the lookups below, since resolveSortStyle,
        // computeColumnWeight and applySortMode all read the layout name.
        layout = aLayout;
        ColumnRegistry descr = ColumnRegistry.instance();
        columnInfo = (descr != null) ? descr.columns().get(columnId) : null;
        // An unknown ID, or a missing registry, is only logged and the column keeps its defaults.
        if (columnInfo == null) {
            logAlert("WebAppColumn: unknown column ID=" + aColumnId);
        } else {
            resolveSortStyle();
            int gravity = columnInfo.getGravity();
            // A zero or missing gravity in the definition keeps the default right alignment.
            if (!isNullOrZero(gravity)) {
                setGravity2(gravity);
            }
            setWidthWeight(computeColumnWeight());
            setLabels(new String[]{columnInfo.getTitle()});
            // Option exercise and option chain layouts get their action handler cleared instead of
            // a comparator.
            if (isSupportedLayout(aLayout)) {
                applySortMode();
            } else {
                setActionHandler((SortComparator) null);
            }
        }
    }

    @Override
    public String getLookupValue() {
        return columnId;
    }

    public ColumnRegistry.ColumnDef getColumnInfo() {
        return columnInfo;
    }

    private String getLayoutName() {
        return (layout != null) ? layout.getTypeId() : null;
    }

    /**
     * Both the plain and the partitioned portfolio layout count, and they decide which sort modes
     * applySortMode accepts and whether server sorting is reported.
     */
    private boolean isPortfolioLayout() {
        String layoutId = getLayoutName();
        return equalsIgnoreEmpty(layoutId, "PORTFOLIO")
                || equalsIgnoreEmpty(layoutId, "PARTITIONED_PORTFOLIO");
    }

    @Override
    public String getDisplayKey() {
        return columnId;
    }

    @Override
    public String getAltKey() {
        return columnId;
    }

    /**
     * This and the type checks below read the registry type, which is null when the ID was
     * unknown; instrument covers both INSTRUMENT and INSTRUMENT_T.
     */
    public boolean isInstrument() {
        ColumnRegistry.ColumnDef def = getColumnInfo();
        String colType = (def != null) ? def.getType() : null;
        return areEqual(colType, "INSTRUMENT")
                || areEqual(colType, "INSTRUMENT_T");
    }

    public boolean isBidPriceSize() {
        ColumnRegistry.ColumnDef def = getColumnInfo();
        String colType = (def != null) ? def.getType() : null;
        return areEqual(colType, "BID_PRICE_SIZE");
    }

    public boolean isAskPriceSize() {
        ColumnRegistry.ColumnDef def = getColumnInfo();
        String colType = (def != null) ? def.getType() : null;
        return areEqual(colType, "ASK_PRICE_SIZE");
    }

    public boolean isTradeTime() {
        ColumnRegistry.ColumnDef def = getColumnInfo();
        String colType = (def != null) ? def.getType() : null;
        return areEqual(colType, "TRADE_TIME");
    }

    public boolean isDailyPl() {
        ColumnRegistry.ColumnDef def = getColumnInfo();
        String colType = (def != null) ? def.getType() : null;
        return areEqual(colType, "DAILY_PL");
    }

    public boolean isDailyPnlPct() {
        ColumnRegistry.ColumnDef def = getColumnInfo();
        String colType = (def != null) ? def.getType() : null;
        return areEqual(colType, "DAILY_PNL_PCT");
    }

    public boolean isAction() {
        ColumnRegistry.ColumnDef def = getColumnInfo();
        String colType = (def != null) ? def.getType() : null;
        return areEqual(colType, "ACTION")
                || areEqual(colType, "ACTION_T");
    }

    private boolean isSupportedLayout(LayoutType aLayout) {
        String layoutId = aLayout.getTypeId();
        return !equalsIgnoreEmpty(layoutId, "OPTION_EXERCISE")
                && !equalsIgnoreEmpty(layoutId, "OPTION_CHAIN");
    }

    /**
     * Walks the sort attributes in order and stops at the first one it accepts. Portfolio layouts
     * accept only SERVER_SORTING, with a string comparator, and log every other mode; other
     * layouts map SORT_LEX and SORT_DATE to the string comparator and the four numeric modes to
     * the double comparator, silently skipping the rest. For example [SORT_PCT, SORT_LEX] in a
     * watchlist picks the double comparator with activeSort SORT_PCT. If nothing matches,
     * activeSort stays null and the handler is left as set before.
     */
    private void applySortMode() {
        List<ColumnAttribute> list = columnInfo.getSortAttributes();
        boolean portfolio = isPortfolioLayout();
        for (ColumnAttribute sorting : list) {
            final ColumnAttribute.Mode mode = sorting.getMode();
            if (mode == ColumnAttribute.Mode.SERVER_SORTING && portfolio) {
                setActionHandler(SortComparator.stringComparator);
                activeSort = mode;
                break;
            } else if (portfolio) {
                if (AppLog.isEnabled()) {
                    info(String.format("WebAppColumn ignoring sort \"%s\" for layout \"%s\"", sorting, getLayoutName()));
                }
            } else {
                if ((mode == ColumnAttribute.Mode.SORT_LEX) || (mode == ColumnAttribute.Mode.SORT_DATE)) {
                    setActionHandler(SortComparator.stringComparator);
                    activeSort = mode;
                    break;
                } else if ((mode == ColumnAttribute.Mode.SORT_DOUBLE)
                        || (mode == ColumnAttribute.Mode.SORT_VOLUME)
                        || (mode == ColumnAttribute.Mode.SORT_PRICE_CAST)
                        || (mode == ColumnAttribute.Mode.SORT_PCT)) {
                    setActionHandler(SortComparator.doubleComparator);
                    activeSort = mode;
                    break;
                }
            }
        }
    }

    @Override
    public void applyTo(TextView aTextView) {
        // Daily P&L headers come from string resources and gain a suffix when the settings exclude
        // open positions, so the label is rebuilt on every call to track that setting.
        if (isDailyPl() || isDailyPnlPct()) {
            final String header = isDailyPl() ? getString(R.string.DAILY_P_L_HEADER) : getString(R.string.DAILY_P_L_PCT_HEADER);
            final boolean onlyClosedPos = !ApplicationSettings.instance.isPnlIncludeOpenPosition();
            setLabels(new String[]{onlyClosedPos ? header + getString(R.string.DAILY_PNL_SUFFIX) : header});
            super.applyTo(aTextView);
        } else {
            super.applyTo(aTextView);
            if (aTextView != null && columnInfo != null) {
                List<String> alts = columnInfo.getShortTitles();
                if (!isEmptyCollection(alts)) {
                    String text = nullToEmpty(columnInfo.getTitle()).toUpperCase();
                    TextPaint paint = aTextView.getPaint();
                    final float textLength = paint.measureText(text);
                    // Available width is the layout params width passed through a MeasureSpec
                    // round trip, minus left and right padding.
                    final float widthWeight = View.MeasureSpec.getSize(View.MeasureSpec.makeMeasureSpec(aTextView.getLayoutParams().width, View.MeasureSpec.EXACTLY)) - aTextView.getPaddingLeft() - aTextView.getPaddingRight();
                    // The uppercase full title is kept if it fits; otherwise short titles are
                    // tried in list order until one fits, and if none does the last non-empty one
                    // stays. E.g. 100 px available and a title measuring 130 gives 0.77, so
                    // alternates are tried; one measuring 80 gives 1.25 and is used.
                    if (widthWeight / textLength < minFitRatio) {
                        for (int i = 0; i < alts.size(); i++) {
                            String alt = alts.get(i);
                            if (!isEmptySequence(alt)) {
                                text = alt.toUpperCase();
                                if (widthWeight / paint.measureText(text) >= minFitRatio) {
                                    break;
                                }
                            }
                        }
                    }
                    // An empty result leaves the text set by the base class.
                    if (isNotEmptySequence(text)) {
                        aTextView.setText(text);
                    }
                }
            }
        }
    }

    /**
     * True only in a portfolio layout whose applySortMode chose SERVER_SORTING; getServerSortField
     * returns null otherwise.
     */
    public boolean isServerSorting() {
        return isPortfolioLayout() && areEqual(ColumnAttribute.Mode.SERVER_SORTING, activeSort);
    }

    /**
     * Looks for SERVER_ABS_SORTING among the display attributes rather than the sort attributes,
     * and only in portfolio layouts.
     */
    public boolean isServerAbsSorting() {
        return isPortfolioLayout() && ColumnAttribute.contains(getColumnInfo().getDisplayAttributes(), ColumnAttribute.Mode.SERVER_ABS_SORTING);
    }

    public String getServerSortField() {
        return isServerSorting() ? columnInfo.getServerSortField() : null;
    }

    /**
     * Picks the weight by precedence: an explicit WIDTH display attribute, then the legacy weight
     * for this layout keyed by column type, then the NARROW, NORMAL or WIDE resource weight, else
     * the normal weight. E.g. WIDTH "3" gives 3; WIDTH "x" is logged by parseWidth and falls
     * through to the legacy map. A missing legacy map for the layout is only logged.
     */
    private int computeColumnWeight() {
        Map<String, Integer> legacy = LegacyColumnWeights.byLayout().get(getLayoutName());
        if (isEmptyMap(legacy)) {
            logAlert("WebAppColumn.columnWeight: failed to find legacy columns map for ID=" + getLayoutName());
        }
        List<ColumnAttribute> mode2 = columnInfo.getDisplayAttributes();
        Integer result = parseWidth(mode2);
        if (result == null) {
            result = !isEmptyMap(legacy) ? legacy.get(columnInfo.getType()) : null;
        }
        if (result == null) {
            if (ColumnAttribute.contains(mode2, ColumnAttribute.Mode.NARROW)) {
                result = getInteger(R.integer.web_app_column_narrow_weight);
            } else if (ColumnAttribute.contains(mode2, ColumnAttribute.Mode.NORMAL)) {
                result = getInteger(R.integer.web_app_column_normal_weight);
            } else if (ColumnAttribute.contains(mode2, ColumnAttribute.Mode.WIDE)) {
                result = getInteger(R.integer.web_app_column_wide_weight);
            } else {
                result = getInteger(R.integer.web_app_column_normal_weight);
            }
        }
        return result;
    }

    /**
     * Returns null when there is no WIDTH attribute or its value is not an integer, letting the
     * caller fall back.
     */
    private Integer parseWidth(List<ColumnAttribute> mode2) {
        Integer result = null;
        ColumnAttribute width = ColumnAttribute.find(mode2, ColumnAttribute.Mode.WIDTH);
        if (width != null) {
            try {
                result = Integer.valueOf(width.getValue());
            } catch (NumberFormatException e) {
                logAlert("Failed to parse WIDTH:" + width.getValue());
            }
        }
        return result;
    }

    /**
     * Layout and cell presets keyed by layout ID and column ID joined with an underscore, such as
     * ORDERS_INSTRUMENT; each constant registers itself in presetsByKey as it is built. DEFAULT
     * and FOR_ZIG_AG are also chosen directly by resolveSortStyle when no key matches.
     */
    private enum ColumnPreset {
        ORDER_INSTRUMENT(makeKey("ORDERS", "INSTRUMENT"), R.layout.live_orders_contract_and_addinfo_new, R.layout.symbol_header_cell_new, R.id.SYMBOL),
        TRADE_INSTRUMENT(makeKey("TRADES", "INSTRUMENT_T"), R.layout.trades_contract_and_addinfo_new, R.layout.symbol_header_cell_new, R.id.SYMBOL),
        WATCHLIST_INSTRUMENT(makeKey("WATCHLIST", "INSTRUMENT"), R.layout.contract_and_addinfo_new, R.layout.symbol_header_cell_new, R.id.SYMBOL),
        PORTFOLIO_INSTRUMENT(makeKey("PORTFOLIO", "INSTRUMENT"), R.layout.contract_and_addinfo_new, R.layout.symbol_header_cell_new, R.id.SYMBOL),
        PARTITION_PORTFOLIO_INSTRUMENT(makeKey("PARTITIONED_PORTFOLIO", "INSTRUMENT"), R.layout.partition_contract_and_addinfo, R.layout.partition_symbol_header_cell, R.id.SYMBOL),
        OPTION_EXERCISE(makeKey("OPTION_EXERCISE", "INSTRUMENT"), R.layout.contract_and_addinfo_new, R.layout.symbol_header_cell_new, R.id.SYMBOL),
        OPTION_CHAIN_INSTRUMENT(makeKey("OPTION_CHAIN", "INSTRUMENT"), R.layout.contract_and_addinfo_new, R.layout.symbol_header_cell_new, R.id.SYMBOL),
        DEFAULT(makeKey(null, null), R.layout.web_app_column_cell, R.layout.partition_table_header_cell, R.id.TEXT),
        FOR_ZIG_AG(makeKey("fake_zig_zag", "fake_zig_zag"), R.layout.web_app_column_zig_zag_cell, R.layout.partition_table_header_cell, R.id.TEXT);

        private final int nameResId;
        private final int headerResId;
        private final int cellType;

        private ColumnPreset(String aKey, int aNameResId, int aHeaderResId, int aCellType) {
            nameResId = aNameResId;
            headerResId = aHeaderResId;
            cellType = aCellType;
            presetsByKey.put(aKey, this);
        }

        /**
         * A zero resource ID leaves that setting of the column untouched; nameResId is passed to
         * setSortPriority.
         */
        void applyTo(TableColumn aColumn) {
            if (!isNullOrZero(nameResId)) {
                aColumn.setSortPriority(nameResId);
            }
            if (!isNullOrZero(headerResId)) {
                aColumn.setHeaderStyle(headerResId);
            }
            if (!isNullOrZero(cellType)) {
                aColumn.setContentType(cellType);
            }
        }
    }

    /**
     * An exact layout and column ID preset wins, e.g. layout WATCHLIST with ID INSTRUMENT finds
     * WATCHLIST_INSTRUMENT. Otherwise a ZIG_ZAG flag on the column, or on any of its fields,
     * selects FOR_ZIG_AG, and everything else gets DEFAULT.
     */
    private void resolveSortStyle() {
        String key = makeKey(getLayoutName(), columnId);
        ColumnPreset preset = presetsByKey.get(key);
        if (preset != null) {
            preset.applyTo(this);
            return;
        }
        ColumnPreset result = ColumnPreset.DEFAULT;//default one
        if (columnInfo.getFlags().contains(ColumnRegistry.Flag.ZIG_ZAG)) {
            result = ColumnPreset.FOR_ZIG_AG;
        } else {
            List<ColumnRegistry.FieldDef> list = columnInfo.getFields();
            for (ColumnRegistry.FieldDef field : list) {
                if (field.getFlags().contains(ColumnRegistry.Flag.ZIG_ZAG)) {
                    result = ColumnPreset.FOR_ZIG_AG;
                    break;
                }
            }
        }
        result.applyTo(this);

    }

    /**
     * Displays only the first field's FIX tag; a definition with no fields yields null.
     */
    String getFixDataValue(Row aRow, ToggleState toggle) {
        List<ColumnRegistry.FieldDef> list = columnInfo.getFields();
        final ColumnRegistry.FieldDef first = (list.size() > 0) ? list.get(0) : null;
        return (first != null) ? getFixDataValueAt(aRow, first.getFixTag(), toggle) : null;
    }

    /**
     * Non-TextFormatter rows are logged and give null; a null row gives null without logging. With
     * debugLogging the row key is appended in brackets.
     */
    String getFixDataValueAt(Row aRow, int aFixId, ToggleState toggle) {
        String result = null;
        if (aRow instanceof TextFormatter) {
            result = ((TextFormatter) aRow).formatTitle(aFixId, toggle);
            if (debugLogging) {
                String id = aRow.getKey();
                result += isNotEmptySequence(id) ? "[" + id + "]" : "[null]";
            }
        } else if (aRow != null) {
            logAlert("WebAppColumn.obtainFixDataValue: wrong row's type" + aRow);
        }
        return result;
    }

    /**
     * Prefers the subtitle and falls back to the title only when the subtitle is empty; if both
     * are empty the subtitle is returned as is.
     */
    private String getSortDataValue(Row row, int aFixId, ToggleState toggle) {
        String result = null;
        if (row instanceof TextFormatter) {
            TextFormatter source = (TextFormatter) row;
            String subtitle = source.formatSubtitle(aFixId, toggle);
            result = subtitle;
            if (isEmptySequence(subtitle)) {
                String title = source.formatTitle(aFixId, toggle);
                result = isEmptySequence(title) ? subtitle : title;
            }
            // Debug mode folds the sort value into the row key, joined with a semicolon unless the
            // key already ends with it: key A1 with value 12 becomes A1;12, and a repeat call
            // leaves A1;12 alone.
            if (debugLogging) {
                String value = (result != null) ? result : "null";
                String key = row.getKey();
                key = (key != null) ? (!key.endsWith(value) ? key + ";" + value : key) : value;
                row.setKey(key);
            }
        } else if (row != null) {
            logAlert("WebAppColumn.obtainFixDataValueForSort: wrong row's type" + row);
        }
        return result;
    }

    String overrideValueAt(BaseItem aItem, int aFieldId) {
        return (aItem != null) ? aItem.getOverrideValue(aFieldId) : null;
    }

    /**
     * Chooses the sort field: the first one when there is at most one, the one at sortIndex when
     * there are several, and null when several exist but none is chosen or the index is out of
     * range. The text comes from getSortDataValue with no toggle state.
     */
    @Override
    public Object getCellData(Row row) {
        List<ColumnRegistry.FieldDef> list = columnInfo.getSortFields();
        String value = null;
        if (!hasMultipleSortFields()) {
            value = (list.size() > 0) ? getSortDataValue(row, list.get(0).getFixTag(), null) : null;
        } else if (sortIndex != -1) {
            if (sortIndex < list.size()) {
                value = getSortDataValue(row, list.get(sortIndex).getFixTag(), null);
            } else {
                logAlert("WebAppColumn.getValueForSort: wrong sorting index=" + sortIndex);
                return null;
            }
        } else {
            return null;
        }
        Object data = null;
        // Numeric modes parse the formatted text so that the double comparator sees numbers; text
        // that fails to parse becomes null. Other modes, including none, sort on the raw string.
        if ((activeSort == ColumnAttribute.Mode.SORT_DOUBLE)
                || (activeSort == ColumnAttribute.Mode.SORT_PRICE_CAST)
                || (activeSort == ColumnAttribute.Mode.SORT_VOLUME)
                || (activeSort == ColumnAttribute.Mode.SORT_PCT)) {
            try {
                data = NumberFormats.parseFormatted(value);
            } catch (Exception e) {
                // values that can not be parsed sort as null
            }
        } else {
            data = value;
        }
        return data;
    }

    @Override
    public CellViewHolder createHolder(View aButton) {
        // The content type is passed to the cell views in their column index argument.
        int colType = getContentType();
        // Instrument columns get their own view; otherwise the first field tagged as position or
        // order picks the superscript or starred text cell, and anything else gets the plain
        // ColumnCellView.
        if (isInstrument()) {
            return new InstrumentCellView(aButton, this);
        }
        List<ColumnRegistry.FieldDef> list = getColumnInfo().getFields();
        for (ColumnRegistry.FieldDef fieldDef : list) {
            int field = fieldDef.getFixTag();
            if (field == MessageFields.POSITION_FIELD.getId()) {
                return new FormattedTextCell(this, aButton, colType, getWidthWeight());
            }
            else if (field == MessageFields.ORDER_FIELD.getId()) {
                return new StarredTextCell(this, aButton, colType, getWidthWeight());
            }
        }
        return new ColumnCellView(this, aButton, colType, getWidthWeight());
    }

    @Override
    public boolean hasMultipleSortFields() {
        // An empty or single-entry list counts as one field.
        List<ColumnRegistry.FieldDef> list = columnInfo.getSortFields();
        return (!isEmptyCollection(list) && list.size() > 1);
    }

    @Override
    public void changeSortField() {
        // Advances through the sort fields and wraps back to -1 after the last: with two fields
        // the index goes -1, 0, 1, -1.
        sortIndex++;
        if (sortIndex >= columnInfo.getSortFields().size()) {
            resetSort();
        }
        AppLog.info("WebAppColumn.changeSortField:" + (isSortNone() ? "NONE-sorting" : columnInfo.getSortFields().get(sortIndex)));
    }

    @Override
    public void resetSort() {
        sortIndex = -1;
        AppLog.info("WebAppColumn.resetSort");
    }

    @Override
    public boolean isSortNone() {
        return sortIndex == -1;
    }

    @Override
    public Integer[] getFieldIds() {
        // An unknown ID requests no fields.
        if (columnInfo == null) {
            return new Integer[0];
        }
        // Daily P&L columns request exactly one field, chosen by whether the settings include open
        // positions, instead of the registry's request fields.
        if (isDailyPl()) {
            return ApplicationSettings.instance.isPnlIncludeOpenPosition() ? new Integer[]{FieldIds.DAILY_PNL_WITH_OPEN} : new Integer[]{FieldIds.DAILY_PNL_CLOSED_ONLY};
        }
        if (isDailyPnlPct()) {
            return ApplicationSettings.instance.isPnlIncludeOpenPosition() ? new Integer[]{FieldIds.DAILY_PNL_PCT_WITH_OPEN} : new Integer[]{FieldIds.DAILY_PNL_PCT_CLOSED_ONLY};
        }
        // Otherwise the request fields' IDs are returned in definition order.
        List<ColumnRegistry.FieldDef> list = columnInfo.getRequestFields();
        List<Integer> fields = new ArrayList<Integer>(list.size());
        for (ColumnRegistry.FieldDef item : list) {
            fields.add(item.getFieldId());
        }
        return fields.toArray(new Integer[0]);
    }

    /**
     * Same mapping over the legacy field list, empty for an unknown ID.
     */
    public Integer[] getLegacyFieldIds() {
        if (columnInfo == null) {
            return new Integer[0];
        }
        List<ColumnRegistry.FieldDef> list = columnInfo.getLegacyFields();
        List<Integer> fields = new ArrayList<Integer>(list.size());
        for (ColumnRegistry.FieldDef item : list) {
            fields.add(item.getFieldId());
        }
        return fields.toArray(new Integer[0]);
    }

    @Override
    public String toString() {
        return String.format("WebAppColumn:ID=%s, layout=%s", columnId, getLayoutName());
    }

    @Override
    public boolean equals(final Object aValue) {
        if (aValue == this) {
            return true;
        }
        if (aValue instanceof WebAppColumn) {
            final WebAppColumn rhs = (WebAppColumn) aValue;
            // Equality compares the column ID and the layout, the same parts that hashCode mixes in.
            return
                    areEqual(columnId, rhs.columnId)
                    && areEqual(layout, rhs.layout);
        }
        return false;
    }

    /**
     * Joins the two IDs with an underscore after nullToEmpty, e.g. ORDERS and INSTRUMENT give
     * ORDERS_INSTRUMENT.
     */
    private static String makeKey(String aLayoutId, String aColumnId) {
        return nullToEmpty(aLayoutId) + "_" + nullToEmpty(aColumnId);
    }

    @Override
    public int hashCode() {
        int result = 0;
        if (isNotEmptySequence(columnId)) {
            result += columnId.hashCode();
        }
        if (layout != null) {
            result += layout.hashCode();
        }
        return result != 0 ? result : super.hashCode();
    }
}
