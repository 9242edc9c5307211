/*
 * An incremental hash abstraction built through one shared static factory. Bytes are fed with
 * update, one byte or an array at a time, and finish returns the result. create throws
 * NullPointerException until setFactory has installed a factory.
 */
package com.connection.auth2;

import java.security.DigestException;
import java.security.NoSuchAlgorithmException;

public abstract class Hasher {

    public interface HasherFactory {
        Hasher create() throws NoSuchAlgorithmException;
    }

    private static HasherFactory factory;

    protected static void setFactory(HasherFactory factory) {
        Hasher.factory = factory;
    }

    public static Hasher create() throws NoSuchAlgorithmException {
        return factory.create();
    }

    public abstract void update(byte index);

    public abstract void update(byte[] msgBytes);

    public abstract byte[] finish() throws DigestException;

    public abstract byte[] finish(byte[] buf) throws DigestException;

}
