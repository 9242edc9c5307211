/*
 * Table model for a live orders list built around a PositionOrder logic. The constructor passes
 * this model as the first two arguments, followed by the contract, result fields, mode and several
 * values from overridable getters. The model also holds header/footer visibility switches and a
 * list of change listeners. Each row or index notification, and each fired index or range event,
 * runs all listeners after the superclass handling.
 */
package atws.shared.activity.liveorders;

import java.util.ArrayList;
import java.util.List;

import app.orders2.BaseOrdersLogic;
import app.orders2.PositionOrder;
import app.prompt.ContractSpec;

/**
 * Model for Live Orders screen.
 */
public class LiveOrdersModel extends LiveOrdersTab<PositionOrder> {

    public ContractSpec getDataModel() {
        // Reads and writes the position held by the PositionOrder rather than a field of this
        // model.
        return getModel().getPosition();
    }

    public void setDataModel(ContractSpec position) {
        getModel().setPosition(position);
    }

    private boolean showHeader = true;
    private boolean showFooter = true;

    /**
     * The model holds its own table settings: whether the table shows its header and footer texts.
     */
    public LiveOrdersModel getConfig() {
        return this;
    }

    public void setShowHeader(boolean show) {
        showHeader = show;
    }

    public void setShowFooter(boolean show) {
        showFooter = show;
    }

    /**
     * The text shown when there are no orders.
     */
    public String getEmptyText() {
        // The superclass header is reused as the empty-list text, so it stays available even when
        // getHeader returns null.
        return super.getHeader();
    }

    @Override
    public String getHeader() {
        return showHeader ? getEmptyText() : null;
    }

    @Override
    public String getFooter() {
        return showFooter ? super.getFooter() : null;
    }

    public LiveOrdersModel(ContractSpec contractSpec, List<Integer> resultFields) {
        // Uses the default mode of BaseOrdersLogic.
        this(contractSpec, resultFields, BaseOrdersLogic.MODE_DEFAULT);
    }

    public LiveOrdersModel(ContractSpec contractSpec, List<Integer> resultFields, int orderType) {
        // getCapabilities, getSource and getSubtitle2 are called during construction, before
        // setModel has stored the logic.
        setModel(new PositionOrder(this, this, contractSpec, getCapabilities(), resultFields, orderType, getSource(), getSubtitle2()));
    }

    protected String getSource() {
        return "c\u001eo";
    }


    @Override
    public void notifyRowsChanged() {
        super.notifyRowsChanged();
        notifyListeners();
    }

    @Override
    public void notifyIndexes(int[] idx) {
        super.notifyIndexes(idx);
        notifyListeners();
    }

    @Override
    public void notifyRowChanged(int rowIndex) {
        super.notifyRowChanged(rowIndex);
        notifyListeners();
    }

    @Override
    protected void fireIndexEvent(int[] idx) {
        super.fireIndexEvent(idx);
        notifyListeners();
    }

    @Override
    protected void fireRangeEvent(int from, int last) {
        super.fireRangeEvent(from, last);
        notifyListeners();
    }

    private List<Runnable> pendingRunnables;

    /**
     * Registers the listener and also posts one run of it through post2, so it fires once soon
     * after registration even without a change. Adding the same listener twice makes it run twice
     * per notification.
     */
    public void addChangeListener(final Runnable runnable) {
        if (pendingRunnables == null) {
            pendingRunnables = new ArrayList<>();
        }
        pendingRunnables.add(runnable);

        post2(new Runnable() {
            @Override
            public void run() {
                runnable.run();
            }
        });
    }

    public void removeChangeListener(Runnable runnable) {
        if (pendingRunnables != null) {
            // Removes only the first matching entry; this does nothing if the listener is absent
            // or none was ever added.
            pendingRunnables.remove(runnable);
        }
    }

    private void notifyListeners() {
        if (pendingRunnables != null) {
            // Listeners run on the calling thread over a copy of the list, so a listener may add or
            // remove listeners during this loop.
            for (Runnable r : new ArrayList<>(pendingRunnables)) {
                r.run();
            }
        }
    }
}
