package app.core;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChangeTrackingList<T> extends CopyOnWriteArrayList<T> {
    private final AtomicBoolean m_dirty = new AtomicBoolean();

    public ChangeTrackingList () {
    }

    public ChangeTrackingList(ChangeTrackingList<T> c) {
        super(c);
        m_dirty.set(c.m_dirty.get());
    }
    
    public ChangeTrackingList(Collection<T> col) {
        super(col);
    }
    
    public ChangeTrackingList(boolean dirty) {
        m_dirty.set(dirty);
    }

    public boolean  isDirty() {
        return m_dirty.get();
    }

    public void clearDirty() {
        m_dirty.set(false);
    }

    public void setDirty(boolean state) {
        m_dirty.set(state);
    }

    private void markDirty() {
    	m_dirty.set(true);
    }

    /**
     * Appends the specified element to the end of this list.
     * @return true if this collection changed as a result of the call
     */
    @Override
    public boolean add(T e) {
        boolean result = super.add(e);
        markDirty();
        return result;
    }

    /**
     * Inserts the specified element at the specified position in this list.
     * Shifts the element currently at that position (if any) and any
     * subsequent elements to the right (adds one to their indices).
     */
    @Override
    public void add(int index, T element) {
        super.add(index, element);
        markDirty();
    }

    /**
     * Appends all of the elements in the specified collection to this
     * @return <tt>true</tt> if this collection changed as a result of the call
     */
    @Override
    public boolean addAll(Collection<? extends T> c) {
        boolean result = super.addAll(c);
        if (result) {
            markDirty();
        }
        return result;
    }

    /**
     * Inserts all of the elements in the specified collection into this
     * list, starting at the specified position.  Shifts the element
     * currently at that position (if any) and any subsequent elements to
     * the right (increases their indices).  The new elements will appear
     * list in the order that they are returned by the
     * specified collection's iterator.
     * 
     * @param index index at which to insert the first element
     *        from the specified collection
     * @param c collection containing elements to be added to this list
     * @return <tt>true</tt> if this collection changed as a result of the call
     */
    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        boolean result = super.addAll(index, c);
        if (result) {
            markDirty();
        }
        return result;
    }

    /**
     * Appends the element, if not present.
     *  
     * @param e element to be added to this list, if absent
     * @return <tt>true</tt> if the element was added
     */
    @Override
    public boolean addIfAbsent(T e) {
        boolean result = super.addIfAbsent(e);
        if (result) {
            markDirty();
        }
        return result;
    }

    /**
     * Appends all of the elements in the specified collection that
     * are not already contained in this list, to the end of
     * this list, in the order that they are returned by the
     * specified collection's iterator.
     * 
     * @param c collection containing elements to be added to this list
     * @return the number of elements added
     */
    @Override
    public int addAllAbsent(Collection<? extends T> c) {
        int result = super.addAllAbsent(c);
        if (result > 0) {
            markDirty();
        }
        return result;
    }

    /**
     * Removes the element at the specified position in this list.
     * Shifts any subsequent elements to the left (subtracts one from their
     * indices).  Returns the element that was removed from the list.
     */
    @Override
    public T remove(int index) {
        T result = super.remove(index);
        markDirty();
        return result;
    }

    /**
     * Removes the first occurrence of the specified element from this list,
     * if it is present.  If this list does not contain the element, it is
     * unchanged.  More formally, removes the element with the lowest index
     * <tt>i</tt> such that
     * <tt>(o==null&nbsp;?&nbsp;get(i)==null&nbsp;:&nbsp;o.equals(get(i)))</tt>
     * (if such an element exists).  Returns <tt>true</tt> if this list
     * contained the specified element (or equivalently, if this list
     * changed as a result of the call).
     * 
     * @param o element to be removed from this list, if present
     * @return <tt>true</tt> if this list contained the specified element
     */
    @Override
    public boolean remove(Object o) {
        boolean result = super.remove(o);
        if (result) {
            markDirty();
        }
        return result;
    }

    /**
     * Removes from this collection all of its elements that are contained in
     * the specified collection.
     * 
     * @param c collection containing elements to be removed from this list
     * @return <tt>true</tt> if this collection changed as a result of the
     *         call
     */
    @Override
    public boolean removeAll(Collection<?> c) {
        boolean result = super.removeAll(c);
        if (result) {
            markDirty();
        }
        return result;
    }

    /**
     * Replaces the element at the specified position in this list with the
     * specified element.
     */
    @Override
    public T set(int index, T element) {
        T result = super.set(index, element);
        markDirty();
        return result;
    }

    /**
     * Retains only the elements in this list that are contained in the
     * specified collection.
     * 
     * @param c collection containing elements to be retained in this list
     * @return <tt>true</tt> if this list changed as a result of the call
     */
    @Override
    public boolean retainAll(Collection<?> c) {
        boolean result = super.retainAll(c);
        if (result) {
            markDirty();
        }
        return result;
    }

    /**
     * Removes all of the elements from this collection. The list
     * will be empty after this call returns.
     */
    @Override
    public void clear() {
        boolean isEmpty = isEmpty();
        super.clear();
        if (isEmpty != isEmpty()) {
            markDirty();
        }
    }
}
