/*
 * Base for table columns: holds the key, a list of header labels with a selected index, width
 * weight, gravity, style ids, an optional cell factory and a sort comparator, while subclasses
 * supply createHolder. The selected label index is stored per persistentIndex in the
 * switching-column config of ApplicationSettings: the constructor loads it, and nextLabel and
 * setSelectedIndexSafe save it back. The sortPriority field doubles as the cell layout id:
 * getSortPriority returns getLayoutId, and the static helpers set it to partition_text_cell, which
 * makes the column sortable when that id is positive. Equality and hashCode depend on the column
 * key alone.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.table.sorting.SortComparator;
import columns.ColumnDescriptions;
import ar.valsarex.PairListUtils;
import app.table.Row;

import static com.connection.util.BaseUtils.areEqual;
import static com.connection.util.BaseUtils.isNotEmpty;

public abstract class TableColumn <RowType extends Row> {
    /**
     * The only field used by equals and hashCode; the shorter constructors give the key "" or
     * "no".
     */
    private final String columnKey;
    private SortComparator actionHandler;
    /**
     * Holds a layout id rather than a rank; it stays -1 until set, so isSortable is false by
     * default.
     */
    private int sortPriority;
    private int contentType;
    private int headerStyle;
    private CellFactory cellFactory;

    private ArrayList<String> labels;
    /**
     * May point past the end of labels, in which case getSelectedLabel returns an empty string.
     */
    private int selectedIndex;
    private int gravity;

    /**
     * Horizontal width of the column relative to the
     * width of other columns
     */
    private int widthWeight = 0;
    /**
     * A value of -1 turns off loading and saving of the selected label index.
     */
    private final int persistentIndex;
    private final int columnStyle;
    
    public TableColumn() {
        // Chains down with weight 100, key "no", persistentIndex -1 and a single empty label.
        this( 100, Gravity.LEFT, -1, "" );
    }
    
    /** A column with the default layout (left gravity, style -1, one empty label). */
    public TableColumn( String key, int widthWeight ) {
        this( key, widthWeight, Gravity.LEFT, -1, "" );
    }

    public TableColumn( String key, int widthWeight, int gravity, int columnStyle, String ... labels ) {
    	this( key, -1, widthWeight, gravity, columnStyle, labels );
    }
    
    public TableColumn( int widthWeight, int gravity, int columnStyle, String ... labels ) {
    	this( -1, widthWeight, gravity, columnStyle, labels );
    }

    public TableColumn( int persistentIndex, int widthWeight, int gravity, int columnStyle, String ... labels ) {
    	this( "no", persistentIndex, widthWeight, gravity, columnStyle, labels );
    }
    
    /**
     * The order matters: labels must be set before setSelectedIndexSafe checks their count, and
     * persistentIndex must be assigned before loadSavedIndex and saveIndex read the field.
     */
    public TableColumn( String key, int persistentIndex, int widthWeight, int gravity, int columnStyle, String ... labels ) {
        sortPriority = -1;
        contentType = -1;
       	columnKey = key;
    	this.columnStyle = columnStyle;
        setLabels(labels);
        this.widthWeight = widthWeight;
        this.gravity = gravity;
        this.persistentIndex = persistentIndex;
        headerStyle = LayoutIds.partition_table_header_cell;
        
        // now we trying to restore last saved index for text - switching column
        setSelectedIndexSafe( loadSavedIndex( this.persistentIndex ) );  
    }        
    
    public abstract CellViewHolder createHolder(View convertView);
    
    public Object getCellData( RowType row ) {
        // Returns null when no cell factory has been set.
        return cellFactory != null ? cellFactory.getValue(row) : null;
    }

    public void setCellFactory(CellFactory cellFactory) {
        this.cellFactory = cellFactory;
    }
    
    public int getColumnStyle() {
    	return columnStyle;
    }
    
    public String getSelectedLabel() {
    	// Only the upper bound is checked; a negative index given through setSelectedIndex makes
    	// labels.get throw.
    	return selectedIndex >= labels.size() ? "" : labels.get(selectedIndex);
    }

    public String getLabelText() {
        return getSelectedLabel();
    }

    protected ArrayList<String> getLabels() {
        return labels;
    }

    public int getWidthWeight() {
        return widthWeight;
    }

    public void setWidthWeight(int widthWeight) {
        this.widthWeight = widthWeight;
    }

    public boolean hasMultipleLabels() {
        return labels.size() > 1;
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity2(int gravity) {
        this.gravity = gravity;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        // Unlike setSelectedIndexSafe, this does no range check and does not save the index.
        this.selectedIndex = selectedIndex;
    }


    /**
     * Returns column key to uniquely identify this column.
     *
     * @return column key
     */
    public String getKey() {
    	return columnKey;
    }

    public String getDisplayKey() {
        return getKey();
    }

    public String getAltKey() {
        return getKey();
    }

    public String getColumnId() {
        return getKey();
    }

    public String getDisplayText() {
        return getSelectedLabel();
    }

    public String getTitle() {
        return getLabelText();
    }

    /** The ids of the market data fields that the column shows; none by default. */
    public Integer[] getFieldIds() {
        // Returns a new empty array on every call.
        return new Integer[0];
    }

    /** The quote states in which the column shows its value; null for all. */
    public Integer[] getAllowedStates() {
        return null;
    }

    /** The id by which a layout names the column. */
    public String getLookupValue() {
        return getKey();
    }

    /** The layout of the column's cell; the adapters read it by this name. */
    public int getSortPriority() {
        // Because this delegates, a subclass that overrides getLayoutId changes both the layout
        // and the sortability it reports.
        return getLayoutId();
    }

    /** The layout of the column's cell, as set by setSortPriority unless the column has its own. */
    public int getLayoutId() {
        return sortPriority;
    }

    public void setSortPriority(int sortPriority) {
        this.sortPriority = sortPriority;
    }

    /**
     * Returns column's view content type.
     */
    public int getContentType() {
        return contentType;
    }

    /**
     * Sets column's view content type.
     */
    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    /**
     * Returns column's header cell layout id.
     */
    public int getHeaderStyle() {
        return headerStyle;
    }

    /**
     * Set column's header cell layout id.
     */
    public void setHeaderStyle(int headerStyle) {
        this.headerStyle = headerStyle;
    }

    public int getDefaultType() {
        return ViewIds.TEXT;
    }

    public boolean isSortable() {
        // Only a positive layout id counts as sortable, so the default -1 does not.
        return sortPriority > 0;
    }

    public boolean hasActionHandler() {
        return isSortable() && actionHandler != null;
    }

    /** @see #hasActionHandler() */
    public SortComparator getActionHandler() {
        return actionHandler;
    }

    public void setActionHandler(SortComparator widGroup) {
        this.actionHandler = widGroup;
    }

    /**
     * Looks up the description text registered for this column's key.
     */
    public String getDescriptionText() {
        ColumnDescriptions descriptions = ColumnDescriptions.instance();
        if( descriptions == null ) {
            return null;
        }
        // The lookup uses getKey, so a subclass that overrides getKey gets the description for its
        // own key.
        ColumnDescriptions.Description description = descriptions.descriptions().get( getKey() );
        return description != null ? description.text() : null;
    }

    public void setLabels(String ...labels){
        // Copies the varargs into a new list; with no labels, getSelectedLabel returns "" for any
        // index that is not negative.
        this.labels = new ArrayList<>( labels.length );
        for( String lable_ : labels ) {
            this.labels.add( lable_ );
        }
    }

    public void nextLabel() {
        // Cycles through the labels: with 3 labels, 0 goes to 1, then 2, then back to 0; an index
        // already past the end also goes to 0. Every change is saved.
        selectedIndex = selectedIndex >= labels.size() - 1
                ? 0
                : selectedIndex + 1;
        saveIndex();
    }

    public void setSelectedIndexSafe(int newIndex) {
    	// An out-of-range index keeps the current one but still saves it: during construction, a
    	// saved 5 with two labels leaves 0. Negative values are not rejected.
    	selectedIndex = newIndex >= labels.size() ? selectedIndex : newIndex;
    	saveIndex();
    }

    public void selectLabel( String label ) {
        // The first equal label wins and the index is not saved; when nothing matches, the
        // selection stays as it was.
        for( int i = 0; i < labels.size(); i++ ) {
            if( labels.get( i ).equals( label ) ) {
                selectedIndex = i;
                return;
            }
        }
    }
	
    /**
     * Looks up persistentIndex as a key in the stored pair list; a missing config, missing value
     * or non-numeric value all give index 0.
     */
    private int loadSavedIndex( int column ) {
    	int resultIndex = 0;
    	
    	if( persistentIndex != -1 ) {
	    	String config = ApplicationSettings.instance.getSwitchingColumnConfig();
	    	String value = isNotEmpty( config ) ? PairListUtils.getValueForKey( config, String.valueOf( persistentIndex ) ) : null;
	    	if( isNotEmpty( value ) ) {
	    		try { 
	    			resultIndex = Integer.parseInt( value );
                } catch (NumberFormatException e ) {
	    			// keep the default index
	    		}
	    	}
    	}
    	return resultIndex;
    }
    
    private void saveIndex() {
    	if( persistentIndex != -1 ) {
	    	String oldConfig = ApplicationSettings.instance.getSwitchingColumnConfig();
	    	// Puts the current index under the persistentIndex key and writes the whole config
	    	// back to ApplicationSettings.
	    	String config = PairListUtils.withEntry(oldConfig, String.valueOf( persistentIndex ), String.valueOf( selectedIndex ) );
	    	ApplicationSettings.instance.setSwitchingColumnConfig( config );
    	}
    }
    
    @Override
    public boolean equals(Object o) {
    	if( o == this ) {
    		return true;
    	}
    	
    	if( o instanceof TableColumn ) {
    		TableColumn other = (TableColumn)o;
    		// Only keys are compared, so two columns of different subclasses with the same key are
    		// equal, which matches hashCode.
    		return areEqual( columnKey, other.columnKey );
    	}
    	return false;
    }
    
    public void applyTo( TextView textView ) {
    	if( textView != null ) {
    		// The header is shown in upper case, converted with the default locale.
    		textView.setText( getLabelText().toUpperCase() );
    		textView.setGravity( getGravity() );
    	}
    }

	@Override
	public int hashCode() {
		int hashCode = 0;
		// A null or empty key hashes to 0.
		if( isNotEmpty( columnKey ) ) {
			hashCode += columnKey.hashCode();
		}
		return hashCode;
	}

    public boolean isEnabled() {
    	return true;
    }

    public int getMinWidth() {
        return 0;
    }

    public interface SortIndexProvider {
        int getSortIndex();
    }

    protected static TableColumn<? extends Row> withActionHandler( TableColumn<? extends Row> column, SortComparator widgetGroup ) {
        withTextDefaults( column );
        column.setActionHandler( widgetGroup );
        return column;
    }

    protected static TableColumn<? extends Row> withTextDefaults( TableColumn<? extends Row> column ) {
        column.setSortPriority( LayoutIds.partition_text_cell );
        column.setContentType( ViewIds.TEXT );
        return column;
    }

    /**
     * Same as withActionHandler, except that it also sets the header style to
     * partition_table_header_cell.
     */
    protected static TableColumn<? extends Row> withHeaderActionHandler( TableColumn<? extends Row> column, SortComparator widgetGroup ) {
        withHeaderDefaults( column );
        column.setActionHandler( widgetGroup );
        return column;
    }

    protected static TableColumn<? extends Row> withHeaderDefaults( TableColumn<? extends Row> column ) {
        column.setSortPriority( LayoutIds.partition_text_cell );
        column.setContentType( ViewIds.TEXT );
        column.setHeaderStyle( LayoutIds.partition_table_header_cell );
        return column;
    }
}
