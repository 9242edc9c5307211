// Stand-in for the broker's server (which can't be had): the server's side of the app's secure connect, the 533
// reply to the client's 532 key exchange (DH over the client's fixed 1024-bit P, g=2; TLS 1.0 PRF keys; a chain of
// three certificates made here) and the AES-128-CBC + HMAC-SHA1 channel with chained IVs that follows it.
package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class SecureLink {

    /** The client's fixed DH prime (1024 bits) and generator. */
    private static final BigInteger P = new BigInteger("167609434410335061345139523764350090260135525329813904557420930309800865859473551531551523800013916573891864789934747039010546328480848979516637673776605610374669426214776197828492691384519453218253702788022233205683635831626913357154941914129985489522629902540768368409482248290641036967659389658897350067939");
    private static final BigInteger G = BigInteger.valueOf(2);

    private static final int BLOCK = 16;
    private static final int MAC_SIZE = 20;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String m_reply;
    /** Reads what the client's encryptor made: key block 0-16 / 32-48 / 64-84. */
    private final Direction m_in;
    /** Writes what the client's decryptor takes: key block 16-32 / 48-64 / 84-104. */
    private final Direction m_out;

    /** Makes the chain of certificates (root, "live-ca.example" intermediate, leaf with subject "CN=terminal.example,...") once per process, lazily. */
    public SecureLink(String clientRandomB64, String clientPublicB64) {
        byte[] clientRandom = fit(decode(clientRandomB64), 32);
        BigInteger clientPublic = new BigInteger(1, decode(clientPublicB64));
        if (clientPublic.signum() <= 0 || clientPublic.compareTo(P) >= 0) {
            throw new IllegalArgumentException("client DH value out of range");
        }

        byte[] nonce = new byte[32];
        RANDOM.nextBytes(nonce);
        int now = (int) (System.currentTimeMillis() / 1000);
        for (int i = 0; i < 4; i++) {
            nonce[i] = (byte) (now >>> (24 - 8 * i));
        }

        BigInteger y = new BigInteger(256, RANDOM);
        BigInteger serverPublic = G.modPow(y, P);
        byte[] preMaster = stripLeadingZeros(clientPublic.modPow(y, P).toByteArray());

        byte[] master = prf(preMaster, "master secret", clientRandom, nonce, 48);
        byte[] keyBlock = prf(master, "key expansion", clientRandom, nonce, 104);
        m_in = new Direction(Arrays.copyOfRange(keyBlock, 0, 16), Arrays.copyOfRange(keyBlock, 32, 48),
                Arrays.copyOfRange(keyBlock, 64, 84));
        m_out = new Direction(Arrays.copyOfRange(keyBlock, 16, 32), Arrays.copyOfRange(keyBlock, 48, 64),
                Arrays.copyOfRange(keyBlock, 84, 104));

        // The chain is generated here on the first link made in the process, with fresh RSA keys
        // and the reserved .example names, so its keys and signatures change with every run,
        // unlike the lasting certificates a real server presents.
        Chain chain = Chain.get();
        StringBuilder reply = new StringBuilder();
        reply.append(encode(nonce)).append(';');
        reply.append(encode(fit(stripLeadingZeros(serverPublic.toByteArray()), 128))).append(';');
        reply.append(encode(chain.signEmpty())).append(';');
        reply.append(chain.ders.length).append(';');
        for (byte[] der : chain.ders) {
            reply.append(encode(der)).append(';');
        }
        m_reply = reply.toString();
    }

    /** The 533 payload after "8;533;": "nonce;b64(server DH value);b64(sig);3;b64(cert0);b64(cert1);b64(cert2);". */
    public String reply() {
        return m_reply;
    }

    /** Base64 text as the client's decryptor (decrypt2) takes it. */
    public synchronized String encrypt(String plain) {
        byte[] text = plain.getBytes(StandardCharsets.UTF_8);
        int padding = BLOCK - text.length % BLOCK;
        byte[] padded = Arrays.copyOf(text, text.length + padding);
        Arrays.fill(padded, text.length, padded.length, (byte) padding);
        try {
            byte[] cipherText = m_out.cipher(Cipher.ENCRYPT_MODE).doFinal(padded);
            byte[] mac = m_out.mac(cipherText);
            byte[] out = Arrays.copyOf(cipherText, cipherText.length + MAC_SIZE);
            System.arraycopy(mac, 0, out, cipherText.length, MAC_SIZE);
            m_out.iv = Arrays.copyOfRange(cipherText, cipherText.length - BLOCK, cipherText.length);
            return encode(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    /** What the client's encryptor (encrypt2) made, back to bytes. */
    public synchronized byte[] decrypt(String b64) {
        byte[] input = decode(b64);
        int size = input.length - MAC_SIZE;
        if (size < BLOCK || size % BLOCK != 0) {
            throw new IllegalArgumentException("wrong length of an encrypted message: " + input.length);
        }
        byte[] cipherText = Arrays.copyOf(input, size);
        try {
            byte[] mac = m_in.mac(cipherText);
            if (!java.security.MessageDigest.isEqual(mac, Arrays.copyOfRange(input, size, input.length))) {
                throw new IllegalArgumentException("MAC mismatch");
            }
            byte[] padded = m_in.cipher(Cipher.DECRYPT_MODE).doFinal(cipherText);
            int padding = padded[padded.length - 1] & 0xff;
            if (padding < 1 || padding > BLOCK) {
                throw new IllegalArgumentException("bad padding");
            }
            for (int i = padded.length - padding; i < padded.length; i++) {
                if ((padded[i] & 0xff) != padding) {
                    throw new IllegalArgumentException("bad padding");
                }
            }
            m_in.iv = Arrays.copyOfRange(cipherText, size - BLOCK, size);
            return Arrays.copyOf(padded, padded.length - padding);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("decrypt failed", e);
        }
    }

    /** One direction's key, chained IV and MAC key. */
    private static final class Direction {
        final byte[] key;
        final byte[] macKey;
        byte[] iv;

        Direction(byte[] key, byte[] iv, byte[] macKey) {
            this.key = key;
            this.iv = iv;
            this.macKey = macKey;
        }

        Cipher cipher(int mode) throws GeneralSecurityException {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher;
        }

        /** HMAC-SHA1 over the current IV and the cipher text. */
        byte[] mac(byte[] cipherText) throws GeneralSecurityException {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(macKey, "HmacSHA1"));
            mac.update(iv);
            return mac.doFinal(cipherText);
        }
    }

    // --- TLS 1.0 PRF: P_MD5(S1, label + seed) XOR P_SHA1(S2, label + seed), S1/S2 the halves (odd: overlapping)

    private static byte[] prf(byte[] secret, String label, byte[] seed1, byte[] seed2, int length) {
        byte[] seed = concat(label.getBytes(StandardCharsets.US_ASCII), seed1, seed2);
        int half = (secret.length + 1) / 2;
        byte[] s1 = Arrays.copyOfRange(secret, 0, half);
        byte[] s2 = Arrays.copyOfRange(secret, secret.length - half, secret.length);
        byte[] md5 = pHash("HmacMD5", s1, seed, length);
        byte[] sha1 = pHash("HmacSHA1", s2, seed, length);
        for (int i = 0; i < length; i++) {
            md5[i] ^= sha1[i];
        }
        return md5;
    }

    private static byte[] pHash(String algorithm, byte[] secret, byte[] seed, int length) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(secret, algorithm));
            byte[] out = new byte[length];
            byte[] a = mac.doFinal(seed); // A(1)
            int done = 0;
            while (done < length) {
                mac.update(a);
                byte[] chunk = mac.doFinal(seed);
                int n = Math.min(chunk.length, length - done);
                System.arraycopy(chunk, 0, out, done, n);
                done += n;
                a = mac.doFinal(a); // A(i+1)
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(algorithm + " unavailable", e);
        }
    }

    // --- the certificates: root -> "live-ca.example" intermediate -> "terminal.example" leaf, made once

    private static final class Chain {
        /** Leaf, intermediate, root: the order the client reads them in. */
        final byte[][] ders;
        final PrivateKey leafKey;

        private Chain(byte[][] ders, PrivateKey leafKey) {
            this.ders = ders;
            this.leafKey = leafKey;
        }

        static Chain get() {
            return Holder.CHAIN;
        }

        /** The client verifies the signature with the leaf's key over no data at all. */
        byte[] signEmpty() {
            try {
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initSign(leafKey);
                return signature.sign();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("signing failed", e);
            }
        }

        private static final class Holder {
            static final Chain CHAIN = make();
        }

        private static Chain make() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048, RANDOM);
                KeyPair rootKeys = generator.generateKeyPair();
                KeyPair caKeys = generator.generateKeyPair();
                KeyPair leafKeys = generator.generateKeyPair();

                // Built from X500Principal so that CN is the last RDN in the DER, and Java prints it first.
                X500Name root = name("CN=root-ca.example, O=Example Broker, C=US");
                X500Name ca = name("CN=live-ca.example, O=Example Broker, C=US");
                X500Name leaf = name("CN=terminal.example, O=Example Broker, C=US");

                byte[] rootDer = certificate(root, rootKeys.getPublic(), root, rootKeys.getPublic(),
                        rootKeys.getPrivate(), true);
                byte[] caDer = certificate(ca, caKeys.getPublic(), root, rootKeys.getPublic(),
                        rootKeys.getPrivate(), true);
                byte[] leafDer = certificate(leaf, leafKeys.getPublic(), ca, caKeys.getPublic(),
                        caKeys.getPrivate(), false);
                return new Chain(new byte[][] {leafDer, caDer, rootDer}, leafKeys.getPrivate());
            } catch (Exception e) {
                throw new IllegalStateException("could not make the certificates", e);
            }
        }

        private static X500Name name(String dn) {
            return X500Name.getInstance(new X500Principal(dn).getEncoded());
        }

        private static byte[] certificate(X500Name subject, PublicKey subjectKey, X500Name issuer,
                PublicKey issuerKey, PrivateKey issuerPrivate, boolean ca) throws Exception {
            long now = System.currentTimeMillis();
            Date from = new Date(now - TimeUnit.DAYS.toMillis(1));
            Date to = new Date(now + TimeUnit.DAYS.toMillis(10 * 365 + 2));
            BigInteger serial = new BigInteger(63, RANDOM).add(BigInteger.ONE);
            JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, serial, from, to, subject,
                    subjectKey);
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(ca
                    ? KeyUsage.keyCertSign | KeyUsage.cRLSign
                    : KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
            builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(subjectKey));
            builder.addExtension(Extension.authorityKeyIdentifier, false,
                    utils.createAuthorityKeyIdentifier(issuerKey));
            return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerPrivate)).getEncoded();
        }
    }

    // --- bytes

    private static byte[] decode(String b64) {
        return Base64.getMimeDecoder().decode(b64);
    }

    private static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** As the client strips: all leading zero bytes of a longer-than-one array. */
    private static byte[] stripLeadingZeros(byte[] a) {
        if (a.length < 2 || a[0] != 0) {
            return a;
        }
        int index = 1;
        while (index < a.length && a[index] == 0) {
            index++;
        }
        return Arrays.copyOfRange(a, index, a.length);
    }

    /** As the client fits: the last bytes when longer, zeros in front when shorter. */
    private static byte[] fit(byte[] source, int length) {
        if (source.length == length) {
            return source;
        }
        byte[] out = new byte[length];
        if (source.length > length) {
            System.arraycopy(source, source.length - length, out, 0, length);
        } else {
            System.arraycopy(source, 0, out, length - source.length, source.length);
        }
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] out = new byte[length];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, at, part.length);
            at += part.length;
        }
        return out;
    }
}
