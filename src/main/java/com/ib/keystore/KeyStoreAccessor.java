/*
 * Wraps the Android KeyStore to create 2048-bit RSA key pairs under string aliases and to encrypt
 * and decrypt byte arrays with them using RSA/ECB/PKCS1Padding. Callers pass a tag of type T, and
 * the subclass turns it into an alias and supplies the default end date, logger, logging switch,
 * error reporting and tag cleanup. Data is encrypted with the public key from the entry's
 * certificate and decrypted with the private key held in the store. ensureKeyExists ties the steps
 * together: it reads the entry and regenerates the key when that read finds nothing or throws.
 * Static flags let tests force encryption, decryption or one entry lookup to fail.
 */
package com.ib.keystore;

import android.content.Context;
import android.os.Build;
import android.security.KeyChain;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import com.ib.util.CallTimer;
import com.ib.util.Logger2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

public abstract class KeyStoreAccessor<T> {

    /**
     * Test switches shared by every instance: when set, encrypt or decrypt throws a
     * KeyStoreException before touching the key store.
     */
    public static final AtomicBoolean encryptionFailureEnabled = new AtomicBoolean();
    public static final AtomicBoolean decryptionFailureEnabled = new AtomicBoolean();
    /**
     * When non-null, the next getEntry whose alias matches this provider's alias clears it and
     * throws, so the forced failure happens once.
     */
    public static AliasProvider failingAliasProvider = null;

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");

    private final Logger2 logger;
    private final boolean hardwareBacked;
    private volatile KeyStore keyStore;

    /**
     * The logger must exist before anything logs, and the store must be loaded before
     * detectHardwareBacking lists aliases; createLogger, isLoggingEnabled and logError are
     * subclass overrides that run here, before the subclass's own field initializers.
     */
    public KeyStoreAccessor() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        this.logger = createLogger();
        this.keyStore = KeyStore.getInstance("AndroidKeyStore");
        this.keyStore.load((KeyStore.LoadStoreParameter) null);

        this.hardwareBacked = detectHardwareBacking();

        logAliases("Key store init done!");
    }

    public boolean isHardwareBacked() {
        return hardwareBacked;
    }

    protected Logger2 getLogger() {
        return logger;
    }

    /**
     * Looks only at the first alias the store lists and reports whether that private key lives in
     * secure hardware; any failure, including an entry that is not a private key entry, is logged
     * and gives false. With no aliases, or below API 23, it falls back to whether the platform
     * binds RSA keys to hardware.
     */
    protected boolean detectHardwareBacking() throws KeyStoreException {
        boolean result = false;
        if (supportsKeyGenSpec()) {
            Enumeration<String> aliases = keyStore.aliases();
            if (aliases.hasMoreElements()) {
                String s = aliases.nextElement();
                try {
                    KeyStore.PrivateKeyEntry e = findEntry(s);

                    PrivateKey privateKey = e.getPrivateKey();
                    KeyInfo keyInfo = KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore")
                            .getKeySpec(privateKey, KeyInfo.class);
                    result = keyInfo.isInsideSecureHardware();
                } catch (Exception e) {
                    logError("isHardwareBackedKeyStore error: " + e, e);
                }
            } else {
                result = KeyChain.isBoundKeyAlgorithm("RSA");
            }
        } else {
            result = KeyChain.isBoundKeyAlgorithm("RSA");
        }
        return result;
    }

    public boolean generateKey(T tag, long endDate, boolean reset, Context context) {
        return generateKey(tag, toAlias(tag), endDate, reset, context);
    }

    /**
     * Returns true when the key is created, or when the alias already exists and reset is false;
     * any exception is logged and gives false. With reset true an existing entry is deleted first,
     * so the new pair replaces it.
     */
    public boolean generateKey(T tag, String alias, long endDate, boolean reset, Context context) {
        // 0 means use the subclass default; the value is then used as an absolute
        // epoch-millisecond end date, not a duration.
        if (endDate == 0L) {
            endDate = getValidityMillis(tag);
        }
        boolean result = false;
        try {
            if (keyStore.containsAlias(alias)) {
                if (!reset) {
                    return true;
                }
                deleteKey(alias);
            }

            Calendar start = Calendar.getInstance();
            Calendar defaultEnd = Calendar.getInstance();
            defaultEnd.add(Calendar.YEAR, 15);
            // A negative end date, for example a getValidityMillis result of -1, falls back to 15
            // years after now.
            Date endDateObj = endDate > 0 ? new Date(endDate) : defaultEnd.getTime();
            Date startDateObj = start.getTime();
            logger
                    .log(String
                            .format(
                                    "KeyStoreAccessor.generateStoreKey for \"%s\" start date=\"%s\", end date=\"%s\"",
                                    tag, dateFormat.format(startDateObj), dateFormat.format(endDateObj)), true);


            CallTimer timer = new CallTimer();
            timer.start();

            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

            // API 23 and later use KeyGenParameterSpec, whose purposes and PKCS1 padding must
            // match the cipher used in encrypt and decrypt; older releases use
            // KeyPairGeneratorSpec, the only branch that reads context.
            AlgorithmParameterSpec spec = supportsKeyGenSpec() ?
                    new KeyGenParameterSpec
                            .Builder(
                            alias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .setCertificateSerialNumber(BigInteger.TEN)
                            .setCertificateNotBefore(startDateObj)
                            .setCertificateNotAfter(endDateObj)
                            .setKeySize(2048).build() :
                    new KeyPairGeneratorSpec
                            .Builder(context)
                            .setAlias(alias)
                            .setSubject(new X500Principal("CN=Sample Vendor, O=SV"))
                            .setSerialNumber(BigInteger.TEN)
                            .setStartDate(startDateObj)
                            .setEndDate(endDateObj)
                            .setKeySize(2048).build();


            kpg.initialize(spec);


            KeyPair kp = kpg.generateKeyPair();
            timer.stop();

            logger.log("Generated " + alias + " New spec:" + supportsKeyGenSpec() + " "  + timer.describe(), true);
            if (isLoggingEnabled()) {
                logger.log("\n prk=" + kp.getPrivate() + "\n puk=" + kp.getPublic(), true);
            }
            result = true;
        } catch (Exception e) {
            logger.logError("Failed to generate key store key!", e);
        }
        return result;
    }

    /**
     * Key generation and hardware detection both branch on this; subclasses may override it.
     */
    protected boolean supportsKeyGenSpec() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Removes the entry for this exact alias, unlike the abstract deleteKey(T) hook, then logs the
     * remaining aliases.
     */
    protected void deleteKey(String alias) throws KeyStoreException {
        keyStore.deleteEntry(alias);
        logAliases("Key deleted!");
    }

    public byte[] encrypt(T tag, byte[] data) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException {
        return encrypt(toAlias(tag), data);
    }


    /**
     * Encrypts with the public key of the alias's certificate, so only the matching private key
     * can decrypt. With a 2048-bit key and PKCS#1 padding the data must fit one block: at most 245
     * bytes in, and 256 bytes out.
     */
    protected byte[] encrypt(String alias, byte[] data) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException {
        if (encryptionFailureEnabled.get()) {
            throw new KeyStoreException("Simulated Encryption exception (BZ99573/99580)");
        }
        KeyStore.PrivateKeyEntry privateKeyEntry = findEntry(alias);

        PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();

        Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(bos, inputCipher);

        cipherOutputStream.write(data);
        // Closing finishes the cipher; the RSA block reaches bos only at this point, so
        // toByteArray must come after it.
        cipherOutputStream.close();

        byte[] result = bos.toByteArray();


        logger.log("data encrypted", true);
        return result;
    }

    /**
     * Honours the one-shot failingAliasProvider hook before reading the entry.
     */
    public KeyStore.PrivateKeyEntry getEntry(T tag) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        String alias = toAlias(tag);
        if (failingAliasProvider != null && TextUtils.equals(alias, failingAliasProvider.getAlias())) {
            failingAliasProvider = null;
            throw new KeyStoreException("Simulated KeyEntry Exception (MOBILEPLAT-163)");
        }
        return findEntry(alias);
    }

    /**
     * KeyStore.getEntry returns null for an absent alias; an entry of another kind makes the cast
     * throw ClassCastException.
     */
    private KeyStore.PrivateKeyEntry findEntry(String alias) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        return (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
    }

    public byte[] decrypt(T tag, byte[] data) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException {
        return decrypt(toAlias(tag), data);
    }


    /**
     * Reverses encrypt: data must be a block produced with the alias's public key, for example 256
     * bytes for a 2048-bit key.
     */
    protected byte[] decrypt(String alias, byte[] data) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException {
        if (decryptionFailureEnabled.get()) {
            throw new KeyStoreException("Simulated Decryption Exception (BZ99573/99580)");
        }
        KeyStore.PrivateKeyEntry privateKeyEntry = findEntry(alias);

        PrivateKey privateKey = privateKeyEntry.getPrivateKey();
        Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        input.init(Cipher.DECRYPT_MODE, privateKey);

        // The stream finishes the cipher when input runs out, so the plaintext appears only as the
        // last bytes are read; bytes are gathered one at a time, then copied into an array of the
        // exact size.
        CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(data), input);
        ArrayList<Byte> values = new ArrayList<Byte>();
        int nextByte;
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte) nextByte);
        }

        byte[] bytes = new byte[values.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i);
        }
        logger.log("data decrypted", true);
        return bytes;
    }

    /**
     * Aliases are listed only when logging is enabled; otherwise the message is still logged,
     * followed by an empty list.
     */
    protected void logAliases(String msg) throws KeyStoreException {
        List<String> aliases = new ArrayList<String>();
        if (isLoggingEnabled()) {
            Enumeration<String> aliasesEnumeration = keyStore.aliases();
            while (aliasesEnumeration.hasMoreElements()) {
                aliases.add(aliasesEnumeration.nextElement());
            }
        }
        logger.log(msg + "\n" + aliases.toString(), true);
    }


    /**
     * A read that throws is logged and its message kept, and a missing or unreadable entry
     * triggers generation with the default end date and reset true, which replaces any existing
     * alias. When the read failed, the subclass's deleteKey(T) is then called for the tag.
     */
    protected void ensureKeyExists(T tag, Context context) {
        KeyStore.PrivateKeyEntry entry = null;
        String error = null;
        try {
            entry = getEntry(tag);
        } catch (Throwable e) {
            error = e.getMessage();
            // Some exceptions carry no message; toString keeps error non-empty, so the cleanup
            // below still runs.
            if (error == null) {
                error = e.toString();
            }
            logError(String.format("Failed read key for %s", tag), e);
        }

        if (entry == null) {
            try {
                generateKey(tag, 0, true, context);
            } catch (Throwable e) {
                logError(String.format("Failed generate key for %s", tag), e);
            }
            if (!TextUtils.isEmpty(error)) {
                logError(String.format("Due error removed \"%s\" token:", tag) + error, null);
                deleteKey(tag);
            }
        }
    }

    /**
     * Default end date used when generateKey receives 0; read as epoch milliseconds.
     */
    protected abstract long getValidityMillis(T tag);

    protected abstract void logError(String message, Throwable e);

    /**
     * Maps a tag to its key store alias; every public method taking a tag goes through it.
     */
    protected abstract String toAlias(T tag);

    protected abstract boolean isLoggingEnabled();

    protected abstract Logger2 createLogger();

    /**
     * Subclass cleanup that ensureKeyExists calls after a failed read.
     */
    protected abstract void deleteKey(T tag);
}
