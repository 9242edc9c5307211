package atws.shared.ui.component;

/**
 * Base of the wheel adapters: keeps the current index; the subclasses give the items, by getItem or getLabel.
 */
public abstract class WheelAdapter implements WheelDataAdapter {
    private static final int DEFAULT_VISIBLE_ITEMS = 5;

    private int m_current;

    @Override
    public abstract int getItemCount();

    @Override
    public String getItem(int index) {
        return getLabel(index);
    }

    /** The text of the item; the adapters that don't give getItem give this. */
    public String getLabel(int index) {
        return null;
    }

    @Override
    public int getVisibleItems() {
        return DEFAULT_VISIBLE_ITEMS;
    }

    @Override
    public int getCurrent() {
        return m_current;
    }

    @Override
    public void setCurrent(int current) {
        m_current = current;
    }

    public int getCurrentIndex() {
        return getCurrent();
    }

    public void setCurrentIndex(int index) {
        setCurrent(index);
    }

    @Override
    public int getOffset() {
        return 0;
    }

    @Override
    public int getMaxIndex() {
        int maxIndex = 0;
        int maxLength = -1;
        for (int i = 0; i < getItemCount(); i++) {
            String item = getItem(i);
            int length = item != null ? item.length() : 0;
            if (length > maxLength) {
                maxLength = length;
                maxIndex = i;
            }
        }
        return maxIndex;
    }

    /** The index of the item showing the value, -1 if none does. */
    protected int indexOf(double value) {
        for (int i = 0; i < getItemCount(); i++) {
            String item = getItem(i);
            try {
                if (item != null && Double.parseDouble(item.replace(",", "")) == value) {
                    return i;
                }
            } catch (NumberFormatException e) {
                // not a number: not the value
            }
        }
        return -1;
    }
}
