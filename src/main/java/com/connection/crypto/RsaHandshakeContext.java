/*
 * Runs the client side of a Diffie-Hellman style exchange and derives the key block that
 * AesSecureChannel slices into keys. Construction fixes a 32-byte random and a public value G^x
 * mod P from a 256-bit private exponent x. initialize parses the server reply, validates its
 * certificate chain, raises the server's value to x modulo P for the pre-master secret, and
 * expands it with a TLS-style PRF into a 48-byte master secret and a 104-byte key block. isReady
 * turns true only after initialize returns SUCCESS.
 */
package com.connection.crypto;

import com.connection.auth2.BigIntegers;
import com.connection.certificate.CertificateStatus;
import com.connection.connect.ConnectionParams;
import com.connection.message.Message2;
import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import com.connection.util.XorCodec;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class RsaHandshakeContext implements CipherContext {
	private static final BigInteger P, G;

	/**
	 * Expected distinguished-name prefixes of the first two certificates per server environment,
	 * compared with startsWith in checkCertRole.
	 */
	private enum CertEnvironment {
		PROD {
			@Override
			public String getLabel() { return "PROD"; }

			@Override
			public String getIssuerPrefix() { return "CN=live-ca.example,"; }

			@Override
			public String getSubjectPrefix() { return "CN=terminal.example,"; }
		},
		TEST {
			@Override
			public String getLabel() { return "TEST"; }

			@Override
			public String getIssuerPrefix() { return "CN=staging-ca.example,"; }

			@Override
			public String getSubjectPrefix() { return "CN=terminal.example,"; }
		};

		public abstract String getLabel();

		public abstract String getIssuerPrefix();

		public abstract String getSubjectPrefix();
	}

	static {
		// prime number for DH handshake
		P = new BigInteger("167609434410335061345139523764350090260135525329813904557420930309800865859473551531551523800013916573891864789934747039010546328480848979516637673776605610374669426214776197828492691384519453218253702788022233205683635831626913357154941914129985489522629902540768368409482248290641036967659389658897350067939");
		G = new BigInteger("2");
	}

	private final ConnectionParams connection;

	/**
	 * Filled by parseHandshake from the server reply, in token order.
	 */
	private byte[] serverNonce;
	private byte[] encryptedPreMaster;
	private byte[] signature;

	private CipherResult state;
	private byte[] preMasterSecret;
	private byte[] masterSecret;

	private byte[] keyBlock;
	private final BigInteger localRandom;
	private final BigInteger privateExponent;
	private final BigInteger publicValue;

	/**
	 * keyBlock is tested first, so before initialize, while state is still null, this returns
	 * false instead of throwing.
	 */
	public boolean isReady() {
		return null != keyBlock && this.state.isSuccess();
	}

	@Override
	public BigInteger getRandom() {
		return localRandom;
	}

	@Override
	public BigInteger getPublicValue() {
		return publicValue;
	}

	byte[] getKeyBlock() {
		return keyBlock;
	}

	/**
	 * publicValue = G^x mod P with x of 256 random bits; all three values are final for the life
	 * of this context.
	 */
	public RsaHandshakeContext(ConnectionParams connection) {
		this.connection = connection;
		this.localRandom = generateRandom();
		this.privateExponent = new BigInteger(256, BigIntegers.RND);
		this.publicValue = G.modPow(privateExponent, P);
	}

	/**
	 * Builds 32 bytes: seconds since the epoch as a big-endian int, then 28 random bytes. byteNum
	 * steps 24, 16, 8, 0, so a time of 0x01020304 fills bytes 0 to 3 with 01 02 03 04. A possible
	 * sign byte from toByteArray is stripped before fitBytes sizes the random part to 28.
	 */
	private static BigInteger generateRandom() {
		byte[] nonce = new byte[32];
		int clientTime = (int) (System.currentTimeMillis() / 1000);
		int byteNum = 24;
		for (int index = 0; index < 4; ++index, byteNum -= 8) {
			nonce[index] = (byte) ((clientTime >> byteNum) & 0xff);
		}
		byte[] rand = new BigInteger(224, BigIntegers.RND).toByteArray();
		rand = BigIntegers.stripLeadingZeros(rand);
		rand = BaseUtils.fitBytes(rand, 28);
		System.arraycopy(rand, 0, nonce, 4, 28);

		return new BigInteger(nonce);
	}

	@Override
	public CipherResult initialize(String serverMessage) {
		// PENDING is set first so the finally block has a state to test if parseHandshake throws;
		// such an exception leaves state PENDING and propagates after the failure is logged.
		state = CipherResult.PENDING;
		try {
			this.state = parseHandshake(serverMessage);
		} finally {
			if (state.isSuccess()) {
				AppLog.logInfo("CipherContext initialization successed.");
			} else {
				AppLog.logInfo("CipherContext initialization failed.");
			}
		}
		return state;
	}

	private CipherResult parseHandshake(String serverMessage) {
		CipherResult certStatus;
		try {
			// Tokens in order: server nonce, server value, signature (all base64), certificate
			// count, then that many base64 certificates. A missing or malformed token lands in the
			// catch and gives FAILURE.
			StringTokenizer serverTokens = new StringTokenizer(serverMessage,
					Message2.delimiter);
			this.serverNonce = BaseUtils.base64Decode(serverTokens.nextToken());
			this.encryptedPreMaster = BaseUtils.base64Decode(serverTokens.nextToken());
			this.signature = BaseUtils.base64Decode(serverTokens.nextToken());

			int certCount = Integer.parseInt(serverTokens.nextToken());
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

			List<X509Certificate> certs = new ArrayList<X509Certificate>(certCount);
			for (int index = 0; index < certCount; ++index) {
				byte[] certBytes = BaseUtils.base64Decode(serverTokens.nextToken());
				X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certBytes));
				certs.add(cert);
			}
			// A failed check is returned unchanged, so a status-carrying result from validateCerts
			// reaches the caller.
			certStatus = validateCerts(certs);
			if (!certStatus.isSuccess())
				return certStatus;

		} catch (Exception e) {
			AppLog.logError("CipherContext error while initialization from msg: " + e.getMessage());
			return CipherResult.FAILURE;
		}

		if (!generatePreMasterSecret()) {
			AppLog.logWarning("CipherContext error while initialization from msg: generatePreMasterSecret");
			return CipherResult.FAILURE;
		}

		this.masterSecret = new byte[48];
		if (!generateMasterSecret(this.masterSecret)) {
			AppLog.logWarning("CipherContext error while initialization from msg: generateMasterSecret");
			return CipherResult.FAILURE;
		}

		// 104 bytes covers two 16-byte AES keys, two 16-byte IVs and two 20-byte MAC keys, the
		// slots AesSecureChannel reads.
		this.keyBlock = new byte[104];
		if (!generateKeyBlock(this.keyBlock)) {
			AppLog.logWarning("CipherContext error while initialization from msg: generateKeyBlock");
			return CipherResult.FAILURE;
		}
		return CipherResult.SUCCESS;
	}

	/**
	 * Reads the server value as an unsigned number via hex and raises it to x mod P; for a server
	 * value G^y mod P this yields G^(xy) mod P. Always returns true; an empty value makes
	 * BigInteger throw instead.
	 */
	private boolean generatePreMasterSecret() {
		BigInteger encryptedPreMasterNum;
		String preMasterSecretHex = XorCodec.bytesToHex(this.encryptedPreMaster);
		encryptedPreMasterNum = new BigInteger(preMasterSecretHex, 16);
		encryptedPreMasterNum = encryptedPreMasterNum.modPow(this.privateExponent, P);

		this.preMasterSecret = encryptedPreMasterNum.toByteArray();
		this.preMasterSecret = BigIntegers.stripLeadingZeros(this.preMasterSecret);

		return true;
	}

	/**
	 * Checks run in this order and the first failure ends validation: non-empty list, signature
	 * against the first certificate's key, at least three certificates, the first one's validity
	 * period, environment role, first signed by second, then PKIX validation against the last as
	 * trust anchor.
	 */
	private CipherResult validateCerts(List<X509Certificate> certs) {
		int certCount = certs.size();
		if (0 == certCount) {
			return CipherResult.FAILURE;
		}
		for (int i = 0; i < certCount; i++) {
			X509Certificate cert = certs.get(i);
			AppLog.logInfo("cert #" + i
					+ " subject:" + cert.getSubjectX500Principal().getName()
					+ "\tissuer:" + cert.getIssuerX500Principal().getName()
					+ "\tnotBefore:" + formatDate(cert.getNotBefore())
					+ "\tnotAfter:" + formatDate(cert.getNotAfter()));
		}

		// checking signature
		try {
			Signature rsa = Signature.getInstance("SHA1withRSA");
			rsa.initVerify(certs.get(0).getPublicKey());
			if (!rsa.verify(signature)) {
				AppLog.logWarning("signature verification failed");
				return CipherResult.FAILURE;
			}
		} catch (Exception e) {
			AppLog.logWarning("signature verification failed: " + e.getMessage());
			return CipherResult.FAILURE;
		}

		// checking chain length
		if (certCount < 3) {
			AppLog.logWarning("Error: too short cert chain");
			return CipherResult.FAILURE;
		}

		// checking for expired
		Date currentDate = new Date();
		// A non-OK status is returned through fromStatus, which carries it to the caller.
		CertificateStatus result = CertificateStatus.statusOf(certs.get(0));
		AppLog.logInfo("Current time is: " + formatDate(currentDate));

		if (result != CertificateStatus.OK) {
			switch (result) {
				case NOT_YET_VALID:
					AppLog.logWarning("Error: first cert is not yet valid");
					break;
				case EXPIRED:
					AppLog.logWarning("Error: first cert is expired");
					break;
				default:
					break;
			}
			return CipherResult.fromStatus(result);
		}

		// checking cert role
		StringBuilder err = new StringBuilder();
		// QA hosts must match TEST. Other hosts try PROD, then TEST; a TEST match clears the PROD
		// error, so either passes, and only when both fail are the two messages joined with ';'.
		if (this.connection.isQaHost()) {
			AppLog.logMessage("CipherAlgorithm.validateCerts: expects connect to QA-conman:" + this.connection.getHostPort(), true);
			String msg = checkCertRole(certs, CertEnvironment.TEST);
			if (msg != null) {
				err.append(msg);
			}
		} else {
			String prodmsg = checkCertRole(certs, CertEnvironment.PROD);
			if (prodmsg != null) {
				err.append(prodmsg);
				String devmsg = checkCertRole(certs, CertEnvironment.TEST);
				if (devmsg != null) {
					if (err.length() > 0) {
						err.append(";");
					}
					err.append(devmsg);
				} else {
					err.setLength(0);
				}
			}
		}
		if (err.length() > 0) {
			AppLog.logWarning("Error: " + err);
			return CipherResult.FAILURE;
		}

		// checking pairwise
		try {
			certs.get(0).verify(certs.get(1).getPublicKey());
		} catch (Exception e) {
			AppLog.logWarning("Error: first was not signed with second: "
					+ e.getMessage());
			return CipherResult.FAILURE;
		}

		// checking chain verification
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			// The path holds certificates 1 to n-2 in reverse, leaving out the leaf and the last
			// one, which is the trust anchor: with four certificates tmp is [third, second]; with
			// three it is just [second].
			List<X509Certificate> caChain = certs.subList(1, certCount);
			List<X509Certificate> tmp = new ArrayList<X509Certificate>();
			for (int i = caChain.size() - 2; i >= 0; i--) {
				tmp.add(caChain.get(i));
			}
			CertPath certPath = certFactory.generateCertPath(tmp);

			X509Certificate rootCA = certs.get(certCount - 1);
			TrustAnchor trustAnchor = new TrustAnchor(rootCA, null);

			PKIXParameters params = new PKIXParameters(
					Collections.singleton(trustAnchor));
			params.setRevocationEnabled(false);
			CertPathValidator.getInstance("PKIX").validate(certPath, params);
		} catch (Exception e) {
			AppLog.logWarning("Error: chain verification failed: "
					+ e.getMessage());
			return CipherResult.FAILURE;
		}
		return CipherResult.SUCCESS;
	}

	/**
	 * Returns null when the first certificate's issuer and the second's subject both start with
	 * env's issuer prefix, and for TEST the first's subject starts with the subject prefix;
	 * otherwise an error text, flagging a test/production mix when the second carries the other
	 * environment's prefix.
	 */
	private static String checkCertRole(List<X509Certificate> certs,
			CertEnvironment env) {
		X509Certificate cert = certs.get(0);
		String issuer = cert.getIssuerDN().getName();
		String prefix = env.getIssuerPrefix();
		if (!issuer.startsWith(prefix)) {
			return String.format("the first cert '%s' is NOT %s cert", issuer, env.getLabel());
		}
		if (env == CertEnvironment.TEST) {
			String subject = cert.getSubjectDN().getName();
			String subjectPrefix = env.getSubjectPrefix();
			if (subject != null && subjectPrefix != null && !subject.startsWith(subjectPrefix)) {
				return String.format("the first '%s' cert(Subj DN)='%s' is invalid ", env.getLabel(), subject);
			}
		}

		// issuer of the first, is subject in the second
		String subject = certs.get(1).getSubjectDN().getName();
		if (!subject.startsWith(prefix)) {
			if (subject.startsWith((env == CertEnvironment.TEST ? CertEnvironment.PROD : CertEnvironment.TEST).getIssuerPrefix())) {
				return String.format("the second cert '%s' is invalid (NOT %s): test and production mixed", subject, env.getLabel());
			}
			return String.format("the second cert '%s' is invalid (NOT %s)", subject, env.getLabel());
		}

		return null;
	}


	/**
	 * Formats a log timestamp as yyyyMMdd-HH:mm:ss in the Europe/London zone, followed by the zone
	 * ID in parentheses.
	 */
	private static String formatDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
		Calendar gmtCalendar = Calendar.getInstance();
		TimeZone gmt = TimeZone.getTimeZone("Europe/London");
		sdf.setTimeZone(gmt);
		gmtCalendar.setTimeZone(gmt);
		gmtCalendar.setTime(date);
		return sdf.format(gmtCalendar.getTime()) + "(" + gmt.getID() + ")";
	}

	/**
	 * PRF(pre-master, "master secret", client random, server nonce) into 48 bytes; both seeds are
	 * sized to 32 bytes by fitBytes.
	 */
	private boolean generateMasterSecret(byte[] outMasterSecret) {
		byte[] masterLabel = "master secret".getBytes();
		byte[] localPublicValue = this.localRandom.toByteArray();
		localPublicValue = BigIntegers.stripLeadingZeros(localPublicValue);
		localPublicValue = BaseUtils.fitBytes(localPublicValue, 32);
		byte[] remoteValue = BaseUtils.fitBytes(this.serverNonce, 32);
		return tlsPrf(this.preMasterSecret, masterLabel, localPublicValue, remoteValue, outMasterSecret);
	}

	/**
	 * Same seeds as the master secret, keyed by the master secret with the label "key expansion".
	 */
	private boolean generateKeyBlock(byte[] outKeyBlock) {
		byte[] masterExpansionLabel = "key expansion".getBytes();
		byte[] localPublicValue = this.localRandom.toByteArray();
		localPublicValue = BigIntegers.stripLeadingZeros(localPublicValue);
		localPublicValue = BaseUtils.fitBytes(localPublicValue, 32);
		byte[] remoteValue = BaseUtils.fitBytes(this.serverNonce, 32);
		return tlsPrf(this.masterSecret, masterExpansionLabel, localPublicValue, remoteValue, outKeyBlock);
	}

	/**
	 * Splits the secret into two halves of ceil(n/2) bytes, sharing the middle byte when n is odd
	 * (n = 5: bytes 0 to 2 and 2 to 4), runs P_MD5 on the first and P_SHA1 on the second, and XORs
	 * both into outBytes. Because it XORs, outBytes must start zeroed, as both callers' new arrays
	 * do.
	 */
	private static boolean tlsPrf(byte[] masterSecret, byte[] label,
			byte[] seed1, byte[] seed2, byte[] outBytes) {
		MessageDigest[] digests = new MessageDigest[2];
		try {
			digests[0] = MessageDigest.getInstance("MD5");
			digests[1] = MessageDigest.getInstance("SHA1");

			int sectionLength = masterSecret.length / 2;
			byte[] localResult = new byte[outBytes.length];
			for (int i = 0; i < digests.length; i++) {

				int	from = i * sectionLength;
				byte[] secretSection = new byte[sectionLength + (masterSecret.length & 1)];
				System.arraycopy(masterSecret, from, secretSection, 0, secretSection.length);

				if (!pHash(digests[i], secretSection, label, seed1, seed2, localResult)) {
					return false;
				}
				for (int j = 0; j < outBytes.length; ++j) {
					outBytes[j] ^= localResult[j];
				}
			}
		} catch (NoSuchAlgorithmException e) {
			return false;
		}
		return true;
	}

	/**
	 * Maps the digest's name to HMAC-MD5 or HMAC-SHA1 keyed with the secret; any other digest
	 * throws. An empty key makes SecretKeySpec throw, which pHash turns into false.
	 */
	private static Mac createHmac(MessageDigest digest, byte[] key)
			throws Exception {
		Mac hmac;
		if ("MD5".equals(digest.getAlgorithm())) {
			hmac = Mac.getInstance("HMACMD5");
		} else if ("SHA1".equals(digest.getAlgorithm())) {
			hmac = Mac.getInstance("HMACSHA1");
		} else {
			throw new Exception("Unexected digest algorithm:"
					+ digest.getAlgorithm());
		}
		hmac.init(new SecretKeySpec(key, hmac.getAlgorithm()));
		return hmac;
	}

	/**
	 * Each round emits HMAC(A(i) + label + seeds), with A(1) = HMAC(label + seeds) and A(i+1) =
	 * HMAC(A(i)). Full digests are copied while more than one digest's worth remains, and the last
	 * is truncated: 48 bytes with SHA-1 copies 20, 20, then 8. Null digest, empty output or any
	 * exception gives false.
	 */
	private static boolean pHash(MessageDigest digest, byte[] secret, byte[] label,
			byte[] seed1, byte[] seed2, byte[] outData) {
		try {
			if (digest == null || BaseUtils.isEmptyObject(outData)) {
				return false;
			}
			int digestSize = digest.getDigestLength();
			int bytesToGo = outData.length;

			Mac hmac = createHmac(digest, secret);
			createHmac(digest, secret);
			// A[1] = HMAC(secret, label + seed)
			hmac.update(label);
			hmac.update(seed1);
			hmac.update(seed2);
			byte[] a = hmac.doFinal();
			int aLength = a.length;
			int outOfs = 0;

			// P_hash[i] = HMAC(secret, A[i] + label + seed)
			Mac chunkHmac;
			while (true) {
				chunkHmac = createHmac(digest, secret);
				chunkHmac.update(a, 0, aLength);
				Mac nextA = createHmac(digest, secret);
				nextA.update(a, 0, aLength);
				chunkHmac.update(label);
				chunkHmac.update(seed1);
				chunkHmac.update(seed2);

				if (bytesToGo <= digestSize) {
					// the last segment is written after the loop
					break;
				}

				byte[] digestBuf = chunkHmac.doFinal();
				System.arraycopy(digestBuf, 0, outData, outOfs, digestBuf.length);
				outOfs += digestBuf.length;
				bytesToGo -= digestBuf.length;
				// A[i+1] = HMAC(secret, A[i])
				a = nextA.doFinal();
				aLength = a.length;
			}
			byte[] digestBuf = chunkHmac.doFinal();
			System.arraycopy(digestBuf, 0, outData, outOfs, bytesToGo);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
