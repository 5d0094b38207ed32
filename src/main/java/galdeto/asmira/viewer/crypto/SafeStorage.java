/*
 * Keeps string and byte-array values in the default shared preferences. On API 23 and up each
 * value is encrypted with AES-GCM under an Android Keystore key whose alias is the value's key,
 * and stored Base64-encoded under the bare key with its IV under an IV-prefixed key. On older
 * APIs, or when encryption throws, the value goes as plain text under a simple-prefixed key. Reads
 * check the plain entry first and fall back to decrypting, so a successful encrypted store removes
 * any plain entry, while a plain fallback shadows an older encrypted one. The instance is a
 * process-wide singleton that must first be created through getInstance(Context).
 */
package galdeto.asmira.viewer.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import timber.log.Timber;

public class SafeStorage {

    /**
     * Set by the first getInstance(Context) and never replaced afterwards.
     */
    private static SafeStorage instance = null;
    /**
     * These prefixes give each key separate preference entries for its IV and for its plain copy,
     * apart from the ciphertext held under the bare key.
     */
    private static final String MAGIC_IV_KEY_PREFIX = "iVkEyPrEfIx2083592832@#%%2378390_";
    private static final String MAGIC_SIMPLE_KEY_PREFIX = "sImPlE8240572%420SDF1823$*9232BF3_";

    /**
     * Default shared preferences of the context given at first creation; all three entry kinds for
     * a key live here.
     */
    private SharedPreferences prefs;

    /**
     * Later calls ignore c and return the instance built by the first.
     */
    public static SafeStorage getInstance(Context c) {
        if (instance == null) {
            instance = new SafeStorage(c);
        }
        return instance;
    }

    /**
     * Returns null with an error log until getInstance(Context) has run once, so callers must
     * check, as the adapter's lock-icon lookup does.
     */
    public static SafeStorage getInstance() {
        if (instance == null) {
            Timber.e("SafeStorage isn't yet initialised, you can't call getInstance() without context yet!");
            return null;
        }
        return instance;
    }

    private SafeStorage(Context c) {
        Timber.i("Setting up KeyStore service now");

        prefs = PreferenceManager.getDefaultSharedPreferences(c);
    }

    private void setPreference(String key, String value) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so a following getPreference sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    private String getPreference(String key) {
        return prefs.getString(key, null);
    }

    /**
     * Encrypts on API 23 and up and records the ciphertext and its IV. On older APIs, or if any
     * step of encryption throws, the value is kept as plain text under the simple prefix instead.
     */
    public void storeString(String key, String value) {
        boolean stored = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            EnCryptor enc = new EnCryptor();
            try {
                // Creates a new Keystore key whose alias equals the preference key.
                byte[] encryptedText = enc.encryptText(key, value);
                // Now store the encrypted data to prefs
                Timber.d("Storing encrypted data to prefs for Android version >= 23");
                // Base64.DEFAULT inserts line breaks; the retrieve methods decode with the same
                // flag.
                setPreference(key, Base64.encodeToString(encryptedText, Base64.DEFAULT));
                // And now storing the IV is kind of important too!
                setPreference(MAGIC_IV_KEY_PREFIX + key, Base64.encodeToString(enc.getIv(), Base64.DEFAULT));
                // An earlier unencrypted value would be read before this one, so it goes.
                prefs.edit().remove(MAGIC_SIMPLE_KEY_PREFIX + key).apply();

                stored = true;
            } catch (UnrecoverableEntryException | IllegalBlockSizeException | BadPaddingException | SignatureException | InvalidAlgorithmParameterException | IOException | InvalidKeyException | NoSuchPaddingException | NoSuchProviderException | KeyStoreException | NoSuchAlgorithmException e) {
                Timber.w("Exception encrypting data. Will store plain to keystore");
                e.printStackTrace();
            }
        }

        // If we got here and we don't want to/can't store in Keystore, so let's just store plain text in local storage
        if (!stored) {
            Timber.d("Storing data straight to prefs for older Android version < 23");
            setPreference(MAGIC_SIMPLE_KEY_PREFIX + key, value);
        }
    }

    /**
     * Same flow as storeString for raw bytes; the plain fallback is Base64-encoded because it is
     * kept as a string preference.
     */
    public void storeByteArray(String key, byte[] value) {
        boolean stored = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            EnCryptor enc = new EnCryptor();
            try {
                byte[] encryptedBytes = enc.encryptByteArray(key, value);
                // Now store the encrypted data to prefs
                Timber.d("Storing encrypted data to prefs for Android version >= 23");
                setPreference(key, Base64.encodeToString(encryptedBytes, Base64.DEFAULT));
                // And now storing the IV is kind of important too!
                setPreference(MAGIC_IV_KEY_PREFIX + key, Base64.encodeToString(enc.getIv(), Base64.DEFAULT));
                // An earlier unencrypted value would be read before this one, so it goes.
                prefs.edit().remove(MAGIC_SIMPLE_KEY_PREFIX + key).apply();

                stored = true;
            } catch (UnrecoverableEntryException | IllegalBlockSizeException | BadPaddingException | SignatureException | InvalidAlgorithmParameterException | IOException | InvalidKeyException | NoSuchPaddingException | NoSuchProviderException | KeyStoreException | NoSuchAlgorithmException e) {
                Timber.w("Exception encrypting data. Will store plain to keystore");
                e.printStackTrace();
            }
        }

        // If we got here and we don't want to/can't store in Keystore, so let's just store plain text (Base64-ified) in local storage
        if (!stored) {
            Timber.d("Storing data straight to prefs for older Android version < 23");
            setPreference(MAGIC_SIMPLE_KEY_PREFIX + key, Base64.encodeToString(value, Base64.DEFAULT));
        }
    }

    /**
     * Returns the plain entry if there is one, else decrypts the encrypted entry on API 23 and up,
     * else null. Both ciphertext and IV must exist; if either is missing, or decryption throws,
     * the result is null.
     */
    @Nullable
    public String retrieveString(String key) {
        // First check if we have a simple password stored
        String ret = getPreference(MAGIC_SIMPLE_KEY_PREFIX + key);

        if (ret == null) {
            // Now check if we have an encrypted password stored
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String encryptedText = getPreference(key);
                String iVStr = getPreference(MAGIC_IV_KEY_PREFIX + key);
                if (encryptedText == null || iVStr == null) {
                    ret = null;
                } else {
                    // Now attempt to decrypt it
                    try {
                        DeCryptor deCryptor = new DeCryptor();
                        ret = deCryptor.decryptDataString(key, Base64.decode(encryptedText, Base64.DEFAULT),
                                Base64.decode(iVStr, Base64.DEFAULT));
                    } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | InvalidKeyException | UnrecoverableEntryException | InvalidAlgorithmParameterException | BadPaddingException | NoSuchPaddingException | IllegalBlockSizeException | NoSuchProviderException e) {
                        Timber.e("Failed to decrypt stored encrypted data for key %s", key);
                        e.printStackTrace();
                        ret = null;
                    }
                }
            }
        }

        // A stored empty string counts as missing: "" gives null, "abc" gives "abc".
        return (ret == null || ret.length() > 0 ? ret : null);
    }

    /**
     * Byte-array counterpart of retrieveString; a plain entry is Base64-decoded before it is
     * returned.
     */
    public byte[] retrieveByteArray(String key) {
        byte[] ret = null;
        String b64data = getPreference(MAGIC_SIMPLE_KEY_PREFIX + key);
        if (b64data != null) {
            // Malformed Base64 here makes Base64.decode throw IllegalArgumentException, which this
            // method does not catch.
            ret = Base64.decode(b64data, Base64.DEFAULT);
            Timber.d("Retrieved data straight from prefs for older Android version < 23");
        } else {
            // Now check if we have an encrypted password stored
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String encryptedText = getPreference(key);
                String iVStr = getPreference(MAGIC_IV_KEY_PREFIX + key);
                if (encryptedText == null || iVStr == null) {
                    ret = null;
                } else {
                    // Now attempt to decrypt it
                    try {
                        DeCryptor deCryptor = new DeCryptor();
                        ret = deCryptor.decryptDataBytes(key, Base64.decode(encryptedText, Base64.DEFAULT),
                                Base64.decode(iVStr, Base64.DEFAULT));
                    } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | InvalidKeyException | UnrecoverableEntryException | InvalidAlgorithmParameterException | BadPaddingException | NoSuchPaddingException | IllegalBlockSizeException | NoSuchProviderException e) {
                        Timber.e("Failed to decrypt stored encrypted data for key %s", key);
                        e.printStackTrace();
                        ret = null;
                    }
                }
            }
        }

        // A zero-length result counts as missing, the same as no entry.
        return (ret == null || ret.length > 0 ? ret : null);
    }

    /** Removes the given value from all storage
     *
     * @return true if anything was removed
     */
    public boolean removeValue(String key) {
        boolean removed = false;
        // First check if we have a simple password stored
        String prefsStored = getPreference(MAGIC_SIMPLE_KEY_PREFIX + key);
        if (prefsStored != null && prefsStored.length() > 0) {
            // Yes, unencrypted saved prefs for this password so can happily remove
            prefs.edit().remove(MAGIC_SIMPLE_KEY_PREFIX + key).apply();
            removed = true;
        }

        // Now check if we have an encrypted password stored
        String encryptedText = getPreference(key);
        if (encryptedText != null && encryptedText.length() > 0) {
            prefs.edit().remove(key).apply();
            // The IV goes together with its ciphertext, since neither can be decrypted without the
            // other.
            prefs.edit().remove(MAGIC_IV_KEY_PREFIX + key).apply();
            removed = true;
        }

        return removed;
    }

    /**
     * Every use in this class sits behind a check for API 23. Each instance keeps the IV and the
     * output of its last encryption, so getIv must be read after encrypting.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    static class EnCryptor {
        private byte[] encryption;
        /**
         * Read from the cipher after init; decryption needs these exact bytes, so storeString and
         * storeByteArray save them beside the ciphertext.
         */
        private byte[] iv;

        private static final String TRANSFORMATION = "AES/GCM/NoPadding";
        private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

        EnCryptor() {
        }

        byte[] encryptText(final String alias, final String textToEncrypt) throws
                UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException,
                NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IOException,
                InvalidAlgorithmParameterException, SignatureException, BadPaddingException,
                IllegalBlockSizeException {

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            SecretKey secretKey = getSecretKey(alias);

            // Initialising without parameters lets the cipher choose a fresh random IV, which is
            // read back on the next line.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            iv = cipher.getIV();

            // UTF-8 here matches the decoding in DeCryptor.decryptDataString; GCM appends its
            // authentication tag to the returned bytes.
            return (encryption = cipher.doFinal(textToEncrypt.getBytes(StandardCharsets.UTF_8)));
        }

        byte[] encryptByteArray(final String alias, final byte[] bytes) throws
                UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException,
                NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IOException,
                InvalidAlgorithmParameterException, SignatureException, BadPaddingException,
                IllegalBlockSizeException {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            SecretKey secretKey = getSecretKey(alias);

            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            iv = cipher.getIV();

            return (encryption = cipher.doFinal(bytes));
        }

        /**
         * Generates a new AES key under alias on every call, limited to GCM with no padding and
         * usable for both encryption and decryption; it does not look up an existing key.
         */
        @Nullable
        private SecretKey getSecretKey(final String alias) throws NoSuchAlgorithmException,
                NoSuchProviderException, InvalidAlgorithmParameterException {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            keyGenerator.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            return keyGenerator.generateKey();
        }

        byte[] getEncryption() {
            return encryption;
        }

        byte[] getIv() {
            return iv;
        }
    }

    /**
     * Opens the Android Keystore when constructed and decrypts with the key stored under alias,
     * returning null when there is no such key.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    static class DeCryptor {
        private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
        private static final String TRANSFORMATION = "AES/GCM/NoPadding";
        private KeyStore keyStore;

        DeCryptor() throws CertificateException, NoSuchAlgorithmException, KeyStoreException,
                IOException {
            initKeyStore();
        }

        private void initKeyStore() throws KeyStoreException, CertificateException,
                NoSuchAlgorithmException, IOException {
            keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            // The Android Keystore takes no input stream, so it is loaded with null.
            keyStore.load(null);
        }

        String decryptDataString(final String alias, final byte[] encryptedBytes, final byte[] iv)
                throws UnrecoverableEntryException, NoSuchAlgorithmException,
                KeyStoreException, NoSuchProviderException, NoSuchPaddingException,
                InvalidKeyException, IOException, BadPaddingException,
                IllegalBlockSizeException, InvalidAlgorithmParameterException {
            final SecretKey key = getSecretKey(alias);
            if (key == null) {
                return null;
            }
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // 128 is the tag length in bits, so the last 16 bytes of encryptedBytes are the tag
            // that doFinal checks; a wrong key or IV, or altered data, makes it throw
            // AEADBadTagException, a kind of BadPaddingException.
            final GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, key, spec);
            return new String(cipher.doFinal(encryptedBytes), StandardCharsets.UTF_8);
        }

        byte[] decryptDataBytes(final String alias, final byte[] encryptedBytes, final byte[] iv)
                throws UnrecoverableEntryException, NoSuchAlgorithmException,
                KeyStoreException, NoSuchProviderException, NoSuchPaddingException,
                InvalidKeyException, IOException, BadPaddingException,
                IllegalBlockSizeException, InvalidAlgorithmParameterException {
            final SecretKey key = getSecretKey(alias);
            if (key == null) {
                return null;
            }
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            final GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, key, spec);
            return cipher.doFinal(encryptedBytes);
        }

        @Nullable
        private SecretKey getSecretKey(final String alias) throws NoSuchAlgorithmException,
                UnrecoverableEntryException, KeyStoreException {
            // getEntry gives null when the alias is absent; the cast assumes that any entry under
            // it holds a secret key.
            KeyStore.SecretKeyEntry ske = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);
            return (ske != null ? ske.getSecretKey() : null);
        }
    }
}
