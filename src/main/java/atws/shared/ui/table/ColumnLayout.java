package atws.shared.ui.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import atws.shared.connection.AppFacade;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.row.WebAppColumn;
import app.core.AppLog;
import layouts.LayoutStore;
import app.table.Row;

/**
 * Table layout: column lists and a version that changes on each update.
 */
public class ColumnLayout<RowType extends Row> {
	
	/**
	 * version of the layout, incremented on each change.
	 */
	private int version;
	
	/**
	 * Head, middle and foot columns joined in that order; rebuilt by rebuildAllColumns, never
	 * edited in place.
	 */
	protected List<TableColumn<RowType>> allColumns;
	
	/**
	 * columns between the head and the foot columns.
	 */
	protected List<TableColumn<RowType>> columns;
	
	/**
	 * Trading layouts only: columns chosen for the layout, without the pinned ones.
	 */
	private List<TableColumn<RowType>> layoutColumns = new ArrayList<TableColumn<RowType>>();

	/**
	 * Trading layouts only: pinned, layout and tail columns in this order.
	 */
	private List<TableColumn<RowType>> orderedColumns = new ArrayList<TableColumn<RowType>>();
	
	/**
	 * Trading layouts only: instrument and trade time columns taken out of the layout columns.
	 */
	private List<TableColumn<RowType>> pinnedColumns = new ArrayList<TableColumn<RowType>>();

	/**
	 * Trading layouts only: copy of the foot columns.
	 */
	private List<TableColumn<RowType>> tailColumns = new ArrayList<TableColumn<RowType>>();

	/**
	 * Columns placed before the other columns.
	 */
	protected final List<TableColumn<RowType>> headColumns;

	/**
	 * Columns placed after the other columns.
	 */

	protected final List<TableColumn<RowType>> footColumns;

	private final LayoutType layoutType;
	private String layoutId;

	/**
	 * For trading layouts the layout columns come from the layout store's default ids, or from the
	 * legacy columns when the store has none for this type.
	 */
	public ColumnLayout(String layoutId, LayoutType layoutType, List<TableColumn<RowType>> headColumns, final List<TableColumn<RowType>> columns, List<TableColumn<RowType>> footColumns) {
		this.layoutId = layoutId;
		this.layoutType = layoutType;
		this.headColumns = headColumns;
		this.footColumns = footColumns;
		setColumns(columns);
		
		if (isTradingLayout()) {
			LayoutStore layoutStore = LayoutStore.getInstance();
			String layoutTypeId = layoutType.getTypeId();
			List<String> layoutIds = layoutStore != null ? layoutStore.getLayoutIds(layoutTypeId) : null;
			// An empty id list for the partitioned portfolio falls back to the portfolio ids; a
			// null store skips the fallback and goes to migration.
			if (layoutStore != null && AppLog.isEmptyList(layoutIds) && AppLog.isEqual(layoutTypeId, "PARTITIONED_PORTFOLIO")) {
				// for default map for "PARTITIONED_PORTFOLIO" use default map for "PORTFOLIO":
				layoutIds = layoutStore.getLayoutIds("PORTFOLIO");
			}
			List defaultColumnsList;
			if (!AppLog.isEmptyList(layoutIds)) {
				defaultColumnsList = createColumnsFromIds(layoutIds);
				AppLog.logWithFlag(String.format("WebAppColumnsChooser-Layout: default columnIds for %s 'layout' %s", layoutTypeId, defaultColumnsList), true);
			} else {
				// Migration reads headColumns, so it must run after they are assigned above.
				defaultColumnsList = migrateLegacyColumns(columns);
				AppLog.warn(String.format("WebAppColumnsChooser-Layout: no default columnIds for %s 'layout' migrated legacy default layout.", layoutTypeId));
			}
			//noinspection unchecked
			setLayoutColumns(defaultColumnsList);
        }
		
	}

	/**
	 * Untyped layout: EMPTY type, no head or foot columns, so it is never a trading layout.
	 */
	public ColumnLayout(List<TableColumn<RowType>> columns) {
		layoutId = null;
		layoutType	= LayoutType.EMPTY;
		headColumns = null;
		setColumns(columns);
		// Foot columns are still null while setColumns runs; the version and allColumns therefore
		// leave them out until the next rebuild.
		footColumns = null;
	}

	public String getLayoutId() {
		return layoutId;
	}

	public LayoutType getLayoutType() {
		return layoutType;
	}
	
	
	/**
	 * @return layout columns for trading layouts, otherwise the configurable columns.
	 */
	public List<TableColumn<RowType>> getVisibleColumns() {
		// Trading layouts show layoutColumns, which no longer hold the pinned columns split off by
		// rebuildLayoutLists.
		return isTradingLayout() ? layoutColumns : columns;
	}

	/**
	 * @return head columns
	 */
	public List<TableColumn<RowType>> getHeadColumns() {
		return headColumns;
	}
	
	/**
	 * @return columns between the head and the foot columns
	 */
	public List<TableColumn<RowType>> getColumns() {
		return columns;
	}

	/**
	 * @return pinned columns for trading layouts, otherwise the head columns.
	 */
	public List<TableColumn<RowType>> getPinnedOrHeadColumns() {
		return isTradingLayout()?pinnedColumns : headColumns;
	}

	/**
	 * @return tail columns for trading layouts, otherwise the foot columns.
	 */
	public List<TableColumn<RowType>> getFootColumns() {
		return isTradingLayout() ? tailColumns : footColumns;
	} 

	/**
	 * @return pinned, layout and tail columns for trading layouts, otherwise all columns.
	 */
	public List<TableColumn<RowType>> getOrderedColumns() {
		return isTradingLayout() ? orderedColumns : allColumns;
	}

	/**
	 * @return layout columns
	 */
	public List<TableColumn<RowType>> getLayoutColumns() {
		return layoutColumns;
	}

	/**
	 * @return pinned columns 
	 */
	public List<TableColumn<RowType>> getPinnedColumns() {
		return pinnedColumns;
	}

	/**       
	 * @return version of the layout. Increments on update layout. 
	 */
	public int getVersion() {
		return version;
	}

	public ColumnLayout(String layoutId, LayoutType layoutType, TableColumn<RowType> instrumentColumn, List<TableColumn<RowType>> columns, List<TableColumn<RowType>> priceColumns) {
		this(layoutId, layoutType, listOf(instrumentColumn), columns, priceColumns);
	}

	public static <RowType extends Row> List<TableColumn<RowType>> listOf(TableColumn<RowType> column) {
		List<TableColumn<RowType>> result = new ArrayList<TableColumn<RowType>>();
		result.add(column);
		return result;
	}
	
	/**
	 * Builds one WebAppColumn per id, in the given order; duplicate ids give duplicate columns.
	 */
	private List<? extends TableColumn> createColumnsFromIds(List<String> columnIds) {
		List<TableColumn> result = new ArrayList<TableColumn>();
		for (String columnId : columnIds) {
			WebAppColumn tableColumn = new WebAppColumn(columnId, layoutType);
			result.add(tableColumn);
		}
		return result;
	}

	private List<? extends TableColumn> migrateLegacyColumns(List<TableColumn<RowType>> columns) {
		// Middle columns first, then head columns, so the head columns end up at the end of the
		// list handed to migration.
		List<TableColumn<RowType>> allColumns = new ArrayList<TableColumn<RowType>>(columns);
		allColumns.addAll(headColumns);
		List<? extends TableColumn> migratedColumnsList = BaseLayoutManager.migrateLegacyColumns(allColumns, layoutType);
		AppLog.logWithFlag(String.format("WebAppColumnsChooser-Layout: migrated default %s to %s", columns, migratedColumnsList), true);
		return migratedColumnsList;
	}
	
	/**
	 * A null list keeps the current columns; allColumns is still rebuilt and the version still
	 * rises.
	 */
	public void setColumns(List<TableColumn<RowType>> columns) {
		if (columns != null)
			this.columns = new ArrayList<TableColumn<RowType>>(columns);
		rebuildAllColumns();
	}
	
	public void setLayoutColumns(List<TableColumn<RowType>> layoutColumns) {
		// Takes a copy because rebuildLayoutLists removes the pinned columns from layoutColumns,
		// and the caller's list must not change.
		this.layoutColumns = new ArrayList<TableColumn<RowType>>(layoutColumns);
		rebuildLayoutLists();
	}	

	/**
	 * Outside lite mode the listed PnL columns are removed from the head, middle and foot lists;
	 * the version then goes up twice, once in rebuildAllColumns and once here.
	 */
	public void resetLayout() {
		boolean lite = ApplicationSettings.instance.isLiteUser();
		if (!lite) {
			removeColumnById("q.rlz.pnl");
			removeColumnById("q.urlzd.pnl.perc");
			removeColumnById("p.rlz.pnl");
			removeColumnById("p.daily.pnl");
			removeColumnById("p.urlzd.pnl.perc");
			removeColumnById("pp.rlz.pnl");
			removeColumnById("pp.daily.pnl");
			removeColumnById("pp.urlzd.pnl.perc");
		}
		rebuildAllColumns();
		version++;
	}

	public void rebuildAllColumns() {
		allColumns = new ArrayList<TableColumn<RowType>>();
		if (headColumns != null) {
			allColumns.addAll(headColumns);
		}

		if (columns != null) {
			allColumns.addAll(columns);
		}
		
		if (footColumns != null) {
			allColumns.addAll(footColumns);
		}
		// Every rebuild counts as a change, so callers comparing versions see it even when the
		// contents are the same.
		incrementVersion();
	}

	private void rebuildLayoutLists() {
		orderedColumns = new ArrayList<TableColumn<RowType>>();
		pinnedColumns = new ArrayList<TableColumn<RowType>>();
		tailColumns = new ArrayList<TableColumn<RowType>>();
		if (!AppLog.isEmptyList(layoutColumns))	{
			for (TableColumn<RowType> column : layoutColumns) {
				// Every layout column must be a WebAppColumn; any other type throws
				// ClassCastException here.
				WebAppColumn webAppColumn = (WebAppColumn)column;
				if (webAppColumn.isInstrument() || webAppColumn.isTradeTime()) {
					pinnedColumns.add(column);
				}
			}
			// removeAll drops every equal entry, so a duplicated instrument or trade time column
			// is removed everywhere it appears.
			layoutColumns.removeAll(pinnedColumns);

			orderedColumns.addAll(pinnedColumns);
			orderedColumns.addAll(layoutColumns);
		} 
		
		if (!AppLog.isEmptyList(footColumns))	{
			tailColumns.addAll(footColumns);
			// Always true after a non-empty footColumns was added.
			if (!AppLog.isEmptyList(tailColumns)) {
				orderedColumns.addAll(tailColumns);
			}
		}
		incrementVersion();
	}
	
	/**
	 * Only these fixed type ids count as trading layouts; any other id, including the empty one,
	 * uses the head, middle and foot lists.
	 */
	public boolean isTradingLayout() {
		String layoutTypeId = layoutType.getTypeId();
		return AppLog.isEqual("ORDERS", layoutTypeId) ||
				AppLog.isEqual("TRADES", layoutTypeId) ||
				AppLog.isEqual("WATCHLIST", layoutTypeId) ||
				AppLog.isEqual("PORTFOLIO", layoutTypeId) ||
				AppLog.isEqual("PARTITIONED_PORTFOLIO", layoutTypeId) ||
				AppLog.isEqual("OPTION_EXERCISE", layoutTypeId);
	}

	/**
	 * Searches only the pinned and layout columns, matching on lookup value, with pinned columns
	 * first. Head, middle and foot lists of non-trading layouts are not searched.
	 */
	public TableColumn<RowType> findColumnById(String id) {
		if (!AppLog.isEmptyList(pinnedColumns)) {
			for (TableColumn<RowType> column : pinnedColumns) {
				if (AppLog.isEqual(column.getLookupValue(), id))
					return column;
			}
		}

		if (!AppLog.isEmptyList(layoutColumns)) {
			for (TableColumn<RowType> column : layoutColumns) {
				if (AppLog.isEqual(column.getLookupValue(), id))
					return column;
			}
		}
		return null;
	}

    /**
     * Null in gives null out; otherwise a new mutable list in array order.
     */
    @SuppressWarnings("unchecked")
    public static List<TableColumn<?>> toList(TableColumn<?>[] relatedFields) {
        if (relatedFields == null)
            return null;

        List<TableColumn<?>> result = new ArrayList<TableColumn<?>>(relatedFields.length);
        Collections.addAll(result, relatedFields);
        return result;
    }

    public List<Integer> collectRelatedIds() {
        List<Integer> result = new ArrayList<Integer>();
        for (TableColumn<RowType> column : getOrderedColumns()) {
            if (column instanceof RelatedIdsProvider) {
                Integer[] relatedIds = ((RelatedIdsProvider) column).getFieldIds();
                for (Integer fieldId : relatedIds) {
                    // Integer.MAX_VALUE marks a field id to skip. The != compares boxed Integers
                    // by reference, so this test depends on the boxed value being the same cached
                    // instance.
                    if (fieldId != Integer.MAX_VALUE)
                        result.add(fieldId);
                }
            }
        }
        return result;
    }

    public List<Integer> collectDataIds() {
        List<Integer> result = new ArrayList<Integer>();
        for (TableColumn<RowType> column : getOrderedColumns()) {
            if (column instanceof WebAppColumn) {
                Integer[] relatedIds = ((WebAppColumn) column).getLegacyFieldIds();
                for (Integer fieldId : relatedIds) {
                    if (fieldId != Integer.MAX_VALUE)
                        result.add(fieldId);
                }
            }
        }
        return result;
    }

	/**
	 * Removes only the first match in each list, then breaks, so the loop never iterates after a
	 * remove and no ConcurrentModificationException is raised. Head and foot lists are the
	 * caller's own lists and are changed in place.
	 */
	private void removeColumnById(String columnId) {
		if (headColumns != null) {
			for (TableColumn<RowType> column : headColumns) {
				if (AppLog.isEqual(column.getKey(), columnId)) {
					headColumns.remove(column);
					break;
				}
			}
		}

		if (columns != null) {
			for (TableColumn<RowType> column : columns) {
				if (AppLog.isEqual(column.getKey(), columnId)) {
					columns.remove(column);
					break;
				}
			}
		}

		if (footColumns != null) {
			for (TableColumn<RowType> column : footColumns) {
				if (AppLog.isEqual(column.getKey(), columnId)) {
					footColumns.remove(column);
					break;
				}
			}
		}
	}

	@Override
	public String toString() {
		// Throws if allColumns is null, which happens only if no rebuild has run yet.
		return "Layout[id=" + layoutId + "; type=" + layoutType.getTypeId() + "; version=" + version + "; allColumns[size=" + allColumns.size() + "]=" + allColumns + "]";
	}

	public void incrementVersion() {
		version++;
	}

	/** Marks the layout changed, so that the tables measure and bind their rows anew. */
	public void invalidate() {
		incrementVersion();
	}

	/** Rebuilds the column lists from the layout's columns, as a changed layout. */
	public void reload() {
		rebuildAllColumns();
		incrementVersion();
	}

	/** The field ids of the columns that show market data fields (see collectRelatedIds). */
	public List<Integer> collectBaIds() {
		return collectRelatedIds();
	}

	/** The ids of the market data fields of the portfolio columns (ColumnIdsProvider); Integer.MAX_VALUE is no field. */
	public List<Integer> getColumnIds() {
		List<Integer> result = new ArrayList<Integer>();
		for (TableColumn<RowType> column : getOrderedColumns()) {
			if (column instanceof ColumnIdsProvider) {
				for (Integer fieldId : ((ColumnIdsProvider) column).getIds()) {
					if (fieldId != Integer.MAX_VALUE) {
						result.add(fieldId);
					}
				}
			}
		}
		return result;
	}
}
