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
