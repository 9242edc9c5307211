/*
 * Static search and copy helpers for arrays and lists. Each one accepts a null array or list
 * argument without failing.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

public class IntListUtils {

    /**
     * Compares with AppLog.isEqual; a null array or no match gives -1.
     */
    public static <T> int indexOf(T[] array, T value) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (AppLog.isEqual(array[i], value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The predicate is called only when the list is non-null, so it must be non-null in that case.
     */
    public static <T> int indexOf(List<T> list, Predicate<? super T> predicate) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (predicate.test(list.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static <T> List<T> copyList(List<T> list) {
        // Makes a shallow copy; a null list gives null, not an empty list.
        return list != null ? new ArrayList<T>(list) : null;
    }

    /**
     * Boxes the values in order; a null array gives an empty list, unlike copyList.
     */
    public static List<Integer> toList(int[] values) {
        List<Integer> list = new ArrayList<Integer>();
        if (values != null) {
            for (int v : values) {
                list.add(Integer.valueOf(v));
            }
        }
        return list;
    }
}
