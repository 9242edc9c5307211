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
     * The scanner type a new scanner of this section starts with: the first type option, else the
     * section's own code.
     */
    public String getDefaultType() {
        return options != null && !options.isEmpty() ? options.get(0).getKey() : getKey();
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
