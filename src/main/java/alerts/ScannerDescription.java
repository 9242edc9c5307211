/*
 * Holds a scanner's code, label, enabled flag and the contract specs it covers, all fixed at
 * construction; the items list is kept as passed in.
 */
package alerts;

import app.prompt.ContractSpec;

import java.util.List;

public class ScannerDescription {

    private final String code;
    private final String label;
    private final boolean enabled;
    private final List<ContractSpec> items;

    public String getCode() { return code; }

    public String getLabel() { return label; }

    public boolean isEnabled() { return enabled; }

    public List<ContractSpec> getItems() { return items; }

    public ScannerDescription(String code, String label, boolean enabled, List<ContractSpec> items) {
        this.code = code;
        this.label = label;
        this.enabled = enabled;
        this.items = items;
    }

}
