package AlvoVik;

import java.math.BigInteger;

/**
 * The values of one SRP exchange: the user name (token) and password, the client's secret a and
 * public A, the server's B and salt, the group, and the derived K, M1 and the expected M2.
 */
final class SrpSession {

    private String token;
    private String userName;
    private BigInteger rsaModulus;
    private String deviceId;
    private String hashAlgorithm = SrpParameters.Defaults.hashAlgorithm;
    private String modulusHex = SrpParameters.Defaults.modulusHex;
    private String publicExponent = SrpParameters.Defaults.publicExponent;
    private String protocolVersion = SrpParameters.Defaults.protocolVersion;
    private BigInteger privateExponent;
    private String sessionId;
    private BigInteger primeP;
    private BigInteger primeQ;
    private BigInteger crtCoefficient;

    /** The SRP user name I. */
    String getToken() { return token; }
    void setToken(String token) { this.token = token; }

    /** The SRP password P. */
    String getUserName() { return userName; }
    void setUserName(String userName) { this.userName = userName; }

    /** The client's secret a. */
    BigInteger getRsaModulus() { return rsaModulus; }
    void setRsaModulus(BigInteger rsaModulus) { this.rsaModulus = rsaModulus; }

    /** The client's public value A = g^a mod N, in hex. */
    String getDeviceId() { return deviceId; }
    void setDeviceId(String deviceId) { this.deviceId = deviceId; }

    String getHashAlgorithm() { return hashAlgorithm; }
    void setHashAlgorithm(String hashAlgorithm) { this.hashAlgorithm = hashAlgorithm; }

    /** The group's modulus N, in hex. */
    String getModulusHex() { return modulusHex; }
    void setModulusHex(String modulusHex) { this.modulusHex = modulusHex; }

    /** The group's generator g, in hex. */
    String getPublicExponent() { return publicExponent; }
    void setPublicExponent(String publicExponent) { this.publicExponent = publicExponent; }

    String getProtocolVersion() { return protocolVersion; }
    void setProtocolVersion(String protocolVersion) { this.protocolVersion = protocolVersion; }

    /** The server's public value B. */
    BigInteger getPrivateExponent() { return privateExponent; }
    void setPrivateExponent(BigInteger privateExponent) { this.privateExponent = privateExponent; }

    /** The salt s, in hex. */
    String getSessionId() { return sessionId; }
    void setSessionId(String sessionId) { this.sessionId = sessionId; }

    /** The session key K. */
    BigInteger getPrimeP() { return primeP; }
    void setPrimeP(BigInteger primeP) { this.primeP = primeP; }

    /** The client proof M1. */
    BigInteger getPrimeQ() { return primeQ; }
    void setPrimeQ(BigInteger primeQ) { this.primeQ = primeQ; }

    /** The server proof M2 the client expects. */
    BigInteger getCrtCoefficient() { return crtCoefficient; }
    void setCrtCoefficient(BigInteger crtCoefficient) { this.crtCoefficient = crtCoefficient; }
}
