/*
 * Creates the handshake context for a connection and, from a finished one, an AES channel for one
 * direction.
 */
package com.connection.crypto;

import com.connection.connect.ConnectionParams;

public class CipherFactory {

	public static CipherContext createHandshakeContext(ConnectionParams connection) {
		return new RsaHandshakeContext(connection);
	}

	public static SecureChannel createChannel(CipherContext context, boolean encryptor) {
		return new AesSecureChannel(context, encryptor);
	}
}
