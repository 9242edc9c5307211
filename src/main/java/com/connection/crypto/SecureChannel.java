/*
 * One-direction message channel; encrypt2 and decrypt2 work only when ready.
 */
package com.connection.crypto;

public interface SecureChannel {
	boolean isReady();
	byte[] decrypt2(String cipherText);
	String encrypt2(String data);
}
