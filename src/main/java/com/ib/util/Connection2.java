/*
 * Abstract connection opened through static helpers that forward to one installed
 * ConnectionFactory, such as the one HttpConnection.install sets. The helpers only fix the
 * direction flags and the timeout: reading sets doInput, writing sets doOutput, and 0 is passed
 * unless a timeout is given. factory starts null, so setFactory must run before any open call.
 */
package com.ib.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

abstract public class Connection2 {
	private static ConnectionFactory factory;

	protected static void setFactory(ConnectionFactory factory) {
		Connection2.factory = factory;
	}

	public static Connection2 openForReading(String url, String method, Hashtable<String, String> headers) {
		return factory.create(url, method, headers, false, true, 0);
	}

	public static Connection2 openForReading(String url, String method, Hashtable<String, String> headers, int timeoutMillis) {
		return factory.create(url, method, headers, false, true, timeoutMillis);
	}

	public static Connection2 openForWriting(String url, String method, Hashtable<String, String> headers) {
		return factory.create(url, method, headers, true, false, 0);
	}

	abstract public void disconnect() throws java.io.IOException;

	abstract public InputStream openInputStream();

	abstract public OutputStream openOutputStream();

	abstract public int getResponseCode2();

	abstract public long getLastModified2();

	abstract public String getResponseMessage2();

	abstract public int getContentLength2();
	
	abstract public boolean isFirstCall();

	/**
	 * Builds the concrete connection; timeoutMillis is passed through unchanged.
	 */
	public interface ConnectionFactory {
		Connection2 create(String url, String method, Hashtable<String, String> headers, boolean doOutput, boolean doInput, int timeoutMillis);
	}

}
