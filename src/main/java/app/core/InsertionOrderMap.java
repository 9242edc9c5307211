/*
 * A Hashtable paired with a Vector of keys, so keys() enumerates keys in first-insertion order.
 * Putting an existing key again replaces its value without moving the key.
 */
package app.core;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

@SuppressWarnings("Duplicates")
public class InsertionOrderMap {
	private final Vector keys = new Vector();
	private final Hashtable map = new Hashtable();

	public synchronized Object put(Object key, Object value) {
		int i = keys.indexOf(key);
		if (i == -1) {
			keys.addElement(key);
		}
		return map.put(key, value);
	}

	public synchronized Enumeration keys() {
		return keys.elements();
	}

	public Object get(Object key) {
		return map.get(key);
	}
}
