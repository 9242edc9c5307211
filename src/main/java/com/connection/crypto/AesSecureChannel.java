/*
 * Encrypts or decrypts text messages for one direction of a connection with AES-CBC and an
 * HMAC-SHA1 tag, using keys sliced from a finished handshake's key block. The constructor fixes
 * the direction and sets ready only when every setup step succeeds; otherwise both operations log
 * and return null. A message is base64 of the ciphertext followed by a 20-byte tag over the
 * current IV and the ciphertext. After each message the last ciphertext block becomes the next IV,
 * so both ends must process the same messages in the same order.
 */
package com.connection.crypto;

import com.connection.util.AppLog;
import com.connection.util.BaseUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AesSecureChannel implements SecureChannel {
	private final RsaHandshakeContext handshake;
	private boolean encryptor;
	private byte[] iv;
	private byte[] macKey;
	private byte[] key;
	private Cipher cipher;
	private boolean ready;

	@Override
	public boolean isReady() {
		return this.ready;
	}

	/**
	 * Each failure returns early and leaves ready false; context must be an RsaHandshakeContext or
	 * the cast throws.
	 */
	AesSecureChannel(CipherContext context, boolean isServer) {
		this.handshake = (RsaHandshakeContext) context;
		if (!handshake.isReady()) {
			AppLog.logWarning("Error: CipherContext is not inited");
			return;
		}
		encryptor = isServer;

		iv = new byte[16];
		macKey = new byte[20];
		key = new byte[16];
		String transformation = "AES/CBC/PKCS5Padding";
		try {
			cipher = Cipher.getInstance(transformation);
		} catch (Exception e) {
			AppLog.logWarning("Error: Cipher creating error");
			return;
		}

		// The 104-byte key block holds the encrypting side's key, IV and MAC key at offsets 0, 32
		// and 64, and the decrypting side's at 16, 48 and 84, so 84 + 20 ends exactly at 104.
		if (encryptor) {
			try {
				System.arraycopy(handshake.getKeyBlock(), 0, key, 0, 16);
				System.arraycopy(handshake.getKeyBlock(), 32, iv, 0, 16);
				System.arraycopy(handshake.getKeyBlock(), 64, macKey, 0, 20);
				initCipher(Cipher.ENCRYPT_MODE, key);
			} catch (Exception e) {
				AppLog.logWarning("Error: Cipher init error " + e.getMessage() + " : " + e.toString());
				return;
			}
		} else {
			try {
				System.arraycopy(handshake.getKeyBlock(), 16, key, 0, 16);
				System.arraycopy(handshake.getKeyBlock(), 48, iv, 0, 16);
				System.arraycopy(handshake.getKeyBlock(), 84, macKey, 0, 20);
				initCipher(Cipher.DECRYPT_MODE, key);
			} catch (Exception e) {
				AppLog.logWarning("Error: Cipher init error");
				return;
			}
		}
		if (cipher.getBlockSize() != 16) {
			return;
		}
		ready = true;
	}

	/**
	 * Rebuilds the cipher state from the current iv field, which restarts the CBC chain from
	 * there.
	 */
	private void initCipher(int opmode, byte[] key) throws InvalidAlgorithmParameterException, InvalidKeyException {
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		SecretKeySpec cryptoKey = new SecretKeySpec(key, "AES");
		cipher.init(opmode, cryptoKey, ivSpec);
	}

	@Override
	public byte[] decrypt2(String encoded) {
		if (encryptor || !ready || BaseUtils.isEmptySequence(encoded)) {
			AppLog.logWarning("You try to decrypt the message with encryptor;"
					+ " or decryptor is inValid;"
					+ " or message of zero length");
			return null;
		}
		int blockSize = cipher.getBlockSize();
		int hmacSize = 20;
		byte[] input = BaseUtils.base64Decode(encoded);
		byte[] outputBytes;
		int encryptedSize = input.length - hmacSize;
		// Needs one whole block plus the tag, with the ciphertext a multiple of 16: 52 bytes
		// leaves 32 and passes, 50 leaves 30 and fails.
		if (input.length < blockSize + hmacSize || encryptedSize % blockSize != 0) {
			AppLog.logWarning("CipherContext error: decrypt(): wrong msg length");
			return null;
		}
		// The tag is checked before any decryption, against the IV still in effect for this
		// message.
		if (!verifyHmac(macKey, iv, input)) {
			AppLog.logWarning("CipherContext error: decrypt(): MAC mismatch");
			return null;
		}
		byte[] output = new byte[encryptedSize];
		int processed = 0;
		try {
			byte[] outputBuffer;
			// Sizes the buffer to the input length rounded up to a block, e.g. 52 becomes 64.
			if (input.length % blockSize == 0) {
				outputBuffer = new byte[input.length];
			} else {
				int outputLength = (int) Math.ceil((float) input.length / blockSize) * blockSize;
				outputBuffer = new byte[outputLength];
			}
			int ostart = 0;
			while ((processed = cipher.update(input, 0, encryptedSize, outputBuffer)) != 0
					&& processed != encryptedSize) {
				System.arraycopy(	outputBuffer, 0, output,
							ostart, processed);
				ostart += processed;
			}
			// doFinal returns the remaining plaintext with its padding removed, and output is then
			// cut to the total written.
			outputBytes = cipher.doFinal();
			System.arraycopy(outputBytes, 0, output, ostart, outputBytes.length);
			output = Arrays.copyOf(output, ostart + outputBytes.length);
		} catch (Exception e) {
			AppLog.logWarning("CipherContext error: decrypt(): decryption error: " + e);
			return null;
		}

		// The block just before the tag becomes the IV for the next message, mirroring what
		// encrypt2 does.
		System.arraycopy(	input, input.length - hmacSize - blockSize,
					iv, 0, blockSize);
		try {
			initCipher(Cipher.DECRYPT_MODE, key);
		} catch (Exception e) {
			AppLog.logWarning("CipherContext.decrypt: cipher reinit failed");
		}

		return output;
	}

	@Override
	public String encrypt2(String plainText) {
		if (!encryptor || !ready || BaseUtils.isEmptySequence(plainText)) {
			AppLog.logWarning("You try to encrypt the message with decryptor;"
					+ " or encryptor is inValid;"
					+ " or message of zero length");
			return null;
		}
		byte[] plaintext = plainText.getBytes();
		int blockSize = cipher.getBlockSize();
		int hmacSize = 20;
		// Fill bytes equal the pad count, the layout PKCS5Padding strips on decryption: 5 bytes
		// get 11 pad bytes, 16 bytes get a whole extra block of 16.
		int padding = blockSize - plaintext.length % blockSize;
		byte[] padded = new byte[plaintext.length + padding];
		Arrays.fill(padded, (byte) padding);
		System.arraycopy(plaintext, 0, padded, 0, plaintext.length);
		byte[] dst = new byte[padded.length + hmacSize];
		int encrypted = 0;
		try {
			// Only update's output is kept; doFinal's extra padding block is dropped, and the call
			// just ends the operation.
			encrypted = cipher.update(padded, 0, padded.length, dst);
			cipher.doFinal();
		} catch (Exception e) {
			AppLog.logWarning("CipherContext error: encrypt(): encryption error");
			return null;
		}
		if (encrypted != dst.length - hmacSize ||
				encrypted < blockSize) {
			AppLog.logWarning("CipherContext error: encrypt(): wrong length");
			return null;
		}

		// Writes the tag into the last 20 bytes of dst, at offset encrypted.
		if (!computeHmac(macKey, iv, dst, encrypted)) {
			AppLog.logWarning("CipherContext error: encrypt(): MAC calc failed");
			return null;
		}

		System.arraycopy(dst, encrypted - blockSize, iv, 0, blockSize);
		try {
			initCipher(Cipher.ENCRYPT_MODE, key);
		} catch (Exception e) {
			AppLog.logWarning("CipherContext.encrypt: cipher reinit failed");
		}

		return BaseUtils.base64Encode(dst);
	}

	/**
	 * Tags iv followed by all of src except its last 20 bytes; with ofs null it compares against
	 * those 20 bytes, otherwise it writes the tag at ofs. Exceptions are logged and give false.
	 */
	private boolean computeHmac(byte[] macKey, byte[] iv, byte[] src, Integer ofs) {
		byte[] mac;
		SecretKeySpec macKeySpec = new SecretKeySpec(macKey, "SHA1");
		try {
			Mac hmc = Mac.getInstance("HmacSHA1");
			hmc.init(macKeySpec);
			hmc.update(iv);
			byte[] encrypted = new byte[src.length - 20];
			System.arraycopy(src, 0, encrypted, 0, src.length - 20);
			hmc.update(encrypted);
			mac = hmc.doFinal();
			if (ofs == null) {
				byte[] actualMac = new byte[20];
				System.arraycopy(src, src.length - 20, actualMac, 0, 20);
				return Arrays.equals(mac, actualMac);
			}
			System.arraycopy(mac, 0, src, ofs, 20);
			return true;
		} catch (Exception e) {
			AppLog.logWarning("Error during MAC generating/verification");
		}
		return false;
	}

	private boolean verifyHmac(byte[] macKey, byte[] iv, byte[] src) {
		return computeHmac(macKey, iv, src, null);
	}
}
