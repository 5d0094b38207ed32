package galdeto.asmira.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import galdeto.asmira.viewer.crypto.SafeStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14: SafeStorage's public calls, as the app uses it for passwords. */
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

        storage.storeString("password", "changed");
        assertEquals("changed", storage.retrieveString("password"));

        assertTrue(storage.removeValue("password"));
        assertTrue(storage.removeValue("token"));
        assertNull(storage.retrieveString("password"));
        assertNull(storage.retrieveByteArray("token"));
    }

    @Test
    public void emptyAndMissingValuesReadAsNothing() {
        storage.storeString("empty", "");
        storage.storeByteArray("none", new byte[0]);
        assertNull(storage.retrieveString("empty"));
        assertNull(storage.retrieveByteArray("none"));
        assertNull(storage.retrieveString("never stored"));
        assertFalse(storage.removeValue("never stored"));
    }
}
