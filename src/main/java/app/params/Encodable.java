/*
 * Objects that can render their state as one string, such as ParamMap's key=value form.
 */
package app.params;

public interface Encodable {
	String encode();
}
