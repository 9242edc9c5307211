/*
 * Presents another wheel adapter as a circular list. Positions are shifted by a fixed offset and
 * read relative to the inner adapter's current item, wrapping past either end.
 */
package atws.shared.ui.component;

public class CircularWheelAdapter extends WheelAdapter {
	private WheelDataAdapter adapter;
	private int count, offset;

	public CircularWheelAdapter(WheelDataAdapter adapter, int count, int offset) {
		this.adapter = adapter;
		this.count = count;
		this.offset = offset;
	}

	public WheelDataAdapter getAdapter() {
		return adapter;
	}

	@Override
	public String getItem(int i) {
		return adapter.getItem(wrapIndex(i - offset));
	}

	/**
	 * Wraps by one item count only, so the sum must stay within one count of the range. With 10
	 * items, current 8 and i 3 give 11, which wraps to 1.
	 */
	private int wrapIndex(int i) {
		int current = adapter.getCurrent() + i;
		if (current >= adapter.getItemCount()) {
			current -= adapter.getItemCount();
		} else if (current < 0) {
			current += adapter.getItemCount();
		}
		return current;
	}

	@Override
	public int getItemCount() {
		return count;
	}

	@Override
	public int getVisibleItems() {
		return adapter.getVisibleItems();
	}

	@Override
	public void setCurrent(int current) {
		adapter.setCurrent(wrapIndex(current - offset));
	}

	@Override
	public int getOffset() {
		return offset;
	}
}
