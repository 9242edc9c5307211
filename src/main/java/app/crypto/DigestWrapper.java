/*
 * Wraps a JDK MessageDigest picked by algorithm name and hands out fixed-length digests. update
 * feeds whole arrays, and digest writes exactly the configured number of bytes into a fresh array.
 */
package app.crypto;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class DigestWrapper
{
    private final int digestLength;
    private final MessageDigest messageDigest;

    public DigestWrapper(String algorithm, int length) throws NoSuchAlgorithmException
    {
        digestLength = length;
        messageDigest = MessageDigest.getInstance(algorithm);
    }

    public void update(byte[] prepareDigestEntry)
    {
        messageDigest.update(prepareDigestEntry, 0, prepareDigestEntry.length);
    }

    public byte[] digest() throws DigestException
    {
        byte[] challenge = new byte[digestLength];
        // MessageDigest throws DigestException when the length is shorter than the algorithm's
        // output. The call also resets the digest, so each result starts a new round.
        messageDigest.digest(challenge, 0, digestLength);
        return challenge;
    }
}
