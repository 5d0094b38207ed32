/*
 * Exercises SafeStorage's store, retrieve and remove calls for strings and byte arrays on the
 * instance from TestSupport.setUp. The last test first stores values while no AndroidKeyStore
 * provider is registered. It then registers an in-memory provider under that name, stores new
 * values and checks they are the ones read back. The provider is removed in finally so later tests
 * run without it. InMemoryKeyStore offers only an AES key generator and a key store, and both read
 * and write one static map of aliases to keys.
 */
package galdeto.asmira.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.security.keystore.KeyGenParameterSpec;

import galdeto.asmira.viewer.crypto.SafeStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** SafeStorage's public calls, as the app uses it for passwords. */
@RunWith(RobolectricTestRunner.class)
public class SafeStorageTest {
    private SafeStorage storage;

    @Before
    public void setUp() throws Exception {
        storage = TestSupport.setUp();
    }

    @Test
    public void storesRetrievesAndRemovesStringsAndBytes() {
        storage.storeString("password", "secret");
        storage.storeByteArray("token", new byte[] {1, 2, 3});
        assertEquals("secret", storage.retrieveString("password"));
        assertArrayEquals(new byte[] {1, 2, 3}, storage.retrieveByteArray("token"));

        // Storing again under the same key replaces the earlier value.
        storage.storeString("password", "changed");
        assertEquals("changed", storage.retrieveString("password"));

        // removeValue returns true for each key that held a value; the next test shows false for a
        // key never stored.
        assertTrue(storage.removeValue("password"));
        assertTrue(storage.removeValue("token"));
        assertNull(storage.retrieveString("password"));
        assertNull(storage.retrieveByteArray("token"));
    }

    @Test
    public void emptyAndMissingValuesReadAsNothing() {
        // An empty string and a zero-length array store without error but read back as null, so a
        // caller cannot tell them apart from a missing key.
        storage.storeString("empty", "");
        storage.storeByteArray("none", new byte[0]);
        assertNull(storage.retrieveString("empty"));
        assertNull(storage.retrieveByteArray("none"));
        assertNull(storage.retrieveString("never stored"));
        assertFalse(storage.removeValue("never stored"));
    }

    @Test
    public void encryptedValueReplacesAnEarlierPlainOne() {
        storage.storeString("password", "old"); // no AndroidKeyStore yet, so stored plain
        storage.storeByteArray("token", new byte[] {1});
        // addProvider places the provider at the end of the list; services registered under the
        // name AndroidKeyStore are found through it.
        Security.addProvider(new InMemoryKeyStore());
        try {
            storage.storeString("password", "new");
            storage.storeByteArray("token", new byte[] {2});
            assertEquals("new", storage.retrieveString("password"));
            assertArrayEquals(new byte[] {2}, storage.retrieveByteArray("token"));
        } finally {
            // Removal by name means later tests in this JVM no longer see the provider.
            Security.removeProvider("AndroidKeyStore");
        }
    }

    /** The two services of the Android Keystore that SafeStorage uses, with AES keys held in memory. */
    public static final class InMemoryKeyStore extends Provider {
        /**
         * Static so that the separate Generator and Store objects the JCA creates share one set of
         * keys.
         */
        static final Map<String, SecretKey> keys = new HashMap<>();

        InMemoryKeyStore() {
            super("AndroidKeyStore", "1", "test keys");
            // Services are registered by class name, and the JCA creates them by reflection, which
            // is why both classes are public and static with default constructors.
            put("KeyGenerator.AES", Generator.class.getName());
            put("KeyStore.AndroidKeyStore", Store.class.getName());
        }

        public static final class Generator extends KeyGeneratorSpi {
            private String alias;
            /**
             * Only the alias is taken from the KeyGenParameterSpec. Every key made here is a
             * random 16-byte (128-bit) AES key, whatever the spec asks for.
             */
            @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) { alias = ((KeyGenParameterSpec) spec).getKeystoreAlias(); }
            @Override protected void engineInit(SecureRandom random) { }
            @Override protected void engineInit(int keySize, SecureRandom random) { }
            /**
             * The key goes into the map under the alias so Store can find it, and the same object
             * is returned.
             */
            @Override protected SecretKey engineGenerateKey() {
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                keys.put(alias, new SecretKeySpec(bytes, "AES"));
                return keys.get(alias);
            }
        }

        public static final class Store extends KeyStoreSpi {
            /**
             * Returns a secret-key entry for a known alias and null otherwise, so a caller can
             * tell whether a key already exists.
             */
            @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) { return keys.containsKey(alias) ? new KeyStore.SecretKeyEntry(keys.get(alias)) : null; }
            /**
             * Loading does nothing because the static map is the whole store.
             */
            @Override public void engineLoad(InputStream stream, char[] password) { }
            @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
            @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
            @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
            @Override public int engineSize() { return keys.size(); }
            /**
             * Certificate lookups return null, and the write and delete calls below do nothing;
             * only generated secret keys live in this store.
             */
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
            @Override public Date engineGetCreationDate(String alias) { return null; }
            @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
            @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
            @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
            @Override public void engineDeleteEntry(String alias) { }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
            @Override public void engineStore(OutputStream stream, char[] password) { }
        }
    }
}
