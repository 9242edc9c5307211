package AlvoVik;

/**
 * The SRP parameters the client starts with; the server's init reply may name others.
 */
final class SrpParameters {

    /**
     * The 1024-bit group of RFC 5054 with generator 2, hashed with SHA-1.
     */
    static final class Defaults {
        static final String modulusHex = "eeaf0ab9adb38dd69c33f80afa8fc5e86072618775ff3c0b9ea2314c9c256576d674df7496ea81d3383b4813d692c6e0e0d5d8e250b98be48e495c1d6089dad15dc7d7b46154d6b6ce8ef4ad69b15d4982559b297bcf1885c529f566660e57ec68edbc3c05726cc02fd4cbf4976eaa9afd5138fe8376435b9fc61d2fc0eb06e3";
        static final String publicExponent = "2";
        static final String hashAlgorithm = "SHA-1";
        static final String protocolVersion = "6";
    }
}
