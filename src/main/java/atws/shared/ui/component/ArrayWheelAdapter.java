/*
 * Wheel adapter over a fixed array that shows each item's toString and reports a configurable
 * number of visible rows. When built as sorted, it can locate a numeric value among price items by
 * binary search.
 */
package atws.shared.ui.component;

import app.control.FormattedPrice;

import java.util.Arrays;
import java.util.Comparator;

public class ArrayWheelAdapter<T> extends WheelAdapter {
	// items
	private T[] items;
	private int visibleCount;
    private boolean sorted;

    public ArrayWheelAdapter(T[] items, int visibleCount, boolean sorted) {
        this.items = items;
        this.visibleCount = visibleCount;
        this.sorted = sorted;
    }

    // Contracts

	@Override
	public String getItem(int index) {
        // Out-of-range indexes give null instead of throwing.
        if (index >= 0 && index < items.length) {
            return items[index].toString();
        }
        return null;
	}

	@Override
	public int getItemCount() {
		return items.length;
	}

    @Override
    public int getVisibleItems() {
        return visibleCount;
    }

    /**
     * Items must be FormattedPrice values sorted ascending, and the comparator accepts the Double
     * key on either side. A miss returns the negative insertion point as Arrays.binarySearch
     * defines it.
     */
    public int findIndex(final Double value) {
        if  (!sorted) {
            throw new IllegalStateException("Search on non-sorted ArrayWheelAdapter is not implemented");
        }
        return Arrays.binarySearch(items, value, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                if (o1 instanceof Double) {
                    return Double.compare((Double) o1, ((FormattedPrice) o2).getValue());
                }
                return Double.compare(((FormattedPrice) o1).getValue(), (Double) o2);
            }
        });
    }
}
