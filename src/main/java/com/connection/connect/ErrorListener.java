/*
 * Receives an error text through its single method, onError.
 */
package com.connection.connect;

public interface ErrorListener {
	void onError(String errMsg);
}
