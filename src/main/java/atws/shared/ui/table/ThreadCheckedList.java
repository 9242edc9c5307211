/*
 * A RowList whose changing methods check that they run on the UI thread before handing the call to
 * RowList. The check covers setComparator and each add, remove, set, clear, retain and resize
 * method overridden here; reading methods are not overridden and run unchecked. Overrides declared
 * synchronized keep that modifier, so both the lock and the thread check apply to them.
 * createFactory lets a PooledRowProvider build these lists in place of plain RowLists.
 */
package atws.shared.ui.table;

import app.table.PooledRowProvider;
import app.table.RowList;
import atws.shared.util.UiUtils;
import java.util.Comparator;

import java.util.Collection;

@SuppressWarnings("rawtypes")
public class ThreadCheckedList extends RowList {


    @Override
    public void setComparator(Comparator comparator) {
        // Changing the comparator can reorder the rows, so it follows the same thread rule as the
        // mutators.
        UiUtils.checkUiThread();
        super.setComparator(comparator);
    }

    @Override
    public boolean add(Object object) {
        UiUtils.checkUiThread();
        return super.add(object);
    }

    @Override
    public boolean remove(Object object) {
        UiUtils.checkUiThread();
        return super.remove(object);
    }

    @Override
    public void add(int location, Object object) {
        UiUtils.checkUiThread();
        super.add(location, object);
    }

    @Override
    public synchronized boolean addAll(Collection collection) {
        UiUtils.checkUiThread();
        return super.addAll(collection);
    }

    @Override
    public synchronized boolean addAll(int location, Collection collection) {
        UiUtils.checkUiThread();
        return super.addAll(location, collection);
    }

    @Override
    public synchronized void addElement(Object object) {
        UiUtils.checkUiThread();
        super.addElement(object);
    }

    @Override
    public void clear() {
        UiUtils.checkUiThread();
        super.clear();
    }

    @Override
    public synchronized void insertElementAt(Object object, int index) {
        UiUtils.checkUiThread();
        super.insertElementAt(object, index);
    }
    @Override
    public synchronized Object remove(int location) {
        UiUtils.checkUiThread();
        return super.remove(location);
    }

    @Override
    public synchronized boolean removeAll(Collection collection) {
        UiUtils.checkUiThread();
        return super.removeAll(collection);
    }

    @Override
    public synchronized void removeAllElements() {
        UiUtils.checkUiThread();
        super.removeAllElements();
    }

    @Override
    public synchronized boolean removeElement(Object object) {
        UiUtils.checkUiThread();
        return super.removeElement(object);
    }

    @Override
    public synchronized void removeElementAt(int index) {
        UiUtils.checkUiThread();
        super.removeElementAt(index);
    }

    @Override
    protected void removeRange(int fromIndex, int toIndex) {
        // Protected, so only subclasses and the list's own code call it, and the check applies to
        // those callers as well.
        UiUtils.checkUiThread();
        super.removeRange(fromIndex, toIndex);
    }

    @Override
    public synchronized boolean retainAll(Collection collection) {
        UiUtils.checkUiThread();
        return super.retainAll(collection);
    }

    @Override
    public synchronized Object set(int location, Object object) {
        UiUtils.checkUiThread();
        return super.set(location, object);
    }

    @Override
    public synchronized void setElementAt(Object object, int index) {
        UiUtils.checkUiThread();
        super.setElementAt(object, index);
    }

    @Override
    public synchronized void setSize(int newSize) {
        // setSize can grow or shrink the list, so it is checked like any other change.
        UiUtils.checkUiThread();
        super.setSize(newSize);
    }

   
    public static PooledRowProvider.RowFactory createFactory() {
        // Each create call returns a new, empty list, so the provider never shares one list
        // between two uses.
        return new PooledRowProvider.RowFactory() {
            @Override
            public RowList create() {
                return new ThreadCheckedList();
            }
        };
    }
}
