/*
 * Objects that reset their state from an encoded string, as ParamMap.load does.
 */
package app.params;

public interface Loadable {
	void load(String code);
}
