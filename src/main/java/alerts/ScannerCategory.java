package alerts;

import java.util.List;

/**
 * A section whose key is its code and whose value is its name; filters are null until setFilters
 * is called.
 */
public class ScannerCategory extends FilterOption {

    private List<FilterOption> options;
    private List<ListFilterOption> listFilters;
    private List<DataTypeOption> dataFilters;

    public List<FilterOption> getOptions() { return options; }

    public List<ListFilterOption> getListFilters() { return listFilters; }

    public List<DataTypeOption> getDataFilters() { return dataFilters; }

    public String getCode() { return getKey(); }

    public String getName() { return getValue(); }

    /**
     * The instrument a new scanner of this section is made for (its profile's and the saved
     * records'): the section's own code.
     */
    public String getDefaultType() {
        return getKey();
    }

    public ScannerCategory(String value) {
        super(value);
    }

    /**
     * Plain type options, list options and data type options are kept in separate lists.
     */
    public void setFilters(List<FilterOption> options, List<ListFilterOption> listFilters, List<DataTypeOption> dataFilters) {
        this.options = options;
        this.listFilters = listFilters;
        this.dataFilters = dataFilters;
    }

}
