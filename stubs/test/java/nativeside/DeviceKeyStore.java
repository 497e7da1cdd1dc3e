/*
 * Stand-in for the device's hardware-backed "AndroidKeyStore" (a platform service that neither the
 * JVM nor Robolectric has). It keeps RSA key pairs in memory under their aliases: KeyPairGenerator
 * "RSA" reads the alias, key size and user authentication rule of a KeyGenParameterSpec (or the
 * alias and key size of an older KeyPairGeneratorSpec, whose keys need no authentication), and
 * KeyStore "AndroidKeyStore" answers with PrivateKeyEntry values whose certificate carries the
 * public key. As on the device, its keys work only through its own "RSA/ECB/PKCS1Padding" cipher,
 * whose provider comes first, and a private key that requires user authentication refuses to
 * start unless authenticateUser (the biometric sensor's word to the key store) came within the
 * key's validity. Install it with DeviceKeyStore.install().
 */
package nativeside;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.UserNotAuthenticatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

/**
 * Holds key pairs in one static map keyed by alias, which every generator and store instance
 * shares, so an entry stays until engineDeleteEntry removes it.
 */
public final class DeviceKeyStore extends Provider {
    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();
    private static volatile long userAuthenticatedAt = Long.MIN_VALUE / 2;

    private DeviceKeyStore() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the device key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new DeviceKeyStore());
            Provider ciphers = new Provider("AndroidKeyStoreBCWorkaround", "1.0", "the key store's own cipher") { };
            ciphers.put("Cipher.RSA/ECB/PKCS1Padding", KeyCipher.class.getName());
            ciphers.put("Cipher.RSA/ECB/PKCS1Padding SupportedKeyClasses", StorePrivateKey.class.getName() + "|" + StorePublicKey.class.getName());
            Security.insertProviderAt(ciphers, 1);
        }
    }

    /** The user passed a strong biometric check just now. */
    public static void authenticateUser() {
        userAuthenticatedAt = System.currentTimeMillis();
    }

    /** A public key of the store. */
    static final class StorePublicKey implements RSAPublicKey {
        final RSAPublicKey key;

        StorePublicKey(RSAPublicKey key) {
            this.key = key;
        }

        @Override public BigInteger getModulus() { return key.getModulus(); }
        @Override public BigInteger getPublicExponent() { return key.getPublicExponent(); }
        @Override public String getAlgorithm() { return key.getAlgorithm(); }
        @Override public String getFormat() { return key.getFormat(); }
        @Override public byte[] getEncoded() { return key.getEncoded(); }
    }

    /** A private key of the store; its bytes never leave it. */
    static final class StorePrivateKey implements PrivateKey {
        final PrivateKey key;
        final boolean userAuthenticationRequired;
        final int validitySeconds;

        StorePrivateKey(PrivateKey key, boolean userAuthenticationRequired, int validitySeconds) {
            this.key = key;
            this.userAuthenticationRequired = userAuthenticationRequired;
            this.validitySeconds = validitySeconds;
        }

        @Override public String getAlgorithm() { return key.getAlgorithm(); }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    /** RSA with PKCS#1 padding on the store's keys. */
    public static final class KeyCipher extends CipherSpi {
        private final Cipher rsa;

        public KeyCipher() throws GeneralSecurityException {
            rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            if (key instanceof StorePublicKey) {
                rsa.init(opmode, ((StorePublicKey) key).key, random);
                return;
            }
            // A key whose validity is -1 (authentication on each use) always fails here, even just
            // after authenticateUser, while the device's key store lets init succeed and asks for
            // authentication through the operation.
            StorePrivateKey own = (StorePrivateKey) key;
            if (own.userAuthenticationRequired
                    && System.currentTimeMillis() - userAuthenticatedAt > own.validitySeconds * 1000L) {
                throw new UserNotAuthenticatedException();
            }
            rsa.init(opmode, own.key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
            engineInit(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
            engineInit(opmode, key, random);
        }

        @Override protected byte[] engineUpdate(byte[] input, int offset, int length) { return rsa.update(input, offset, length); }

        @Override
        protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset) throws javax.crypto.ShortBufferException {
            return rsa.update(input, offset, length, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int length) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return rsa.doFinal(input, offset, length);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outputOffset)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return rsa.doFinal(input, offset, length, output, outputOffset);
        }

        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) { }
        @Override protected int engineGetBlockSize() { return 0; }
        @Override protected int engineGetOutputSize(int inputLen) { return rsa.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return null; }
        @Override protected AlgorithmParameters engineGetParameters() { return null; }
    }

    /** A certificate that only carries its public key. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        /**
         * Gives the public key's encoding, not the DER bytes of a certificate as the device's
         * X.509 certificate does.
         */
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        /**
         * Checks nothing, where the device's certificate verify checks the signature.
         */
        @Override public void verify(PublicKey key) { }
        @Override public void verify(PublicKey key, String sigProvider) { }
        @Override public String toString() { return "KeyCertificate " + key.getAlgorithm(); }
        @Override public PublicKey getPublicKey() { return key; }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize = 2048;
        private boolean userAuthenticationRequired;
        private int validitySeconds;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            keySize = keysize;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params instanceof KeyPairGeneratorSpec) {
                alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
                // A requested size below the current one (2048 by default) still gives 2048 here,
                // while the device makes the size asked for.
                keySize = Math.max(((KeyPairGeneratorSpec) params).getKeySize(), keySize);
                return;
            }
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            // Purposes, digests and paddings of the spec are ignored, so these keys serve any
            // operation, while the device refuses uses the spec did not allow.
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0) {
                keySize = spec.getKeySize();
            }
            userAuthenticationRequired = spec.isUserAuthenticationRequired();
            validitySeconds = spec.getUserAuthenticationValidityDurationSeconds();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(keySize);
                KeyPair pair = rsa.generateKeyPair();
                PublicKey publicKey = new StorePublicKey((RSAPublicKey) pair.getPublic());
                PrivateKey privateKey = new StorePrivateKey(pair.getPrivate(), userAuthenticationRequired, validitySeconds);
                if (alias != null) {
                    ENTRIES.put(alias, new KeyStore.PrivateKeyEntry(privateKey,
                            new Certificate[]{new KeyCertificate(publicKey)}));
                }
                return new KeyPair(publicKey, privateKey);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * Ignores its arguments; the device's store rejects a non-null stream.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
        /**
         * Does nothing, where the device's store throws UnsupportedOperationException.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        /**
         * Null here, where the device gives the entry's creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            return ENTRIES.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificate();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyStore.PrivateKeyEntry> entry : ENTRIES.entrySet()) {
                if (entry.getValue().getCertificate().equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the key pair generator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the key pair generator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("keys are made by the key pair generator");
        }
    }
}
