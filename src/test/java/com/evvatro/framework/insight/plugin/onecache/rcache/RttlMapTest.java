/*
 * JUnit tests for RttlMap, a Redis-backed map in which each field keeps its own expiry, covering
 * single and batch puts and reads, per-field ttl, removal, loaders and reads for another app's
 * source. Maps come from Host.PLUGIN.getRttlMap under names from Host.name. The nested Loader
 * answers "loaded " plus the key and passes its save flag and ttl on to RttlDataLoader.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvatro.commons.datetime.Time;
import com.evvatro.framework.insight.plugin.onecache.Host;
import com.evvatro.framework.insight.plugin.onecache.rcache.map.RttlMap;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;

import org.junit.Test;

public class RttlMapTest {

    static class Loader extends RttlDataLoader<String> {
        Loader(boolean save, Time ttl) {
            super(save, ttl);
        }

        @Override
        public String doLoad(Context context, String key) {
            return "loaded " + key;
        }
    }

    @Test
    public void fieldsLiveForTheirOwnTtl() {
        String name = Host.name("rtmap");
        RttlMap<String> map = Host.PLUGIN.getRttlMap(name);
        map.put("a", "A", Time.minutes(1));
        // Both fields from the map get the same 30-second ttl.
        map.put(ImmutableMap.of("b", "B", "c", "C"), Time.seconds(30));
        assertEquals("A", map.get("a"));
        // A batch read answers in key order, with null for a field that is missing.
        assertEquals(Arrays.asList("A", null, "C"), map.get(new String[] {"a", "z", "c"}));
        assertTrue(map.containsKey("b"));
        assertFalse(map.containsKey("z"));
        assertEquals(60, map.remainTimeToLive("a").toSeconds(), 2);
        assertEquals(30, map.remainTimeToLive("b").toSeconds(), 2);
        assertNull(map.remainTimeToLive("z"));
        assertTrue(map.expire("b", Time.minutes(2)));
        assertFalse(map.expire("z", Time.minutes(2)));
        assertEquals(120, map.remainTimeToLive("b").toSeconds(), 2);
        assertEquals(ImmutableMap.of("a", "A", "b", "B", "c", "C"), map.getAll());
        // remove returns how many fields it deleted: 1 here, and also 1 for {"b", "z"} because "z"
        // is not there.
        assertEquals(Long.valueOf(1), map.remove("a"));
        assertEquals(Long.valueOf(1), map.remove(new String[] {"b", "z"}));
        assertEquals(ImmutableMap.of("c", "C"), map.getAll());

        // With save true and a 40-second ttl, the loaded value is stored under that ttl, as the
        // next line checks.
        assertEquals("loaded x", map.get("x", new Loader(true, Time.seconds(40))));
        assertEquals(40, map.remainTimeToLive("x").toSeconds(), 2);
        // "y" is loaded but not stored, since save is false, while "c" still comes from the map.
        assertEquals(Arrays.asList("loaded y", "C"), map.get(new String[] {"y", "c"}, new Loader(false, null)));
        assertFalse(map.containsKey("y"));
    }

    @Test
    public void aFieldPastItsTtlReadsAbsentAndIsCleanedOut() throws Exception {
        String name = Host.name("expiring");
        RttlMap<String> map = Host.PLUGIN.getRttlMap(name);
        map.put("short", "S", Time.seconds(1));
        map.put("long", "L", Time.minutes(1));
        // 1100 ms carries "short" past its one-second deadline but leaves "long" alive.
        Thread.sleep(1100);
        // Reads must treat the expired field as absent at once, whether or not it is still in the
        // Redis hash.
        assertFalse(map.containsKey("short"));
        assertNull(map.remainTimeToLive("short"));
        assertNull(map.get("short"));
        String redisKey = Host.redisKey("RTMAP", name);
        // Polls the raw hash every 100 ms, up to 50 times (5 seconds), until the expired field has
        // been removed.
        for (int i = 0; i < 50 && Host.redis().hexists(redisKey, "short"); i++) {
            Thread.sleep(100);
        }
        assertFalse(Host.redis().hexists(redisKey, "short"));
        // getAll also leaves out the expired field.
        assertEquals(ImmutableMap.of("long", "L"), map.getAll());
    }

    @Test
    public void aDefaultLoaderServesSingleAndBatchReads() {
        RttlMap<String> map = Host.PLUGIN.getRttlMap(Host.name("loadedtmap"));
        map.setDataLoader(new Loader(true, Time.seconds(50)));
        // The default loader set on the map serves plain reads, both single and batch, and saves
        // with its 50-second ttl.
        assertEquals("loaded x", map.get("x"));
        assertEquals(Arrays.asList("loaded x", "loaded y"), map.get(new String[] {"x", "y"}));
        assertEquals(50, map.remainTimeToLive("y").toSeconds(), 2);
    }

    @Test
    public void aWriteForAnotherAppsSourceKeepsItsDeadlineThere() {
        final String name = Host.name("sharedtmap");
        Host.asOtherApp(() -> new RttlMap<String>(name).put("k", "theirs", Time.minutes(1)));
        RttlMap<String> map = Host.PLUGIN.getRttlMap(name);
        // This app's own "k" gets a 100-second ttl, apart from the other app's one-minute entry.
        map.put("k", "mine", Time.seconds(100));
        assertEquals("theirs", map.get(Host.otherSource(), "k"));
        assertEquals(Arrays.asList("theirs", null), map.get(Host.otherSource(), new String[] {"k", "z"}));

        // Expiring the other source's "k" leaves this app's entry alone, as the 100-second ttl and
        // the value "mine" show.
        assertTrue(map.expire(Host.otherSource(), "k", Time.seconds(2)));
        assertEquals(100, map.remainTimeToLive("k").toSeconds(), 2);
        assertTrue(map.containsKey("k"));
        assertEquals("mine", map.get("k"));
    }
}
