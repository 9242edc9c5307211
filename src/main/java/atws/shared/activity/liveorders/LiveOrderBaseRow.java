/*
 * Base table model that owns an orders logic object of type T, which subclasses set through
 * setModel. It ties that object's subscription to the table's lifecycle: attaching subscribes it,
 * and detaching unsubscribes it after the superclass detach. post2 runs tasks through the table
 * model's post.
 */
package atws.shared.activity.liveorders;

import app.orders2.AbstractOrdersLogic;
import app.orders2.UiHost;

import atws.shared.ui.table.BindableTableAdapter;
import atws.shared.ui.table.PausableTableModel;

public abstract class LiveOrderBaseRow<T extends AbstractOrdersLogic> extends PausableTableModel implements UiHost {

    private T m_model;

    public T getModel() {
        return m_model;
    }

    protected void setModel(T value) {
        m_model = value;
    }

    protected LiveOrderBaseRow() {
        // Starts without a UI adapter.
        this(null);
    }

    private LiveOrderBaseRow(BindableTableAdapter uiAdapter) {
        super(uiAdapter);
    }

    /**
     * Runs the task on the model's thread.
     */
    @Override
    public void post2(Runnable task) {
        post(task);
    }

    @Override
    public void onAttach() {
        // setModel must have been called before the table attaches, because m_model is
        // dereferenced here.
        m_model.subscribe();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_model.unsubscribe();
    }
}
