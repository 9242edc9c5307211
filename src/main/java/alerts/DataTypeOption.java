/*
 * A filter option that also carries a data type, MIXED until set, and exposes its key as the
 * exchange code.
 */
package alerts;

public class DataTypeOption extends FilterOption {

    private DataType dataType = DataType.MIXED;

    public DataType getDataType() { return dataType; }

    public void setDataType(DataType dataType) { this.dataType = dataType; }

    public DataTypeOption(String key) { super(key); }

    public String getExchangeCode() { return getKey(); }
}
