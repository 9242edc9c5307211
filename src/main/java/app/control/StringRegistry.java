/*
 * Keeps a process-wide set of names backed by a ConcurrentHashMap, so adds and lookups can run
 * from several threads at once. Empty names are never stored, and each distinct name is stored
 * once.
 */
package app.control;

import app.core.AppLog;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StringRegistry {
    private static final Set<String> names = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public static boolean addName(String name) {
        // Returns false both for an empty name and for a name already present.
        return AppLog.isNotEmpty(name) ? names.add(name) : false;
    }

    public static boolean containsName(String name) {
        return names.contains(name);
    }

    public static void addNames(List<String> newNames) {
        // A list that AppLog.isEmpty treats as empty is skipped; individual empty entries are
        // filtered by addName.
        if (!AppLog.isEmpty(newNames)) {
            Iterator<String> iterator = newNames.iterator();

            while(iterator.hasNext()) {
                String name = iterator.next();
                addName(name);
            }
        }

    }
}
