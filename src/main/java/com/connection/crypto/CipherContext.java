/*
 * Handshake contract: local random and public value out, server reply in.
 */
package com.connection.crypto;

import java.math.BigInteger;

public interface CipherContext {

	CipherResult initialize(String serverMessage);

	BigInteger getRandom();

	BigInteger getPublicValue();

}
