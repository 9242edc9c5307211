/*
 * Keeps the app's column layouts in memory, grouped by layout type id and then by layout name, and
 * converts them to and from one delimited string. loadLayouts parses that string through
 * parseLayout and parseColumns into ColumnLayout objects. serializeLayouts writes the same shape
 * back through appendLayout and appendColumns. getLayout creates and caches a layout the first
 * time one is asked for. The static screen accessors all go through the single shared instance, so
 * setInstance must run before any of them. Trading layouts stored without web app columns are
 * migrated from their legacy columns while they are read.
 */
package atws.shared.ui.table;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.AppLog;
import app.core.StringUtils;
import app.params.ParamMap;
import com.connection.util.DelimitedTokenizer;
import atws.shared.row.WebAppColumn;
import descriptors.ColumnDescriptorFile;
import messages.BaseMessage;

public abstract class BaseLayoutManager {
    /**
     * The shared manager used by every static method, null until setInstance is called;
     * resetLayouts checks it for null, while loadLayouts and the layout accessors do not.
     */
    private static BaseLayoutManager instance;

    /**
     * The separators nest by length: tradesKey is two ParamMap separators and splits column
     * entries, fieldSeparator is three and splits a layout's id, type id and columns,
     * layoutSeparator is four and splits whole layouts.
     */
    private static final String tradesKey = StringUtils.concat(ParamMap.separator, ParamMap.separator);
    private static final String fieldSeparator = StringUtils.concat(tradesKey, ParamMap.separator);
    private static final String layoutSeparator = StringUtils.concat(fieldSeparator, ParamMap.separator);
    private static final String columnSeparator = BaseMessage.RS;


    public static BaseLayoutManager getInstance() {
        return instance;
    }

    public static void setInstance(BaseLayoutManager f) {
        instance = f;
    }

    /**
     * Inner maps are created on demand by getLayoutsOf and are never removed one by one; only
     * clearLayouts and parseLayouts empty the whole structure.
     */
    private Map<String/*layout type id*/, Map<String/*layout name*/, ColumnLayout>> layoutMap = new HashMap<String, Map<String, ColumnLayout>>();

    /**
     * Returns the cached layout, or asks the LayoutType found for the type id to create one and
     * caches it under the name. An unknown type id gives null and caches nothing, although
     * getLayoutsOf has already left an empty inner map for that id.
     */
    public ColumnLayout getLayout(String layoutTypeId, String name) {
        Map<String, ColumnLayout> layouts = getLayoutsOf(layoutTypeId);
        ColumnLayout res = layouts.get(name);
        if (res == null) {
            LayoutType lt = LayoutType.findByTypeId(layoutTypeId);
            res = lt != null ? lt.createLayout(name) : null;
            if (res != null) {
                layouts.put(name, res);
            }
        }
        return res;
    }

    /**
     * Creates and registers an empty map on first use, so callers can put into the returned map
     * directly.
     */
    protected Map<String, ColumnLayout> getLayoutsOf(String layoutTypeId) {
        Map<String, ColumnLayout> layouts = layoutMap.get(layoutTypeId);
        if (layouts == null) {
            layouts = new HashMap<String, ColumnLayout>();
            layoutMap.put(layoutTypeId, layouts);
        }
        return layouts;
    }

    /**
     * Appends "(1)", "(2)" and so on to the original name until no layout of the type uses it;
     * with "Main" and "Main(1)" taken, the result is "Main(2)", and a free name comes back
     * unchanged. Nothing is reserved, so two calls before any put can return the same name.
     */
    public String uniqueLayoutName(LayoutType lt, String name) {
        Map<String, ColumnLayout> layouts = getLayoutsOf(lt.getTypeId());
        String res = name;
        for (int i = 1; layouts.containsKey(res); i++) {
            res = name + "(" + i + ")";
        }
        return res;
    }

    /**
     * Does nothing when no instance has been set.
     */
    public static void resetLayouts() {
        if (instance != null) {
            instance.clearLayouts();
        }
    }

    private void clearLayouts() {
        layoutMap.clear();
    }

    /**
     * Null or empty input leaves the current layouts untouched; any other input replaces all of
     * them.
     */
    public static void loadLayouts(String layoutsStr) {
        if (AppLog.isNullOrEmpty(layoutsStr)) {
            return;
        }
        instance.parseLayouts(layoutsStr);
    }

    private void parseLayouts(String layoutsStr) {
        // Clearing first means that layouts missing from the new string are dropped, and an
        // exception partway through leaves only the layouts read before it.
        layoutMap.clear();
        DelimitedTokenizer parser = new DelimitedTokenizer(layoutsStr, layoutSeparator);
        while (parser.hasMoreTokens()) {
            String layoutStr = parser.nextToken();
            ColumnLayout cl = parseLayout(layoutStr);
            if (cl != null) {
                // Layouts are filed under their layout id, so a later layout with the same type
                // and id replaces the earlier one, which is only logged.
                Map<String, ColumnLayout> map = getLayoutsOf(cl.getLayoutType().getTypeId());
                ColumnLayout old = map.put(cl.getLayoutId(), cl);
                if (old != null) {
                    AppLog.debug("   Layout was replaced in global map=" + cl);
                    AppLog.debug("    prev Layout: " + old);
                }
            }
        }
    }

    /**
     * Reads one layout as id, type id and columns text, in that order. An unknown type id logs a
     * warning and gives null, which parseLayouts skips. A runtime exception is logged with the raw
     * fields and rethrown, which ends the whole load.
     */
    private ColumnLayout parseLayout(String layoutText) {
        DelimitedTokenizer parser = new DelimitedTokenizer(layoutText, fieldSeparator);
        String id = parser.nextToken();
        String layoutTypeId = parser.nextToken();
        String columnsStr = parser.nextToken();
        try {
            LayoutType layoutType = LayoutType.findByTypeId(layoutTypeId);
            Pair<List<TableColumn>, List<TableColumn>> pair = parseColumns(columnsStr, layoutType);
            List<TableColumn> dataColumns = pair.first;
            List<TableColumn> layoutColumns = pair.second;
            ColumnLayout layout;
            if (layoutType != null) {
                layout = layoutType.createLayout(id);
                layout.setColumns(dataColumns);

                // No layout columns stored: derive them from the legacy data and head columns
                if (AppLog.isEmpty(layoutColumns) && layout.isTradingLayout()) {
                    // The layout's head columns go after the stored data columns, so the migrated
                    // list keeps that order.
                    List<TableColumn> legacyColumns = new ArrayList<>(dataColumns);
                    if (!AppLog.isEmpty(layout.getHeadColumns())) {
                        legacyColumns.addAll(layout.getHeadColumns());
                    }
                    layoutColumns = (List<TableColumn>) migrateLegacyColumns(legacyColumns, layoutType);
                    AppLog.logWithFlag(String.format("BaseLayoutManager.readLayout-WebAppColumnsChooser: migrated %s to %s", legacyColumns, layoutColumns), true);
                }
                // Runs even when the list is empty and nothing was migrated, for example for a
                // layout that is not a trading layout.
                layout.setLayoutColumns(layoutColumns);
            } else {
                AppLog.warn("not supported layout type '" + layoutTypeId + "'");
                layout = null;
            }
            return layout;
        } catch (RuntimeException e) {
            AppLog.logError("error readColumns: layoutId='" + id + "'; layoutType='" + layoutTypeId + "'; columnsStr='" + columnsStr + "'", e);
            throw e;
        }
    }

    /**
     * Maps each legacy column's key to a web app descriptor id through the descriptor file and
     * builds a WebAppColumn for it, keeping the input order. Columns with no descriptor id are
     * left out with a warning, and with no descriptor file loaded the result is empty. The
     * wildcard return type is why parseLayout casts the result back to a list of TableColumn.
     */
    public static List<? extends TableColumn> migrateLegacyColumns(List<? extends TableColumn> legacyColumns, LayoutType layoutType) {
        List<WebAppColumn> migrated = new ArrayList<>();
        ColumnDescriptorFile descrFile = ColumnDescriptorFile.getInstance();
        if (descrFile != null) {
            for (TableColumn tc : legacyColumns) {
                String descrId = descrFile.getDescriptorId(tc.getKey());
                if (AppLog.isNotEmpty(descrId)) {
                    WebAppColumn column = new WebAppColumn<>(descrId, layoutType);
                    migrated.add(column);
                } else {
                    AppLog.warn(String.format("WebAppColumnsChooser-BaseLayoutManager.migrateLegacyColumns failed to restore legacy column \"%s\" with id=%s", tc.getClass().getName(), tc.getKey()));
                }
            }
        } else {
            AppLog.warn("WebAppColumnsChooser-BaseLayoutManager.migrateLegacyColumns failed since Column descriptor file is undefined.");
        }

        return migrated;
    }

    /**
     * Splits the columns text at columnSeparator into data column keys and web app descriptor ids,
     * each list joined by tradesKey, with "-" standing for an empty list just as appendColumns
     * writes it. Data keys go through columnById and descriptor ids through createColumn, and
     * entries that cannot be restored are dropped with a warning. Null or empty text gives two
     * empty lists.
     */
    private Pair<List<TableColumn>, List<TableColumn>> parseColumns(String columnsText, LayoutType layoutType) {
        List<TableColumn> dataColumns = new ArrayList<>();
        List<TableColumn> layoutColumns = new ArrayList<>();

        if (AppLog.isNotEmpty(columnsText)) {
            DelimitedTokenizer parser = new DelimitedTokenizer(columnsText, columnSeparator);
            // Only the first two parts are read; a text with a single part gives no layout
            // columns.
            String dataColumnsStr = parser.hasMoreTokens() ? parser.nextToken() : null;
            String layoutColumnsStr = parser.hasMoreTokens() ? parser.nextToken() : null;

            // Parse data columns
            DelimitedTokenizer parser2 = !AppLog.areEqual("-", dataColumnsStr) ? new DelimitedTokenizer(dataColumnsStr, tradesKey) : null;
            if (parser2 != null) {
                while (parser2.hasMoreTokens()) {
                    String key = parser2.nextToken();
                    TableColumn column = columnById(key);
                    if (column != null) {
                        dataColumns.add(column);
                    } else {
                        AppLog.warn(String.format("Failed to restore column with id='%s'", key));
                    }
                }
            }

            // Parse layout columns
            if (AppLog.isNotEmpty(layoutColumnsStr) && !AppLog.areEqual("-", layoutColumnsStr)) {
                DelimitedTokenizer parser3 = new DelimitedTokenizer(layoutColumnsStr, tradesKey);
                while (parser3.hasMoreTokens()) {
                    String key = parser3.nextToken();
                    TableColumn column = createColumn(key, layoutType);
                    if (column != null) {
                        layoutColumns.add(column);
                    } else {
                        AppLog.warn(String.format("Failed to restore column with Web-App Descriptor ID='%s'", key));
                    }

                }
            }
        }
        return new Pair<>(dataColumns, layoutColumns);
    }

    /**
     * Builds a WebAppColumn only for an id that is a key of the descriptor file's descriptor map.
     * An empty id gives null without a warning; an unknown id or a missing descriptor file gives
     * null with one.
     */
    private TableColumn createColumn(String descriptorId, LayoutType layoutType) {
        TableColumn resultColumn = null;
        if (AppLog.isNotEmpty(descriptorId)) {
            ColumnDescriptorFile cdf = ColumnDescriptorFile.getInstance();
            Map<String, ColumnDescriptorFile.Entry> descriptors = cdf != null ? cdf.getDescriptors() : null;
            if (!AppLog.isEmptyMap(descriptors) && descriptors.containsKey(descriptorId)) {
                resultColumn = new WebAppColumn(descriptorId, layoutType);
            } else {
                AppLog.warn(String.format("BaseLayoutManager.createColumn: failed to create column with id %s since no ID found in descriptor file", descriptorId));
            }
        }
        return resultColumn;
    }

    /**
     * Maps each known legacy column key to a new instance from its column class's factory; the
     * checks run in order and the first match wins. An unknown key logs a warning and returns
     * null, which parseColumns drops. A subclass may override the method to handle other keys.
     */
    protected TableColumn columnById(String columnId) {
        if (columnId.equals("q.lst")) {
            return LastColumnWidth.create();
        }
        if (columnId.equals("q.lst.sz")) {
            return ListSizeColumn.create();
        }
        if (columnId.equals("q.ch")) {
            return ChangePriceColumn.create();
        }
        if (columnId.equals("q.ch.pct")) {
            return ChangePercentColumn.create();
        }
        if (columnId.equals("q.time.val.pct")) {
            return TimeValuePctColumn.create();
        }
        if (columnId.equals("q.volume")) {
            return VolumeColumn.create();
        }
        if (columnId.equals("q.bid")) {
            return BidColumn.create();
        }
        if (columnId.equals("q.ask")) {
            return AskColumn.create();
        }
        if (columnId.equals("q.open")) {
            return OpenColumn.create();
        }
        if (columnId.equals("q.close")) {
            return CloseColumn.create();
        }
        if (columnId.equals("q.high")) {
            return HighColumn.create();
        }
        if (columnId.equals("q.low")) {
            return LowColumn.create();
        }
        if (columnId.equals("q.ask.sz")) {
            return AskSizeColumn.create();
        }
        if (columnId.equals("q.bid.sz")) {
            return BidSizeColumn.create();
        }
        if (columnId.equals("q.avg.price")) {
            return AvgPriceColumn.create();
        }
        if (columnId.equals("q.avg.vol")) {
            return AvgVolumeColumn.create();
        }
        if (columnId.equals("q.rlz.pnl")) {
            return RealizedPnlColumn.create();
        }
        if (columnId.equals("q.dvdnd.yld")) {
            return DividendYieldColumn.create();
        }
        if (columnId.equals("q.dvdnd.date")) {
            return DividendDateColumn.create();
        }
        if (columnId.equals("q.dvdnd.amt")) {
            return DividendAmountColumn.create();
        }
        if (columnId.equals("q.bid.nbbo.ec")) {
            return BidNbboColumn.create();
        }
        if (columnId.equals("q.ask.nbbo.ec")) {
            return AskExchangeColumn.create();
        }
        if (columnId.equals("q.lst.nbbo.ec")) {
            return LastNbboColumn.create();
        }
        if (columnId.equals("q.in.the.money")) {
            return InTheMoneyColumn.create();
        }
        if (columnId.equals("q.urlzd.pnl.perc")) {
            return UnrealizedPnlPercColumn.create();
        }
        if (columnId.equals("q.cldr.days")) {
            return CalendarDaysColumn.create();
        }
        AppLog.warn("no column found for columnId='" + columnId + "'");
        return null;
    }

    /**
     * Writes every layout of every type, separated by layoutSeparator, in HashMap iteration order,
     * so the order of layouts in the string is not fixed. An empty manager gives an empty string,
     * which loadLayouts ignores.
     */
    public String serializeLayouts() {
        StringBuilder sb = new StringBuilder();
        for (Map<String, ColumnLayout> map : layoutMap.values()) {
            for (ColumnLayout cl : map.values()) {
                if (sb.length() > 0) {
                    sb.append(layoutSeparator);
                }
                appendLayout(sb, cl);
            }
        }
        return sb.toString();
    }

    /**
     * Writes the fields in the order id, type id, columns, the same order parseLayout reads them.
     */
    private static void appendLayout(StringBuilder sb, ColumnLayout cl) {
        sb.append(cl.getLayoutId());
        sb.append(fieldSeparator);
        sb.append(cl.getLayoutType().getTypeId());
        sb.append(fieldSeparator);
        appendColumns(sb, cl);
    }


    /**
     * The layout columns list is a copy, so adding the pinned columns does not change the layout
     * itself. Pinned columns are written after the layout columns, so when read back they return
     * as ordinary layout columns.
     */
    private static void appendColumns(StringBuilder sb, ColumnLayout cl) {
        List<TableColumn> dataColumns = cl.getColumns();

        List<TableColumn> layoutColumns = new ArrayList<>(cl.getLayoutColumns());
        List<TableColumn> pinned = cl.getPinnedColumns();
        layoutColumns.addAll(pinned);

        // data columns
        if (AppLog.isEmpty(dataColumns)) {
            // A dash stands for an empty list, and parseColumns reads a dash as no columns.
            sb.append("-");
        } else {
            for (int i = 0, ei = dataColumns.size(); i < ei; i++) {
                if (i > 0) {
                    sb.append(tradesKey);
                }
                sb.append(dataColumns.get(i).getKey());
            }
        }

        // layout columns
        sb.append(columnSeparator);
        if (AppLog.isEmpty(layoutColumns)) {
            sb.append("-");
        } else {
            for (int i = 0; i < layoutColumns.size(); i++) {
                if (i > 0) {
                    sb.append(tradesKey);
                }
                // Layout columns are written by lookup value and read back by createColumn as
                // descriptor ids, while the data columns above are written with getKey and read
                // back by columnById.
                sb.append(layoutColumns.get(i).getLookupValue());
            }
        }
    }

    /**
     * Uses "TRADES" for both the type id and the name, the same as layoutOf would do.
     */
    public static ColumnLayout tradesLayout() {
        return getInstance().getLayout("TRADES", "TRADES");
    }

    public static ColumnLayout ordersLayout() {
        return layoutOf("ORDERS");
    }

    public static ColumnLayout portfolioLayout() {
        return layoutOf("PORTFOLIO");
    }

    public static ColumnLayout partitionedPortfolioLayout() {
        return layoutOf("PARTITIONED_PORTFOLIO");
    }

    /**
     * Both cash row layouts share the CASH_ROW type and differ only by name.
     */
    public static ColumnLayout cashRowLayout(boolean partitioned) {
        return getInstance().getLayout("CASH_ROW", partitioned ? "PARTITIONED_PORTFOLIO_CASH_ROW" : "PORTFOLIO_CASH_ROW");
    }

    public static ColumnLayout optionChainLayout() {
        return layoutOf("OPTION_CHAIN");
    }

    /** The layout whose columns the option chain screen lets the user choose: the option chain's. */
    public static ColumnLayout getActiveLayout() {
        return optionChainLayout();
    }

    /** The market data fields that the columns of the option chain layout show. */
    public List<Integer> getOptionChainFields() {
        return optionChainLayout().collectBaIds();
    }

    public static ColumnLayout optionExerciseLayout() {
        return layoutOf("OPTION_EXERCISE");
    }

    /**
     * Not cached: each call creates a new layout from the type, so changes to it are never kept in
     * the map or serialized.
     */
    public static ColumnLayout relatedPositionsLayout() {
        LayoutType lt = LayoutType.findByTypeId("RELATED_POSITIONS");
        return lt.createLayout("RELATED_POSITIONS");
    }

    /**
     * Uses the type id as the layout name, giving one shared layout per type.
     */
    private static ColumnLayout layoutOf(String layoutTypeId) {
        return getInstance().getLayout(layoutTypeId, layoutTypeId);
    }
}
