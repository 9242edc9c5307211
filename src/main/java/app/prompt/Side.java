/*
 * Two constants for option rights, CALL and PUT, each with an internal name used in string checks
 * and a localized display name. isCall matches only the exact name "CALL", and of maps a boolean
 * to the matching constant.
 */
package app.prompt;

import text.TextTemplates;

public class Side {
	
	public static final Side CALL = new Side("CALL",  TextTemplates.getText(TextTemplates.CALL));
	public static final Side PUT  = new Side("PUT",  TextTemplates.getText(TextTemplates.PUT));
	
	private String name;
	private String displayName;

	private static final Side values[] = {CALL, PUT};
	
	public String getName() {
		return name;
	}	
	
	public String getDisplayName() {
		return displayName;
	}
	
	private Side(String name, String displayName) {
		this.name = name;
		this.displayName = displayName;
	}

	public static boolean isCall(String type) {
		return CALL.getName().equals(type);
	}

	/**
	 * Returns CALL for true, PUT otherwise.
	 */
	public static Side of(boolean call) {
		return call ? CALL : PUT;
	}

	@Override
	public String toString() {
		return "Right[" + name + "]";
	}
}
