package com.mellevel.spkv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.QueuedWork;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SpKVTest {

    public static class Sign {
        int minutes;
        String day;
    }

    @Before
    public void setUp() {
        SpKV.initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * Flushes pending writes and drops the framework's in-memory preference copies, as a process
     * restart would, so the next open reads from disk.
     */
    private static void restartProcess() throws Exception {
        QueuedWork.waitToFinish();
        Field cache = Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    @Test
    public void everyKindOfValueIsKeptAfterTheStoreIsReopened() throws Exception {
        SpKV kv = SpKV.openWithId("spkv_test_store");
        Set<String> tokens = new HashSet<>(Set.of("a", "b"));
        Sign sign = new Sign();
        sign.minutes = 30;
        sign.day = "2026-12-12";
        kv.encode("bool", true);
        kv.encode("int", 42);
        kv.encode("long", 1L << 40);
        kv.encode("string", "value");
        kv.encode("set", tokens);
        kv.putObject("object", sign);
        kv.edit().putInt("edited", 7).putString("edited_text", "x").apply();

        restartProcess();
        SpKV reopened = SpKV.openWithId("spkv_test_store");

        assertTrue(reopened.decodeBool("bool"));
        assertEquals(42, reopened.decodeInt("int"));
        assertEquals(1L << 40, reopened.decodeLong("long"));
        assertEquals("value", reopened.decodeString("string"));
        assertEquals(tokens, reopened.decodeStringSet("set"));
        Sign read = reopened.getObject("object", Sign.class);
        assertEquals(30, read.minutes);
        assertEquals("2026-12-12", read.day);
        assertEquals(7, reopened.decodeInt("edited"));
        assertEquals("x", reopened.decodeString("edited_text"));
    }

    @Test
    public void storesWithDifferentIdsAreSeparate() {
        SpKV.openWithId("spkv_test_a").encode("k", "from a");
        assertNull(SpKV.openWithId("spkv_test_b").decodeString("k"));
        assertEquals("from a", SpKV.openWithId("spkv_test_a").decodeString("k"));
    }

    @Test
    public void unsetOrRemovedKeysReadAsTheDefault() {
        SpKV kv = SpKV.openWithId("spkv_test_defaults");
        kv.encode("gone", 5);
        kv.removeValueForKey("gone");
        assertEquals(0, kv.decodeInt("gone"));
        assertEquals(9, kv.decodeInt("gone", 9));
        assertEquals(-1L, kv.decodeLong("missing", -1L));
        assertFalse(kv.decodeBool("missing"));
        assertTrue(kv.decodeBool("missing", true));
        assertEquals("d", kv.decodeString("missing", "d"));
        assertNull(kv.decodeStringSet("missing"));
        assertNull(kv.getObject("missing", Sign.class));
    }

    /** An int written under a key is read back by the long reader, and the other way round. */
    @Test
    public void numbersReadBackWhateverWidthTheyWereWrittenWith() {
        SpKV kv = SpKV.openWithId("spkv_test_numbers");
        kv.encode("count", 3);
        kv.encode("stamp", 5L);
        assertEquals(3L, kv.decodeLong("count"));
        assertEquals(5, kv.decodeInt("stamp"));
    }

    @Test
    public void changingADecodedSetDoesNotChangeTheStoredOne() {
        SpKV kv = SpKV.openWithId("spkv_test_sets");
        kv.encode("ids", new HashSet<>(Set.of("one")));
        Set<String> read = kv.decodeStringSet("ids");
        read.add("two");
        assertEquals(Set.of("one"), kv.decodeStringSet("ids"));
    }

    @Test
    public void importFromCopiesLegacyPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("legacy_prefs", Context.MODE_PRIVATE).edit()
                .putInt("launch_times", 4).putString("name", "old").commit();
        SpKV kv = SpKV.openWithId("spkv_test_import");
        kv.importFrom(context.getSharedPreferences("legacy_prefs", Context.MODE_PRIVATE));
        assertEquals(4, kv.decodeInt("launch_times"));
        assertEquals("old", kv.decodeString("name"));
    }
}
