package AlvoVik;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * The client side of the SRP exchange (A, M1, M2) and the RSA encryption of the activation values.
 */
final class SrpUtils {

    /**
     * @return g^a mod N in hex
     */
    static String modPowHex(BigInteger a, String gHex, String nHex) {
        return new BigInteger(gHex, 16).modPow(a, new BigInteger(nHex, 16)).toString(16);
    }

    /**
     * M1 = H(H(N) xor H(g), H(I), s, A, B, K), with K derived from the same values.
     */
    static BigInteger computeM1(String user, String password, String aHex, String bigAHex, String salt,
                                String nHex, String gHex, String bigBHex, String hash, Logger2 logger) {
        BigInteger k = ProtocolUtil.generateK(user, password, aHex, bigAHex, salt, nHex, gHex, bigBHex, hash);
        if (k == null) {
            logger.log("Key SrpUtils", 4, "computeM1(): K could not be computed");
            return null;
        }
        return ProtocolUtil.computeM1(user, bigAHex, bigBHex, nHex, gHex, new BigInteger(salt, 16), k, hash);
    }

    /**
     * M2 = H(A, M1, K).
     */
    static BigInteger computeM2(String bigAHex, BigInteger k, BigInteger m1, String hash, Logger2 logger) {
        try {
            MessageDigest digest = MessageDigest.getInstance(hash);
            digest.update(ProtocolUtil.stripLeadingZeros(new BigInteger(bigAHex, 16).toByteArray()));
            digest.update(ProtocolUtil.stripLeadingZeros(m1.toByteArray()));
            digest.update(ProtocolUtil.stripLeadingZeros(k.toByteArray()));
            return new BigInteger(1, digest.digest());
        } catch (NoSuchAlgorithmException e) {
            logger.logError("Key SrpUtils", "computeM2()", e);
            return null;
        }
    }

    /**
     * @return whether the server's M2 in the response is the M2 the client computes
     */
    static boolean verifyM2(String response, String bigAHex, BigInteger k, BigInteger m1, String hash, Logger2 logger) {
        String serverM2 = HttpClient.extractValue(response, "M2", logger);
        BigInteger clientM2 = computeM2(bigAHex, k, m1, hash, logger);
        if (serverM2 == null || clientM2 == null) {
            return false;
        }
        try {
            return new BigInteger(serverM2, 16).equals(clientM2);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Encrypts the text with the RSA public key (modulus, exponent), PKCS#1 padded.
     *
     * @return the cipher text in hex
     */
    static String rsaEncrypt(String text, BigInteger modulus, BigInteger exponent)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return new BigInteger(1, cipher.doFinal(text.getBytes("UTF-8"))).toString(16);
    }
}
