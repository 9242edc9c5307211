/*
 * Selectable list row for one scanner result; its title is the symbol, set at construction, and
 * setName leaves the title unchanged.
 */
package alerts;

public class ScannerEntry extends TitledItem {

    public String getName() { return name; }

    public String getSymbol() { return symbol; }

    private String name;
    private String symbol;

    public void setName(String name) { this.name = name; }

    public ScannerEntry(String symbol, String name) {
        super(true);
        this.symbol = symbol;
        this.name = name;
        refreshTitle();
    }

    public void refreshTitle() {
        setTitle(symbol);
    }

}
