/*
 * Single method comparing two arbitrary objects and returning an int.
 */
package app.core;

public interface ObjectComparator {
    public int compare(Object first, Object second);
}
