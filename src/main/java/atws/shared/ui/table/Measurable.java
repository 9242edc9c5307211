package atws.shared.ui.table;

/**
 * A row layout that keeps the width measure spec of its last measure, from which its cells size themselves.
 */
public interface Measurable {
    /** The width spec of the last measure; Integer.MAX_VALUE before the first. */
    int getWidthMeasureSpec();
}
