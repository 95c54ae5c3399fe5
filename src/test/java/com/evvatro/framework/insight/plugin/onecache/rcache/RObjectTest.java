/*
 * JUnit tests that drive the plug-in's single-value cache objects (strings, longs, serialized
 * beans and bit sets), checking stored values, existence, time to live and, in places, the raw
 * Redis data read back through Host.redis(). Every test gets its objects from Host.PLUGIN under a
 * name built by Host.name. Some data is written as another app inside Host.asOtherApp and read
 * back by passing Host.otherSource(). The nested Loader acts as the data source in the loader
 * tests and records each call, so a test can count how many misses reached it.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvatro.commons.datetime.Time;
import com.evvatro.framework.insight.plugin.onecache.Host;
import com.evvatro.framework.insight.plugin.onecache.OneCacheException;
import com.evvatro.framework.insight.plugin.onecache.rcache.distribute.RBit;
import com.evvatro.framework.insight.plugin.onecache.rcache.object.RBean;
import com.evvatro.framework.insight.plugin.onecache.rcache.object.RLong;
import com.evvatro.framework.insight.plugin.onecache.rcache.object.RString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RObjectTest {

    /** Loads the value it is given, and records the cache and key it was called for. */
    static class Loader<T> extends RDataLoader<T> {
        /**
         * Each entry is "cacheName/key". A second entry would mean a read missed the cache again
         * instead of finding the saved value.
         */
        final List<String> calls = new ArrayList<>();
        private final T value;

        Loader(boolean save, T value) {
            // The flag decides whether a loaded value is written back to the cache; the bean
            // loader test checks both settings.
            super(save);
            this.value = value;
        }

        @Override
        public T doLoad(Context context, String key) {
            calls.add(context.getCacheName() + "/" + key);
            return value;
        }
    }

    @Test
    public void rstringSetsReadsAndSharesTheRemoteCalls() {
        String name = Host.name("rstring");
        RString string = Host.PLUGIN.getRString(name);
        // A name that was never set reports no existence and a null time to live, and both expire
        // and delete answer false because there is nothing to act on.
        assertFalse(string.isExists());
        assertNull(string.remainTimeToLive());
        assertFalse(string.expire(Time.seconds(10)));
        assertFalse(string.delete());

        string.set("a");
        // Reads Redis directly to confirm that set stored the plain string under the key
        // Host.redisKey builds from the RSTR type and the name.
        assertEquals("a", Host.redis().get(Host.redisKey("RSTR", name)));
        assertTrue(string.isExists());
        // A set without a ttl leaves the key with no expiry, which reads as null rather than as a
        // number.
        assertNull(string.remainTimeToLive());
        assertEquals("a", string.getset("b"));
        assertEquals("b", string.get());
        // setnx refuses while the key exists, with or without a ttl, and it leaves "b" in place.
        assertFalse(string.setnx("c"));
        assertFalse(string.setnx("c", Time.seconds(10)));
        assertTrue(string.expire(Time.minutes(1)));
        // The third argument is a tolerance, so any value from 58 to 62 seconds passes; it absorbs
        // the time spent between the expire and the read.
        assertEquals(60, string.remainTimeToLive().toSeconds(), 2);
        // A set with a ttl replaces both the value and the earlier one-minute expiry, which is why
        // 30 is expected next.
        string.set("d", Time.seconds(30));
        assertEquals("d", string.get());
        assertEquals(30, string.remainTimeToLive().toSeconds(), 2);
        assertTrue(string.delete());
        assertNull(string.get());
        // Once the key is deleted, setnx succeeds. The delete that follows clears it again so the
        // ttl variant can be tested on an absent key.
        assertTrue(string.setnx("e"));
        assertTrue(string.delete());
        assertTrue(string.setnx("f", Time.seconds(20)));
        assertEquals("f", string.get());
        assertEquals(20, string.remainTimeToLive().toSeconds(), 2);
    }

    @Test
    public void aTtlUnderOneSecondIsRefused() {
        RString string = Host.PLUGIN.getRString(Host.name("shortttl"));
        try {
            // 500 ms is under the one-second minimum, so set must throw IllegalArgumentException
            // before writing anything, as the catch checks.
            string.set("a", new Time(500, TimeUnit.MILLISECONDS));
            fail("a ttl under one second must be refused");
        } catch (IllegalArgumentException expected) {
            assertFalse(string.isExists());
        }
    }

    @Test
    public void keysAreReadUnderAnotherAppsSource() {
        final String name = Host.name("shared");
        // The objects are built directly instead of through Host.PLUGIN, so they take the identity
        // that asOtherApp sets up and write under that app's source.
        Host.asOtherApp(() -> {
            new RString(name).set("theirs");
            new RBean<String>(name).set("their bean");
        });
        RString string = Host.PLUGIN.getRString(name);
        RBean<String> bean = Host.PLUGIN.getRBean(name);
        // This app's own key for the same name is empty, which shows that keys are kept apart by
        // source.
        assertNull(string.get());
        assertEquals("theirs", string.get(Host.otherSource()));
        assertTrue(string.isExists(Host.otherSource()));
        assertTrue(string.expire(Host.otherSource(), Time.seconds(30)));
        // Reads the ttl of the other app's raw key in Redis, proving that the expire reached that
        // key and not this app's.
        assertEquals(30, Host.redis().ttl("00043:RSTR:" + name), 2);
        assertNull(bean.get());
        assertEquals("their bean", bean.get(Host.otherSource()));
    }

    @Test
    public void rlongCountsAtomically() {
        RLong counter = Host.PLUGIN.getRLong(Host.name("rlong"));
        assertNull(counter.get());
        // incr on an absent counter starts from zero: 0 + 5 = 5, then 5 - 2 = 3.
        assertEquals(Long.valueOf(5), counter.incr(5));
        assertEquals(Long.valueOf(3), counter.decr(2));
        // getset returns the old 3 and stores 10, so the next incr by 1 gives 11.
        assertEquals(Long.valueOf(3), counter.getset(10L));
        assertEquals(Long.valueOf(11), counter.incr(1));
        assertFalse(counter.setnx(1L));
        counter.set(20L);
        assertEquals(Long.valueOf(20), counter.get());
        assertTrue(counter.delete());
        assertTrue(counter.setnx(7L, Time.seconds(10)));
        assertEquals(Long.valueOf(7), counter.get());
        counter.set(8L, Time.seconds(10));
        // A set with a ttl still stores a number that incr can add to: 8 + 1 = 9.
        assertEquals(Long.valueOf(9), counter.incr(1));
    }

    @Test
    public void rbeanStoresSerializedValues() {
        String name = Host.name("rbean");
        RBean<List<String>> bean = Host.PLUGIN.getRBean(name);
        assertNull(bean.get());
        bean.set(new ArrayList<>(Arrays.asList("a", "b")));
        // The value comes back as a deserialized copy, so the check compares list contents, not
        // identity.
        assertEquals(Arrays.asList("a", "b"), bean.get());
        assertEquals(Arrays.asList("a", "b"), bean.getset(new ArrayList<>(Arrays.asList("c"))));
        assertEquals(Arrays.asList("c"), bean.get());
        // An existing value blocks setnx even when the new value is an empty list.
        assertFalse(bean.setnx(new ArrayList<String>()));
        assertTrue(bean.delete());
        assertTrue(bean.setnx(new ArrayList<>(Arrays.asList("d")), Time.seconds(10)));
        assertEquals(Arrays.asList("d"), bean.get());
        bean.set(new ArrayList<>(Arrays.asList("e")), Time.seconds(10));
        assertEquals(Arrays.asList("e"), bean.get());
        assertEquals(10, bean.remainTimeToLive().toSeconds(), 2);
    }

    @Test
    public void aBeanLoaderValueIsSavedBackUnlessTheLoaderSaysNot() {
        RBean<String> saved = Host.PLUGIN.getRBean(Host.name("loaded"));
        Loader<String> loader = new Loader<>(true, "from source");
        saved.setDataLoader(loader);
        assertEquals("from source", saved.get());
        assertEquals("from source", saved.get());
        // One call after two gets shows that the second get was served from the saved value. Both
        // parts of the entry are the same Host.name, so this bean's cache name equals its key.
        assertEquals(Arrays.asList(Host.name("loaded") + "/" + Host.name("loaded")), loader.calls);
        assertTrue(saved.isExists());
        try {
            // A read for another source is refused while a default loader is set, even though the
            // value exists.
            saved.get(Host.otherSource());
            fail("a Source read is refused while a loader is set");
        } catch (IllegalArgumentException expected) {
            // the loader only goes with this app's own key
        }

        RBean<String> notSaved = Host.PLUGIN.getRBean(Host.name("notsaved"));
        Loader<String> once = new Loader<>(false, "from source");
        // A loader built with save false serves this single read but stores nothing, as the next
        // check shows.
        assertEquals("from source", notSaved.get(once));
        assertFalse(notSaved.isExists());
        // A loader that returns null gives null, and nothing is stored even though its save flag
        // is true.
        assertNull(notSaved.get(new Loader<String>(true, null)));
        assertFalse(notSaved.isExists());
    }

    @Test
    public void aFailingBeanLoaderIsReportedAndNothingSaved() {
        RBean<String> bean = Host.PLUGIN.getRBean(Host.name("failingbean"));
        try {
            bean.get(new RDataLoader<String>() {
                @Override
                public String doLoad(Context context, String key) {
                    // Whatever doLoad throws has to come out of get as OneCacheException, the type
                    // the catch expects.
                    throw new IllegalStateException("source down");
                }
            });
            fail("the failed load must be reported");
        } catch (OneCacheException expected) {
            assertFalse(bean.isExists());
        }
    }

    @Test
    public void rbitSetsGetsAndCountsBits() {
        RBit bits = Host.PLUGIN.getRBit(Host.name("rbit"));
        // An absent bit set counts zero bits.
        assertEquals(Long.valueOf(0), bits.bitCount());
        bits.setBit(3, true);
        bits.setBit(100, true);
        bits.setBit(7, true);
        // Clearing bit 7 undoes the earlier set, so only bits 3 and 100 remain and the count is 2.
        bits.setBit(7, false);
        assertTrue(bits.getBit(3));
        assertFalse(bits.getBit(7));
        // A bit far beyond any set position reads false.
        assertFalse(bits.getBit(5000));
        assertEquals(Long.valueOf(2), bits.bitCount());
    }
}
