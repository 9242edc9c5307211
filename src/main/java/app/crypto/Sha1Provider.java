/*
 * Supplies a SHA-1 Hasher backed by a 20-byte DigestWrapper, installed through register's factory.
 * Callers feed bytes with either update overload, then call finish. The finish that takes an array
 * appends it before producing the hash.
 */
package app.crypto;

import com.connection.auth2.Hasher;

import java.security.DigestException;
import java.security.NoSuchAlgorithmException;

public class Sha1Provider extends Hasher
{
    private final DigestWrapper digest;

    public static void register()
    {
        Hasher.setFactory(new HasherFactory()
        {
            @Override
            public Hasher create() throws NoSuchAlgorithmException
            {
                return new Sha1Provider();
            }
        });
    }

    public Sha1Provider() throws NoSuchAlgorithmException
    {
        // 20 is the SHA-1 output size; a smaller value would make finish throw DigestException.
        digest = new DigestWrapper("SHA-1", 20);
    }

    @Override
    public void update(byte[] preparePasswordHash)
    {
        digest.update(preparePasswordHash);
    }

    @Override
    public void update(byte b)
    {
        // A single byte is sent as a one-element array, so feeding bytes one at a time hashes the
        // same as one array with them in order.
        digest.update(new byte[] {b});
    }

    @Override
    public byte[] finish() throws DigestException
    {
        // The digest resets here, so later updates start a new hash.
        return digest.digest();
    }

    @Override
    public byte[] finish(byte[] preparePasswordHash) throws DigestException
    {
        digest.update(preparePasswordHash);
        return digest.digest();
    }
}
