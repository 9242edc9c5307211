package AlvoVik;

import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OCRA, the OATH challenge-response algorithm of RFC 6287.
 */
final class OcraCalculator {

    private static final int[] DIGITS_POWER = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

    /**
     * @param ocraSuite          the suite, e.g. OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1
     * @param key                the shared secret in hex
     * @param counter            the counter in hex, used when the suite has C
     * @param question           the challenge in hex
     * @param password           the password hash in hex, used when the suite has P
     * @param sessionInformation the session information in hex, used when the suite has S
     * @param timeStamp          the time steps in hex, used when the suite has T
     * @return the response, as many decimal digits as the suite names
     */
    static String computeOcra(String ocraSuite, String key, String counter, String question,
                              String password, String sessionInformation, String timeStamp) {
        String cryptoFunction = ocraSuite.split(":")[1];
        String dataInput = ocraSuite.split(":")[2].toLowerCase();
        String function = cryptoFunction.toLowerCase();

        String crypto = "HmacSHA1";
        if (function.contains("sha256")) crypto = "HmacSHA256";
        if (function.contains("sha512")) crypto = "HmacSHA512";

        int codeDigits = Integer.decode(cryptoFunction.substring(cryptoFunction.lastIndexOf('-') + 1));

        byte[] suite = ocraSuite.getBytes();
        int counterLength = 0;
        int questionLength = 0;
        int passwordLength = 0;
        int sessionLength = 0;
        int timeStampLength = 0;

        if (dataInput.startsWith("c")) {
            counter = padLeft(counter, 16);
            counterLength = 8;
        }
        if (dataInput.startsWith("q") || dataInput.contains("-q")) {
            StringBuilder q = new StringBuilder(question);
            while (q.length() < 256) q.append('0');
            question = q.toString();
            questionLength = 128;
        }
        if (dataInput.contains("psha1")) {
            password = padLeft(password, 40);
            passwordLength = 20;
        } else if (dataInput.contains("psha256")) {
            password = padLeft(password, 64);
            passwordLength = 32;
        } else if (dataInput.contains("psha512")) {
            password = padLeft(password, 128);
            passwordLength = 64;
        }
        if (dataInput.contains("s064")) {
            sessionInformation = padLeft(sessionInformation, 128);
            sessionLength = 64;
        } else if (dataInput.contains("s128")) {
            sessionInformation = padLeft(sessionInformation, 256);
            sessionLength = 128;
        } else if (dataInput.contains("s256")) {
            sessionInformation = padLeft(sessionInformation, 512);
            sessionLength = 256;
        } else if (dataInput.contains("s512")) {
            sessionInformation = padLeft(sessionInformation, 1024);
            sessionLength = 512;
        }
        if (dataInput.startsWith("t") || dataInput.contains("-t")) {
            timeStamp = padLeft(timeStamp, 16);
            timeStampLength = 8;
        }

        byte[] msg = new byte[suite.length + 1 + counterLength + questionLength + passwordLength + sessionLength + timeStampLength];
        System.arraycopy(suite, 0, msg, 0, suite.length);
        msg[suite.length] = 0x00;
        int pos = suite.length + 1;
        if (counterLength > 0) copyHex(counter, msg, pos);
        pos += counterLength;
        if (questionLength > 0) copyHex(question, msg, pos);
        pos += questionLength;
        if (passwordLength > 0) copyHex(password, msg, pos);
        pos += passwordLength;
        if (sessionLength > 0) copyHex(sessionInformation, msg, pos);
        pos += sessionLength;
        if (timeStampLength > 0) copyHex(timeStamp, msg, pos);

        byte[] hash;
        try {
            Mac mac = Mac.getInstance(crypto);
            mac.init(new SecretKeySpec(hexToBytes(key), "RAW"));
            hash = mac.doFinal(msg);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }

        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        int otp = binary % DIGITS_POWER[codeDigits];
        return padLeft(Integer.toString(otp), codeDigits);
    }

    private static String padLeft(String s, int length) {
        StringBuilder sb = new StringBuilder(s == null ? "" : s);
        while (sb.length() < length) sb.insert(0, '0');
        return sb.toString();
    }

    private static void copyHex(String hex, byte[] msg, int pos) {
        byte[] bytes = hexToBytes(hex);
        System.arraycopy(bytes, 0, msg, pos, bytes.length);
    }

    // the bytes of the hex digits, keeping leading zero bytes
    private static byte[] hexToBytes(String hex) {
        byte[] bArray = new BigInteger("10" + hex, 16).toByteArray();
        byte[] ret = new byte[bArray.length - 1];
        System.arraycopy(bArray, 1, ret, 0, ret.length);
        return ret;
    }
}
