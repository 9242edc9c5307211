/*
 * Read-only view of a symbol: its name, contract type, position node, active state, partition and
 * group id.
 */
package app.fix;

import app.prompt.SecType;

public interface SymbolInfo {
	public String getDisplayName();

	SecType getContract();

	OrderNode getPosition();

	boolean isActive();

	String getPartition();

	String getGroupId();
}
