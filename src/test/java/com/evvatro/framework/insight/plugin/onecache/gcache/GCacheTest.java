/*
 * Exercises the local GCache that the plug-in builds from a CacheConfig. CountingLoader puts a
 * load number into each value, so every assertion can tell a cached value from a fresh load by its
 * vN prefix. The tests cover loading on a miss, how a null load is kept, puts made through a
 * DataPutter, a failing load, weight and size bounds, expiry and refresh timing, and refused
 * option combinations. Each cache name goes through Host.name, so no test picks up a cache
 * registered by another test under the same base name.
 */
package com.evvatro.framework.insight.plugin.onecache.gcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.evvatro.commons.datetime.Time;
import com.evvatro.framework.insight.plugin.onecache.DataLoader;
import com.evvatro.framework.insight.plugin.onecache.DataPutter;
import com.evvatro.framework.insight.plugin.onecache.Host;
import com.evvatro.framework.insight.plugin.onecache.OneCacheException;
import com.evvatro.framework.insight.plugin.onecache.gcache.guava.CacheConfig;
import com.evvatro.framework.insight.plugin.onecache.gcache.guava.Weighter;
import com.google.common.cache.RemovalCause;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class GCacheTest {

    /** Loads "v<n>:key", n counting the loads; "none" loads null. */
    static class CountingLoader extends DataLoader<String> {
        /**
         * Every call is counted, including the one that returns null, so a null load still uses up
         * a number. Loading "a", then "none", then "b" gives v1:a, nothing, and v3:b.
         */
        final AtomicInteger loads = new AtomicInteger();

        @Override
        protected String doLoad(String key) {
            loads.incrementAndGet();
            // The count is read after the increment, so the first load gives v1.
            return "none".equals(key) ? null : "v" + loads.get() + ":" + key;
        }
    }

    private static <T> CacheConfig<T> loading(DataLoader<T> loader) {
        CacheConfig<T> config = new CacheConfig<>();
        config.setDataLoader(loader);
        return config;
    }

    @Test
    public void loadsMissesKeepsNullLoadsAsMissesAndRemoves() throws Exception {
        CountingLoader loader = new CountingLoader();
        GCache<String> cache = Host.PLUGIN.getGCache(Host.name("gcache"), loading(loader));
        // A second request under the same name returns the first cache and ignores the new, empty
        // config, so the loader from the first call stays in force.
        assertSame(cache, Host.PLUGIN.getGCache(Host.name("gcache"), new CacheConfig<String>()));

        assertEquals("v1:a", cache.get("a"));
        assertEquals("v1:a", cache.get("a"));
        assertNull(cache.get("none"));
        // The loader is not called again for "none": the count below is 2 (one load of "a", one of
        // "none"). The null result is remembered, yet it is still reported as a miss.
        assertNull(cache.get("none"));
        assertEquals(2, loader.loads.get());
        // Only "b" is loaded here, as load 3. "a" comes from the cache, and the remembered null
        // for "none" is neither reloaded nor included in the map.
        assertEquals(ImmutableMap.of("a", "v1:a", "b", "v3:b"), cache.getAll(Arrays.asList("a", "b", "none")));
        assertEquals("v1:a", cache.getIfPresent("a"));
        assertNull(cache.getIfPresent("c"));
        // getAllPresent never loads: "c" is absent and "none" holds its remembered null, so only
        // "b" is returned.
        assertEquals(ImmutableMap.of("b", "v3:b"), cache.getAllPresent(Arrays.asList("b", "c", "none")));
        // A loader passed to this get is used instead of the configured one, so the CountingLoader
        // count stays at 3.
        assertEquals("given:c", cache.get("c", new DataLoader<String>() {
            @Override
            protected String doLoad(String key) {
                return "given:" + key;
            }
        }));

        cache.put("p", "put");
        cache.putAll(ImmutableMap.of("q", "putAll"));
        assertEquals("put", cache.getIfPresent("p"));
        assertEquals("putAll", cache.getIfPresent("q"));

        // refresh reloads straight away with the configured loader, as load 4; the getIfPresent
        // that follows, which never loads, already sees v4:a.
        cache.refresh("a");
        assertEquals("v4:a", cache.getIfPresent("a"));
        cache.remove("a");
        // After remove, the next get loads again: load 5.
        assertEquals("v5:a", cache.get("a"));
        cache.remove(Arrays.asList("a", "b"));
        // "a" and "b" are gone, while "c", stored from the per-call loader, is still present.
        assertEquals(ImmutableMap.of("c", "given:c"), cache.getAllPresent(Arrays.asList("a", "b", "c")));
        cache.removeAll();
        assertNull(cache.getIfPresent("c"));
    }

    @Test
    public void aCacheWithoutLoaderOnlyAnswersWhatIsPresent() throws Exception {
        GCache<String> cache = Host.PLUGIN.getGCache(Host.name("plain"), new CacheConfig<String>());
        // With no loader, a miss returns null instead of failing.
        assertNull(cache.get("a"));
        cache.put("a", "1");
        // A null value is accepted, but getAll then leaves "b" out just as it does a key that is
        // missing.
        cache.put("b", null);
        assertEquals("1", cache.get("a"));
        assertEquals(ImmutableMap.of("a", "1"), cache.getAll(Arrays.asList("a", "b")));
        // With no loader to call, refresh leaves the stored value as it was.
        cache.refresh("a");
        assertEquals("1", cache.get("a"));
    }

    @Test
    public void aPutterStoresAndSaysWhetherTheValueIsAlsoKeptLocally() {
        final Map<String, String> stored = new HashMap<>();
        final List<GCache<String>> seenCaches = new ArrayList<>();
        class Putter extends DataPutter<String> {
            Putter(boolean local) {
                super(local);
            }

            @Override
            public void doPut(String key, String value) {
                // Recording getGcache shows that a putter is bound to this cache, even the one
                // handed to the single putAll call.
                seenCaches.add(getGcache());
                stored.put(key, value);
            }
        }
        CacheConfig<String> config = new CacheConfig<>();
        // true means each value is also kept in the local cache after doPut; false sends the value
        // only to doPut.
        config.setDataPutter(new Putter(true));
        GCache<String> cache = Host.PLUGIN.getGCache(Host.name("putter"), config);

        cache.put("kept", "1");
        cache.putAll(ImmutableMap.of("alsoKept", "2"));
        // The putter given to this call replaces the configured one for this call only, and its
        // false keeps "remoteOnly" out of the local cache.
        cache.putAll(ImmutableMap.of("remoteOnly", "3"), new Putter(false));
        assertEquals(ImmutableMap.of("kept", "1", "alsoKept", "2", "remoteOnly", "3"), stored);
        // doPut was called once for put and once for each putAll, each time with this cache bound.
        assertEquals(Arrays.asList(cache, cache, cache), seenCaches);
        assertEquals("1", cache.getIfPresent("kept"));
        assertEquals("2", cache.getIfPresent("alsoKept"));
        assertNull(cache.getIfPresent("remoteOnly"));
    }

    @Test
    public void aFailingLoadIsReportedAsOneCacheException() {
        GCache<String> cache = Host.PLUGIN.getGCache(Host.name("failing"), loading(new DataLoader<String>() {
            @Override
            protected String doLoad(String key) {
                throw new IllegalStateException("source down");
            }
        }));
        try {
            // The IllegalStateException thrown by doLoad reaches the caller wrapped as a
            // OneCacheException.
            cache.get("a");
            fail("the failed load must be reported");
        } catch (OneCacheException expected) {
            // and nothing is cached
        }
        // getIfPresent does not load, so a null here shows that the failed load stored nothing.
        assertNull(cache.getIfPresent("a"));
    }

    @Test
    public void aWeighterBoundsTheCacheAndANullLoadWeighsNothing() {
        CacheConfig<String> config = loading(new CountingLoader());
        final List<String> removed = new ArrayList<>();
        // Only evictions caused by size are recorded, so any other removal does not affect the
        // list.
        config.setRemovalListener(n -> {
            if (n.getCause() == RemovalCause.SIZE) {
                removed.add(n.getKey() + "=" + n.getValue());
            }
        });
        // The bound is 10, and each entry weighs the length of its value.
        config.setMaxWeight(new Weighter<String>(10L) {
            @Override
            public int weigh(String key, String value) {
                // value.length() would throw on null, so this weigher also shows that the
                // remembered null is never weighed.
                return value.length();
            }
        });
        GCache<String> cache = Host.PLUGIN.getGCache(Host.name("weighted"), config);

        // Worked trace: "none" adds no weight; "a" brings the total to 6; "b" would bring it to
        // 12, which is over 10, so the older entry "a" is evicted with cause SIZE and "b" stays.
        assertNull(cache.get("none"));
        cache.put("a", "123456");
        cache.put("b", "123456");
        assertEquals(Arrays.asList("a=123456"), removed);
        assertNull(cache.getIfPresent("a"));
        assertEquals("123456", cache.getIfPresent("b"));
    }

    @Test
    public void sizeExpiryAndRefreshOptionsApply() throws Exception {
        CacheConfig<String> sized = new CacheConfig<>();
        // With room for one entry, putting "b" evicts "a". The other options below only have to be
        // accepted together.
        sized.setMaxSize(1);
        sized.setConcurrencyLevel(1);
        sized.setInitialCapacity(4);
        sized.setWeakKeys(true);
        sized.setSoftValues(true);
        sized.setRecordStats(true);
        GCache<String> bySize = Host.PLUGIN.getGCache(Host.name("sized"), sized);
        bySize.put("a", "1");
        bySize.put("b", "2");
        assertNull(bySize.getIfPresent("a"));
        assertEquals("2", bySize.getIfPresent("b"));

        CacheConfig<String> expiring = new CacheConfig<>();
        expiring.setExpireAfterWrite(Time.seconds(1));
        // A zero access expiry does not expire entries at once: the read right after the put still
        // finds the value, so only the one-second write expiry takes effect.
        expiring.setExpireAfterAccess(Time.seconds(0));
        GCache<String> byTime = Host.PLUGIN.getGCache(Host.name("expiring"), expiring);
        CountingLoader loader = new CountingLoader();
        CacheConfig<String> refreshing = loading(loader);
        // After one second, the next get reloads through CountingLoader; the one-minute access
        // expiry keeps the entry from dropping out before then.
        refreshing.setRefreshAfterWrite(Time.seconds(1));
        refreshing.setExpireAfterAccess(Time.minutes(1));
        GCache<String> byRefresh = Host.PLUGIN.getGCache(Host.name("refreshing"), refreshing);

        byTime.put("a", "1");
        assertEquals("1", byTime.getIfPresent("a"));
        assertEquals("v1:a", byRefresh.get("a"));
        // 1100 ms passes both one-second limits with a small margin.
        Thread.sleep(1100);
        assertNull(byTime.getIfPresent("a"));
        // The first get after the refresh interval returns the reloaded v2 (load 2 of this
        // loader), not the old v1.
        assertEquals("v2:a", byRefresh.get("a"));
    }

    @Test
    public void conflictingOptionsAreRefused() {
        CacheConfig<String> config = new CacheConfig<>();
        config.setWeakValues(true);
        config.setSoftValues(true);
        try {
            // Weak values and soft values cannot both be set, and the build fails with
            // IllegalStateException.
            Host.PLUGIN.getGCache(Host.name("conflict"), config);
            fail("weak and soft values together must be refused");
        } catch (IllegalStateException expected) {
            // and no cache is registered under the name
        }
        // With a valid config, the same name then gives a usable, empty cache.
        assertNull(Host.PLUGIN.getGCache(Host.name("conflict"), new CacheConfig<String>()).getIfPresent("a"));
    }
}
