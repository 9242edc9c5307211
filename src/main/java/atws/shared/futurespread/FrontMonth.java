/*
 * Holds one front-month row (type 0). It keeps the expiry date, the back months shown in its
 * horizontal column, and the last saved scroll state of that column.
 */
package atws.shared.futurespread;

import android.os.Parcelable;

import app.strategy.model.ExpiryGroup;

import java.util.ArrayList;
import java.util.Date;

public class FrontMonth extends FutureSpread {
    
    private Date expiry;
    /**
     * The state comes from the column's LinearLayoutManager. FuturesSpreadAdapter restores it on
     * every bind, so a recycled row scrolls back to this front month's own offset.
     */
    private Parcelable savedState;
    private ArrayList<BackMonth> backMonths;
    
    private boolean loaded;
    
    public Date getExpiry() {
        return expiry;
    }
    
    public ArrayList<BackMonth> getBackMonths() {
        return backMonths;
    }
    
    public Parcelable getSavedState() {
        return savedState;
    }
    
    public void setSavedState(Parcelable savedState) {
        this.savedState = savedState;
    }

    public FrontMonth(ExpiryGroup expiryGroup, ArrayList<BackMonth> backMonths) {
        // row type: front month
        super(0);
        // The group's expiry goes through Date(long), so it is read as epoch milliseconds.
        this.expiry = new Date(expiryGroup.getExpiry());
        this.backMonths = backMonths;
        loaded = false;
    }
}
