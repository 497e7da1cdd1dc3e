/*
 * Bridges native code to the Android key store and biometric prompt. Credentials are encrypted
 * with the public half of an RSA pair, and the private half decrypts them only after a strong
 * biometric check succeeds. Each request carries a CallbackGuard that is handed back unchanged to
 * one of the native reply methods, along with a state code from SUCCESS to BIOMETRIC_ERROR. A
 * single shared Cipher holds state between steps, so initCipherWithKeyFromAlias must set its mode
 * and key right before each doFinal. setAppActivity must run before the prompt methods, and the
 * decrypt step runs inside the prompt's success callback.
 */
package mx.welvavan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.cocos2dx.beldabex.AppActivity;
import org.cocos2dx.beldabex.BiometricDialogFragment;
import org.cocos2dx.beldabex.CallbackGuard;

/**
 * Used as one shared instance obtained through getInstance.
 */
public class BiometricAccessImplAndroid {

    FingerprintManager mFingerprintManager = (FingerprintManager) AppActivity.getContext().getSystemService(Context.FINGERPRINT_SERVICE);
    /**
     * Must be loaded with load(null) before entries are read; initCipherWithKeyFromAlias and the
     * delete steps do this themselves.
     */
    KeyStore mKeyStore = null;
    KeyPairGenerator mKeyGenerator;
    /**
     * RSA/ECB/PKCS1 cipher shared by every credential method. Its mode and key are whatever the
     * latest initCipherWithKeyFromAlias call set, so an init must come directly before each group
     * of doFinal calls.
     */
    Cipher mCipher = null;
    private static final String KEY_NAME = "mx_auth";
    private static final String BIOMETRIC_FRAGMENT_TAG = "BiometricDialogFragment";
    /**
     * How long a strong biometric check unlocks a private key. Each credential takes two RSA
     * operations, which one check must cover.
     */
    private static final int KEY_UNLOCK_SECONDS = 5;
    BiometricPrompt biometricPrompt;
    BiometricPrompt.PromptInfo promptInfo;
    /**
     * Holds plain values after encryptCredentials, but the Base64 ciphertexts after
     * authenticateForCredentials, which biometricPromptCallback later decodes and decrypts.
     */
    private String login = "";
    private String password = "";
    /**
     * Static and set by setAppActivity. While it is null, the prompt methods throw inside their
     * try blocks and report failure, and the availability checks report false or NONE.
     */
    protected static AppActivity appActivity;

    protected static BiometricAccessImplAndroid instance = null;

    // Biometric Event
    public static final int SUCCESS = 0;
    /**
     * Sent as plain ints to the native callbacks, so these values must match the ones the native
     * side expects.
     */
    public static final int FAILED = 1;
    public static final int CANCELED = 2;
    public static final int LOCKED = 3;
    public static final int BIOMETRIC_ERROR = 4;


    // Biometric type
    public static final int FINGERPRINT = 0;
    /**
     * Values returned by getBiometricType.
     */
    public static final int FACE = 1;
    public static final int NONE = 2;
    public static final int BOTH = 3;


    /**
     * If the key store or key pair generator lookup fails, the error is only printed and those
     * fields stay null. A missing cipher transform throws instead, and getInstance turns that into
     * a null return.
     */
    protected BiometricAccessImplAndroid() {
        try {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_RSA + "/"
                    + KeyProperties.BLOCK_MODE_ECB + "/"
                    + KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

    }

    /**
     * If the constructor throws, null is returned and instance stays unset, so the next call tries
     * again.
     */
    public static BiometricAccessImplAndroid getInstance() {
        synchronized (BiometricAccessImplAndroid.class) {
            try {
                if (instance == null) {
                    instance = new BiometricAccessImplAndroid();
                }
                return instance;
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static void setAppActivity(AppActivity activity) {
        appActivity = activity;
    }


    /**
     * Generates a pair only when the alias is absent, so an existing pair is reused. Callers that
     * need a fresh key delete the entry first. The certificate runs from now to one year ahead.
     * The private key decrypts only for KEY_UNLOCK_SECONDS after a strong biometric check; the
     * public key encrypts freely. Errors are only printed, so a missing key shows up later as
     * initCipherWithKeyFromAlias returning false.
     */
    public void createKeyWithAlias(String keyName) {
        try {
            if (!mKeyStore.containsAlias(keyName)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 1);
                // The pair serves both directions: the public key wraps credentials and the
                // private key unwraps them after a prompt.
                KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(keyName,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setCertificateSubject(new X500Principal("CN=MX, O=Android Authority"))
                        .setCertificateSerialNumber(BigInteger.ONE)
                        .setCertificateNotBefore(start.getTime())
                        .setCertificateNotAfter(end.getTime())
                        .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .setUserAuthenticationRequired(true)
                        .setUserAuthenticationValidityDurationSeconds(KEY_UNLOCK_SECONDS)
                        .build();
                KeyPairGenerator kpGenerator = KeyPairGenerator
                        .getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                // Generating stores the pair under keyName in AndroidKeyStore, which is where
                // initCipherWithKeyFromAlias later looks it up.
                kpGenerator.initialize(spec);
                kpGenerator.generateKeyPair();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Points mCipher at the pair stored under alias and returns false only when no entry exists.
     * Every other key store or key failure is rethrown as a RuntimeException.
     */
    private boolean initCipherWithKeyFromAlias(int mode, String alias) {
        if (mode != Cipher.ENCRYPT_MODE && mode != Cipher.DECRYPT_MODE) {
            throw new IllegalArgumentException(String.format(
                    "Invalid mode (%d)!  Use one of Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE", mode
            ));
        }

        Key key;

        try {
            // AndroidKeyStore is loaded with a null stream and no password.
            mKeyStore.load(null);

            // The cast expects an asymmetric entry, as createKeyWithAlias makes. A null protection
            // parameter is what AndroidKeyStore accepts here.
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry)mKeyStore.getEntry(alias, null);

            if (entry == null) {
                return false;
            }

            // Decrypting uses the private key, so the init below throws unless a strong biometric
            // check happened within KEY_UNLOCK_SECONDS.
            if (mode == Cipher.ENCRYPT_MODE) {
                key = mKeyStore.getCertificate(alias).getPublicKey();
                mCipher.init(mode, key);
            } else {
                key = entry.getPrivateKey();
                mCipher.init(mode, key);
            }

        } catch (KeyStoreException | CertificateException | UnrecoverableEntryException
                | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
            // UserNotAuthenticatedException is an InvalidKeyException, so an expired unlock also
            // ends up here as a RuntimeException.
            throw new RuntimeException("Failed to initialize Cipher " + e.getLocalizedMessage(), e);
        }

        return true;
    }

    /**
     * Uses the no-argument canAuthenticate. Any status other than BIOMETRIC_SUCCESS, such as no
     * enrolled biometrics, yields false.
     */
    public boolean hasBiometricAvailable(CallbackGuard callbackGuard) {
        try {
            return appActivity != null && BiometricManager.from(appActivity).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Based only on declared hardware features, not on whether biometrics are enrolled. A device
     * reporting neither feature gets FINGERPRINT; NONE comes only from a missing activity or a
     * lookup that throws.
     */
    public int getBiometricType(CallbackGuard callbackGuard) {
        try {
            if (appActivity != null) {
                boolean biometricOrFingerprint = appActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
                boolean biometricOrFace = appActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FACE);
                if (biometricOrFace && biometricOrFingerprint) {
                    return BOTH;
                } else if (biometricOrFace) {
                    return FACE;
                } else {
                    return FINGERPRINT;
                }
            } else {
                return NONE;
            }
        } catch (Exception e) {
            return NONE;
        }
    }

    /**
     * An empty or null login or password, or a key store failure, reports failure with empty
     * strings. The KEY_NAME pair is replaced on every call, so ciphertexts from earlier calls no
     * longer decrypt.
     */
    public void encryptCredentials(CallbackGuard callbackGuard,String login, String password) {
        try {
            if (!login.isEmpty() && !password.isEmpty()) {
                this.login = login;
                this.password = password;

                try {
                    // The old pair is deleted so that createKeyWithAlias makes a new one. If the
                    // delete fails it is only printed, and the existing pair is then reused.
                    mKeyStore.load(null);
                    mKeyStore.deleteEntry(KEY_NAME);
                } catch (Exception err) {
                    err.printStackTrace();
                }

                createKeyWithAlias(KEY_NAME);

                // Encryption needs only the public key, so no prompt is shown on this path.
                if (initCipherWithKeyFromAlias(Cipher.ENCRYPT_MODE, KEY_NAME)) {
                    try {
                        // Each value is encrypted as its own RSA block under the same cipher init.
                        // A value too long for one block makes doFinal throw, which is answered as
                        // failure.
                        byte[] encryptedUsername = mCipher.doFinal(login.getBytes());
                        byte[] encryptedPassword = mCipher.doFinal(password.getBytes());
                        // Base64.DEFAULT inserts line breaks, and biometricPromptCallback decodes
                        // with the same flag.
                        encrypt_credentials_callback(callbackGuard, true, Base64.encodeToString(encryptedUsername, Base64.DEFAULT), Base64.encodeToString(encryptedPassword, Base64.DEFAULT));
                    } catch (Exception encErr) {
                        encErr.printStackTrace();
                        encrypt_credentials_callback(callbackGuard, false, "", "");
                    }

                } else {
                    encrypt_credentials_callback(callbackGuard, false, "", "");
                }
            } else {
                encrypt_credentials_callback(callbackGuard, false, "", "");
            }
        } catch (Exception e) {
            encrypt_credentials_callback(callbackGuard, false, "", "");
        }
    }


    /**
     * Expects login and password to be the two Base64 strings encryptCredentials produced. They
     * are kept in the fields, a prompt is shown, and on success biometricPromptCallback decrypts
     * them. An empty value, a null value or a missing activity reports FAILED at once.
     */
    public void authenticateForCredentials(final CallbackGuard callbackGuard,String login, String password) {
        try {
            if (!login.isEmpty() && !password.isEmpty()) {
                this.login = login;
                this.password = password;
                // Makes a pair only if none exists, so the pair created by encryptCredentials is
                // kept.
                createKeyWithAlias(KEY_NAME);
                // A dialog already shown under this tag is reused, so the callbacks and
                // promptBiometric always get a fragment.
                BiometricDialogFragment biometricFragment = (BiometricDialogFragment) appActivity.getSupportFragmentManager().findFragmentByTag(BIOMETRIC_FRAGMENT_TAG);
                if (biometricFragment == null) {
                    biometricFragment = new BiometricDialogFragment();
                    biometricFragment.setInfo(appActivity);
                    biometricFragment.show(appActivity.getSupportFragmentManager(), BIOMETRIC_FRAGMENT_TAG);
                }

                final BiometricDialogFragment finalBiometricFragment = biometricFragment;
                // A rejected attempt reports FAILED without closing the dialog. One prompt can
                // therefore report FAILED several times before a final SUCCESS or error.
                final BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {

                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        // Cancel and lockout codes reach the native side as such; any other error
                        // code, such as a timeout, as BIOMETRIC_ERROR.
                        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON || errorCode == BiometricPrompt.ERROR_USER_CANCELED){
                            biometricPromptCallback(callbackGuard, null, CANCELED);

                        } else if (errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT){
                            biometricPromptCallback(callbackGuard, null, LOCKED);
                        } else {
                            authenticate_for_credentials_callback(callbackGuard, BIOMETRIC_ERROR, "", "");
                        }
                        finalBiometricFragment.dismiss();
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        BiometricPrompt.CryptoObject crypto = result.getCryptoObject();
                        // The decrypt runs inside this callback, right after the check, while the
                        // private key is still unlocked.
                        biometricPromptCallback(callbackGuard, crypto, SUCCESS);
                        finalBiometricFragment.cancel();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        biometricPromptCallback(callbackGuard, null, FAILED);
                    }
                };

                // Posted to the UI thread, so this method returns before the user answers; results
                // arrive later through the callbacks.
                appActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appActivity.promptBiometric(authenticationCallback, finalBiometricFragment, true);
                    }
                });

            } else {
                authenticate_for_credentials_callback(callbackGuard, FAILED, "", "");
            }
        } catch (Exception e) {
            authenticate_for_credentials_callback(callbackGuard, FAILED, "", "");
        }

    }


    /**
     * Maps a prompt outcome to the native credentials callback. SUCCESS decrypts the stored login
     * and password fields, and the other listed states are forwarded as they are with empty
     * strings. BIOMETRIC_ERROR and unknown codes match no case and report nothing, which is why
     * the error path calls the native callback directly.
     */
    public void biometricPromptCallback(CallbackGuard callbackGuard,BiometricPrompt.CryptoObject cryptoObject,int authenticationState) {

        switch (authenticationState) {

            case SUCCESS:
                if (!initCipherWithKeyFromAlias(Cipher.DECRYPT_MODE, KEY_NAME)) {
                    authenticate_for_credentials_callback(callbackGuard, FAILED, "", "");
                    return;
                }

                try {
                    if (!initCipherWithKeyFromAlias(Cipher.DECRYPT_MODE, KEY_NAME)) {
                        authenticate_for_credentials_callback(callbackGuard, FAILED, "", "");
                        return;
                    }

                    // Both fields are Base64-decoded with DEFAULT, as encryptCredentials encoded
                    // them, then decrypted with the private key. A malformed string or an expired
                    // unlock lands in the catch and reports FAILED.
                    byte[] decryptedUsername = mCipher.doFinal(Base64.decode(login, Base64.DEFAULT));
                    byte[] decryptedPassword = mCipher.doFinal(Base64.decode(this.password, Base64.DEFAULT));
                    // new String uses the platform charset, the same one getBytes used in
                    // encryptCredentials.
                    authenticate_for_credentials_callback(callbackGuard, SUCCESS, new String(decryptedUsername), new String(decryptedPassword));
                } catch (Exception e) {
                    e.printStackTrace();
                    authenticate_for_credentials_callback(callbackGuard, FAILED, "", "");
                }
                break;

            case FAILED:
                authenticate_for_credentials_callback(callbackGuard, FAILED, "", "");
                break;
            case CANCELED:
                authenticate_for_credentials_callback(callbackGuard, CANCELED, "", "");
                break;
            case LOCKED:
                authenticate_for_credentials_callback(callbackGuard, LOCKED, "", "");
                break;

        }
    }

    /**
     * No key is involved. Among error codes lockout reaches the native side as LOCKED and any other
     * error but a cancel as BIOMETRIC_ERROR; a cancel only dismisses the dialog.
     */
    public void authenticateForUnlock(final CallbackGuard callbackGuard) {
        try {
            // Reuses a dialog already shown under the tag, as authenticateForCredentials does.
            BiometricDialogFragment biometricFragment = (BiometricDialogFragment) appActivity.getSupportFragmentManager().findFragmentByTag(BIOMETRIC_FRAGMENT_TAG);
            if (biometricFragment == null) {
                biometricFragment = new BiometricDialogFragment();
                biometricFragment.setInfo(appActivity);
                biometricFragment.show(appActivity.getSupportFragmentManager(), BIOMETRIC_FRAGMENT_TAG);
            }

            final BiometricDialogFragment finalBiometricFragment = biometricFragment;
            BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {

                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    if (errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                        authenticate_for_unlock_callback(callbackGuard, LOCKED);
                    } else if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON && errorCode != BiometricPrompt.ERROR_USER_CANCELED) {
                        authenticate_for_unlock_callback(callbackGuard, BIOMETRIC_ERROR);
                    }
                    finalBiometricFragment.dismiss();
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    authenticate_for_unlock_callback(callbackGuard, SUCCESS);
                    finalBiometricFragment.cancel();
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    authenticate_for_unlock_callback(callbackGuard, FAILED);
                }
            };

            // Posted to the UI thread. The native side learns the outcome only through
            // authenticate_for_unlock_callback.
            appActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    appActivity.promptBiometric(authenticationCallback, finalBiometricFragment, false);
                }
            });


        } catch (Exception e) {
            authenticate_for_unlock_callback(callbackGuard, BIOMETRIC_ERROR);
        }

    }


    /**
     * Encrypts one credential under its own alias using a hybrid scheme. The old pair under
     * credential is deleted and a new one made; a random AES-256 key and 16-byte IV are
     * RSA-wrapped, and clean is encrypted with AES-CBC. Returns URL-safe unwrapped Base64 of the
     * key block, IV block and ciphertext in that order, or an empty array on any failure. No
     * prompt is needed because only the public key is used. decryptCredential must later be given
     * the same alias.
     */
    public byte[] encryptCredential(final String credential, byte[] clean) {

        try {
            mKeyStore.load(null);
            mKeyStore.deleteEntry(credential);
        } catch (Exception err) {
            err.printStackTrace();
        }

        try {
            createKeyWithAlias(credential);
            boolean hasEncryptCipher = initCipherWithKeyFromAlias(Cipher.ENCRYPT_MODE, credential);
            if (hasEncryptCipher) {

                // A fresh key and IV are made on every call, so encrypting the same value twice
                // gives different output.
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                Key aes  = generator.generateKey();
                byte[] iv = new byte[16];
                SecureRandom random = new SecureRandom();
                random.nextBytes(iv);
                IvParameterSpec ivSpec = new IvParameterSpec(iv);

                Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                aesCipher.init(Cipher.ENCRYPT_MODE, aes, ivSpec);

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                // The AES key and IV are wrapped as separate RSA blocks. With the default 2048-bit
                // key each block is 256 bytes, which are the fixed offsets
                // promptForDecryptCallback reads.
                byte[] encodedKey = mCipher.doFinal(aes.getEncoded());
                outputStream.write(encodedKey);

                byte[] encodedIV = mCipher.doFinal(iv);
                outputStream.write(encodedIV);

                byte[] encodedCred = aesCipher.doFinal(clean);
                outputStream.write(encodedCred);

                byte[] combined = outputStream.toByteArray();
                // Worked example: a 20-byte credential pads to 32 bytes of AES output, so combined
                // is 256 + 256 + 32 = 544 bytes and the Base64 text is 728 characters, padding
                // kept.
                byte [] encodedCombined = Base64.encode( combined,Base64.URL_SAFE | Base64.NO_WRAP);

                // Just to be paranoid clear the array.
                for (int index = 0; index < encodedKey.length; index++) {
                    encodedKey[index] = 0x0;
                }

                for (int index = 0; index < encodedIV.length; index++) {
                    encodedIV[index] = 0x0;
                }

                for (int index = 0; index < encodedCred.length; index++) {
                    encodedCred[index] = 0x0;
                }

                // This also zeroes the caller's clean array, so callers must not read it after a
                // successful call. If an exception occurs earlier, clean is left as it was.
                for (int index = 0; index < clean.length; index++) {
                    clean[index] = 0x0;
                }

                return encodedCombined;

            } else {
                // Thrown only to reach the catch below, which returns the empty array.
                throw new RuntimeException("Failed to initCipher");
            }
        } catch (Exception err) {
            err.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * Shows a prompt and, on success, has promptForDecryptCallback unwrap encodedCredential with
     * the private key under loginDigest, the alias encryptCredential used. The plaintext, or a
     * state code with null data, reaches the native side through decrypt_callback.
     */
    public void decryptCredential(final CallbackGuard callbackGuard,final String loginDigest, byte[] encodedCredential) {
        try {
            // If no pair exists under loginDigest, a new one is made. A packet wrapped by a
            // different pair then fails to unwrap and reports BIOMETRIC_ERROR.
            createKeyWithAlias(loginDigest);
            BiometricDialogFragment biometricFragment = (BiometricDialogFragment) appActivity.getSupportFragmentManager().findFragmentByTag(BIOMETRIC_FRAGMENT_TAG);
            if (biometricFragment == null) {
                biometricFragment = new BiometricDialogFragment();
                biometricFragment.setInfo(appActivity);
                biometricFragment.show(appActivity.getSupportFragmentManager(), BIOMETRIC_FRAGMENT_TAG);
            }

            final BiometricDialogFragment finalBiometricFragment = biometricFragment;
            final BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {

                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);

                    if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON || errorCode == BiometricPrompt.ERROR_USER_CANCELED){
                        promptForDecryptCallback(callbackGuard, loginDigest, encodedCredential, null, CANCELED);

                    } else if (errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT){
                        promptForDecryptCallback(callbackGuard, loginDigest, encodedCredential, null, LOCKED);
                    } else {
                        decrypt_callback(callbackGuard, BIOMETRIC_ERROR, null);
                    }

                    finalBiometricFragment.dismiss();
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    BiometricPrompt.CryptoObject crypto = result.getCryptoObject();

                    // Unwrapping happens here, right after the check, while the private key is
                    // unlocked.
                    promptForDecryptCallback(callbackGuard, loginDigest, encodedCredential, crypto, SUCCESS);

                    finalBiometricFragment.cancel();
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    promptForDecryptCallback(callbackGuard, loginDigest, encodedCredential, null, FAILED);
                }
            };

            appActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    appActivity.promptBiometric(authenticationCallback, finalBiometricFragment, true);
                }
            });


        } catch (Exception e) {
            decrypt_callback(callbackGuard, BIOMETRIC_ERROR, null);
        }

    }



    /**
     * For SUCCESS, splits the packet at fixed offsets, unwraps the key and IV with the private
     * key, and AES-decrypts the rest; any failure reports BIOMETRIC_ERROR with null data. FAILED,
     * CANCELED and LOCKED are passed through with null data.
     */
    public void promptForDecryptCallback(CallbackGuard callbackGuard,String loginDigest,byte[] encodedCredential,BiometricPrompt.CryptoObject cryptoObject,int authenticationState) {

        switch (authenticationState) {

            case SUCCESS:
                boolean hasDecryptCipher = initCipherWithKeyFromAlias(Cipher.DECRYPT_MODE, loginDigest);
                if (hasDecryptCipher) {
                    try {
                        // Packet layout: RSA-wrapped AES key (256 bytes), RSA-wrapped IV (256 bytes), AES ciphertext
                        byte[] encryptedPacket = Base64.decode(encodedCredential, Base64.URL_SAFE | Base64.NO_WRAP);
                        byte[] encodedKey = Arrays.copyOfRange(encryptedPacket,0,256);
                        byte[] encodedIV = Arrays.copyOfRange(encryptedPacket,256,512);
                        // A packet shorter than 512 bytes makes a copy or an RSA unwrap throw,
                        // which is reported as BIOMETRIC_ERROR. For the 544-byte example the tail
                        // is the 32-byte ciphertext.
                        byte[] encodedCred = Arrays.copyOfRange(encryptedPacket,512,encryptedPacket.length);

                        byte[] key = mCipher.doFinal(encodedKey);
                        byte[] iv = mCipher.doFinal(encodedIV);

                        Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        aesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, key.length, "AES"), new IvParameterSpec(iv));
                        byte[] decodedCredential = aesCipher.doFinal(encodedCred);
                        // The buffers are zeroed after decrypt_callback returns, so the native
                        // side must copy data during the call.
                        decrypt_callback(callbackGuard, SUCCESS, decodedCredential);

                        // Clear it as best we can
                        for (int index = 0; index < key.length; index++) {
                            key[index] = 0x0;
                        }
                        for (int index = 0; index < iv.length; index++) {
                            iv[index] = 0x0;
                        }
                        for (int index = 0; index < decodedCredential.length; index++) {
                            decodedCredential[index] = 0x0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        decrypt_callback(callbackGuard, BIOMETRIC_ERROR, null);
                    }
                } else {
                    decrypt_callback(callbackGuard, BIOMETRIC_ERROR, null);
                }

                break;

            case FAILED:
                decrypt_callback(callbackGuard, FAILED, null);
                break;
            case CANCELED:
                decrypt_callback(callbackGuard, CANCELED, null);
                break;
            case LOCKED:
                decrypt_callback(callbackGuard, LOCKED, null);
                break;
        }
    }

    /**
     * Implemented natively. Each reply carries back the CallbackGuard the request came with.
     */
    protected native void encrypt_credentials_callback(CallbackGuard callbackGuard,boolean result, String login, String password);
    protected native void authenticate_for_credentials_callback(CallbackGuard callbackGuard,int authenticationState, String login, String password);
    protected native void authenticate_for_unlock_callback(CallbackGuard callbackGuard,int authenticationState);
    protected native void decrypt_callback(CallbackGuard callbackGuard,int authenticationState,byte[] data);
    public  interface AuthenticationCallback {
        void finished(CallbackGuard callbackGuard,boolean result,Cipher cipher);

    }

}
