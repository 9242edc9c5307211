/*
 * A one-pass digest abstraction whose instances come from one static factory. setFactory installs
 * the factory and create delegates to it. Calling create before any factory is set throws
 * NullPointerException, and the factory is shared by all callers.
 */
package com.connection.auth2;

import java.security.DigestException;
import java.security.NoSuchAlgorithmException;

/**
 * More generic one-pass facade
 */
public abstract class Digester {

    public interface DigesterFactory {
        Digester create() throws NoSuchAlgorithmException;
    }


    private static DigesterFactory factory;

    protected static void setFactory(DigesterFactory factory) {
        Digester.factory = factory;
    }


    public static Digester create() throws NoSuchAlgorithmException {
        return factory.create();
    }

    public abstract byte[] digest(byte[] paddedChallengeBytes) throws DigestException;

}
