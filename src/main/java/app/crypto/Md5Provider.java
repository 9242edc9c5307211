/*
 * Supplies an MD5 Digester backed by DigestWrapper. register installs a factory that builds a new
 * instance on each create call, and each digest call hashes one challenge on its own.
 */
package app.crypto;

import com.connection.auth2.Digester;

import java.security.DigestException;
import java.security.NoSuchAlgorithmException;

public class Md5Provider extends Digester
{
    /**
     * The wrapper constructor can throw NoSuchAlgorithmException, which is why the otherwise empty
     * constructor declares it.
     */
    private DigestWrapper digest = new DigestWrapper("MD5", 16);

    public static void register()
    {
        Digester.setFactory(new DigesterFactory()
        {
            @Override
            public Digester create() throws NoSuchAlgorithmException
            {
                return new Md5Provider();
            }
        });
    }

    public Md5Provider() throws NoSuchAlgorithmException
    {
    }

    @Override
    public byte[] digest(byte[] challenge) throws DigestException
    {
        // The wrapper resets after digest, so no input carries over into the next call.
        digest.update(challenge);
        return digest.digest();
    }
}
