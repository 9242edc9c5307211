/*
 * Target for warning and error text, with a boolean isRooted query.
 */
package com.ib.util;

public interface LogSink {
	void logWarning(String message);

	void error(String message);

	boolean isRooted();
}
