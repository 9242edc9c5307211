/*
 * Holds one back month of a futures spread (row type 1). It keeps the expiry date taken from its
 * ContractGroup and two contract lists. FuturesSpreadAdapter shows the first list as rows below
 * the front month and the second list only once the expander is opened. The selected flag drives
 * the down-line marker in its column, and the contractSelected flag marks the back month that owns
 * the chosen contract.
 */
package atws.shared.futurespread;

import app.strategy.model.ContractGroup;

import java.util.ArrayList;
import java.util.Date;

public class BackMonth extends FutureSpread {
    
    private Date expiry;
    private ArrayList<Contract> contracts;
    private ArrayList<Contract> moreContracts;
    /**
     * Source of the label and the expiry; it is read in the constructor, so a null group fails
     * there.
     */
    ContractGroup data;
    
    private boolean selected;
    private boolean contractSelected;
    
    public Date getExpiry() {
        return expiry;
    }
    
    public ArrayList<Contract> getContracts() {
        return contracts;
    }
    
    public ArrayList<Contract> getMoreContracts() {
        return moreContracts;
    }
    
    public String getLabel() {
        return data.getDescription();
    }
    
    public boolean isSelected() {
        return selected;
    }
    
    public boolean isContractSelected() {
        return contractSelected;
    }
    
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    
    public void setContractSelected(boolean contractSelected) {
        this.contractSelected = contractSelected;
    }

    public BackMonth(ContractGroup data, ArrayList<Contract> contracts, ArrayList<Contract> moreContracts) {
        // row type: back month
        super(1);
        this.data = data;
        // Date(long) reads the group's expiry as epoch milliseconds.
        this.expiry = new Date(data.getExpiry());
        this.contracts = contracts;
        this.moreContracts = moreContracts;
        selected = false;
        contractSelected = false;
    }
}
