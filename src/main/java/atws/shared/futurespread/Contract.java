/*
 * Holds one contract row (type 2) of a futures spread. It keeps start and end dates and a selected
 * flag, and reads its symbol, descriptions and trading class from its ContractInfo.
 */
package atws.shared.futurespread;

import app.strategy.model.ContractInfo;

import java.util.Date;

public class Contract extends FutureSpread {
    
    private Date startDate;
    private Date endDate;
    private ContractInfo data;
    
    private boolean selected;
    
    /**
     * Each text getter reads ContractInfo on every call; nothing is cached here.
     */
    public String getSymbol() {
        return data.getSymbol();
    }
    
    public String getRightDescription() {
        return data.getRightDescription();
    }
    
    public String getLeftDescription() {
        return data.getLeftDescription();
    }
    
    public String getTradingClass() {
        return data.getTradingClass();
    }
    
    public Date getStartDate() {
        return startDate;
    }
    
    public Date getEndDate() {
        return endDate;
    }
    
    public boolean isSelected() {
        return selected;
    }
    
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    
    /**
     * Both longs are turned into Dates through Date(long), so they are epoch milliseconds.
     */
    public Contract(ContractInfo data, long startDate, long endDate) {
        // row type: contract
        super(2);
        this.data = data;
        this.startDate = new Date(startDate);
        this.endDate = new Date(endDate);
        // Starts unselected; FuturesSpreadAdapter sets the flag when the row is tapped and clears
        // it when another contract is chosen.
        this.selected = false;
    }
    
}
