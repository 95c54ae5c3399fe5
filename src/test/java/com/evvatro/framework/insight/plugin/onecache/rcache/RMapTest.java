/*
 * Checks the hash-backed RLongMap and RBeanMap against the cluster: per-field counters, single and
 * multi-field reads, removal, and how RBeanMap reads go through a loader. RObjectTest.Loader
 * records each call as "name/key", and its boolean decides whether the value it returns is also
 * stored in the map. A default loader set on the map serves plain key reads, and while it is set,
 * reads under another app's Source are refused.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvatro.framework.insight.plugin.onecache.Host;
import com.evvatro.framework.insight.plugin.onecache.rcache.map.RBeanMap;
import com.evvatro.framework.insight.plugin.onecache.rcache.map.RLongMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

public class RMapTest {

    @Test
    public void rlongMapCountsPerField() {
        RLongMap map = Host.PLUGIN.getRLongMap(Host.name("rlmap"));
        // A missing field reads as null.
        assertNull(map.get("a"));
        // incr on a missing field starts from 0: 0 + 5 = 5, and the decr then gives 5 − 2 = 3.
        assertEquals(Long.valueOf(5), map.incr("a", 5));
        assertEquals(Long.valueOf(3), map.decr("a", 2));
        map.put("b", 10L);
        map.put(ImmutableMap.of("c", 20L, "d", 30L));
        // 10 + 1 = 11.
        assertEquals(Long.valueOf(11), map.incr("b", 1));
        // Results follow the order of the requested fields, with null for the missing "z".
        assertEquals(Arrays.asList(3L, null, 20L), map.get(new String[] {"a", "z", "c"}));
        assertTrue(map.containsKey("d"));
        assertFalse(map.containsKey("z"));
        assertEquals(Long.valueOf(4), map.size());
        assertEquals(ImmutableSet.of("a", "b", "c", "d"), map.getKeys());
        assertEquals(ImmutableSet.of(3L, 11L, 20L, 30L), new HashSet<>(map.getValues()));
        assertEquals(ImmutableMap.of("a", 3L, "b", 11L, "c", 20L, "d", 30L), map.getAll());
        assertEquals(Long.valueOf(1), map.remove("a"));
        // "b" and "c" existed and "z" did not, so the count is 2.
        assertEquals(Long.valueOf(2), map.remove(new String[] {"b", "c", "z"}));
        assertEquals(ImmutableMap.of("d", 30L), map.getAll());
        Map<String, Long> withNull = new HashMap<>();
        withNull.put("e", 1L);
        withNull.put("f", null);
        try {
            // The null value is rejected before anything is written: afterwards "e" is not present
            // either, and the map still holds only "d".
            map.put(withNull);
            fail("a null value is refused");
        } catch (NullPointerException expected) {
            assertEquals(ImmutableMap.of("d", 30L), map.getAll());
        }
    }

    @Test
    public void rbeanMapStoresLoadsAndRemoves() {
        RBeanMap<String> map = Host.PLUGIN.getRBeanMap(Host.name("rbmap"));
        map.put("a", "A");
        map.put(ImmutableMap.of("b", "B", "c", "C"));
        assertEquals("A", map.get("a"));
        assertEquals(Arrays.asList("A", null, "C"), map.get(new String[] {"a", "z", "c"}));
        assertTrue(map.containsKey("b"));
        assertFalse(map.containsKey("z"));
        assertEquals(Long.valueOf(3), map.size());
        assertEquals(ImmutableSet.of("a", "b", "c"), map.getKeys());
        assertEquals(ImmutableSet.of("A", "B", "C"), new HashSet<>(map.getValues()));
        assertEquals(ImmutableMap.of("a", "A", "b", "B", "c", "C"), map.getAll());
        assertEquals(Long.valueOf(1), map.remove("a"));
        assertEquals(Long.valueOf(1), map.remove(new String[] {"b", "z"}));
        assertEquals(ImmutableMap.of("c", "C"), map.getAll());

        RObjectTest.Loader<String> once = new RObjectTest.Loader<>(true, "loaded");
        // "x" is missing, so the loader runs and, with true, stores its result.
        assertEquals("loaded", map.get("x", once));
        // "c" is read from Redis and "x" was stored by the previous read, so only "y" calls the
        // loader; the call list therefore shows x, then y.
        assertEquals(Arrays.asList("C", "loaded", "loaded"), map.get(new String[] {"c", "x", "y"}, once));
        assertEquals(Arrays.asList(Host.name("rbmap") + "/x", Host.name("rbmap") + "/y"), once.calls);
        assertEquals(ImmutableSet.of("c", "x", "y"), map.getKeys());
        // With false, the loaded value is returned but not stored, as containsKey then shows.
        assertEquals("kept here", map.get("n", new RObjectTest.Loader<>(false, "kept here")));
        assertFalse(map.containsKey("n"));
    }

    @Test
    public void aDefaultBeanMapLoaderServesKeyReadsAndBarsSourceReads() {
        final String name = Host.name("sharedbmap");
        Host.asOtherApp(() -> new RBeanMap<String>(name).put("a", "theirs"));
        RBeanMap<String> map = Host.PLUGIN.getRBeanMap(name);
        // A read without a Source uses this app's key, which the other app never wrote.
        assertNull(map.get("a"));
        assertEquals("theirs", map.get(Host.otherSource(), "a"));
        // Under the other app's Source, fields come back in request order, with null for the
        // missing "b".
        assertEquals(Arrays.asList("theirs", null), map.get(Host.otherSource(), new String[] {"a", "b"}));

        map.setDataLoader(new RObjectTest.Loader<>(true, "default"));
        // The default loader fills fields missing under this app's own key and stores them, so
        // getAll below shows both "a" and "b".
        assertEquals("default", map.get("a"));
        assertEquals(Arrays.asList("default", "default"), map.get(new String[] {"a", "b"}));
        try {
            // While a default loader is set, a read with a Source throws IllegalArgumentException.
            map.get(Host.otherSource(), "a");
            fail("a Source read is refused while a default loader is set");
        } catch (IllegalArgumentException expected) {
            assertEquals(ImmutableMap.of("a", "default", "b", "default"), map.getAll());
        }
    }
}
