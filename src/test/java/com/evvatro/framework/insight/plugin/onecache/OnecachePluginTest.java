/*
 * Checks how the plug-in starts and where its settings come from. A Spring context builds the bean
 * under the name the host uses, the two start-up calls run, and a host version below V1.4.0 is
 * refused by insightReady. The Redis settings are read from system properties when each getter is
 * called, with defaults when a property is unset, and a blank redis_url is rejected. Tests that
 * change a system property or the host version restore the old value in finally, because every
 * test in the JVM shares them through Host.
 */
package com.evvatro.framework.insight.plugin.onecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvatro.framework.insight.component.InsightRuntimeContext;
import com.evvatro.framework.insight.model.InsightConstants;
import com.evvatro.framework.onecache.common.KeyUtils;

import java.util.Arrays;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class OnecachePluginTest {

    @Test
    public void hostLoadsThePluginByNameAndStartsItFromV140On() {
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(OnecachePlugin.class)) {
            OnecachePlugin plugin = (OnecachePlugin) spring.getBean(OnecacheConsts.PLUGIN_NAME);
            assertEquals(121, plugin.getVersion());
            plugin.afterPluginLoad(new InsightRuntimeContext());
            plugin.insightReady(new InsightRuntimeContext());

            // INSIGHT_VERSION is a mutable static read by every later start-up, so it is saved
            // here and restored in finally; if 139 were left in place, each later insightReady
            // would throw.
            int version = InsightConstants.INSIGHT_VERSION;
            InsightConstants.INSIGHT_VERSION = 139;
            try {
                // Only this call runs with the lowered version, so the version check belongs to
                // insightReady; with 139 it must throw a OneCacheException whose message names the
                // required V1.4.0.
                plugin.insightReady(new InsightRuntimeContext());
                fail("a host older than V1.4.0 must be refused");
            } catch (OneCacheException expected) {
                assertTrue(expected.getMessage().contains("V1.4.0"));
            } finally {
                InsightConstants.INSIGHT_VERSION = version;
            }
        }
    }

    @Test
    public void settingsComeFromTheHostWithDefaults() {
        OnecacheContext context = OnecacheContext.get();
        // The nodes come from redis_url in the build settings; containsAll is used rather than
        // equality, so a cluster with extra nodes still passes.
        assertTrue(Host.redis().getClusterNodes().keySet().containsAll(
                Arrays.asList("127.0.0.1:7000", "127.0.0.1:7001", "127.0.0.1:7002")));
        // With the four properties unset, the getters return these defaults.
        assertEquals(Integer.valueOf(100), context.getRedisMaxTotal());
        assertEquals(Integer.valueOf(2000), context.getRedisConnectionTimeout());
        assertEquals(Integer.valueOf(5), context.getRedisMaxRedirections());
        assertEquals(Integer.valueOf(100_000_000), context.getRedisValueMaxSize());
        // The properties are set after the context object was fetched, and the same object then
        // returns the new values, so the getters read the properties on each call instead of
        // caching them at start-up.
        System.setProperty("redis_max_total", "7");
        System.setProperty("redis_connection_timeout", "300");
        System.setProperty("redis_max_redirections", "2");
        System.setProperty("redis_value_maxsize", "1000");
        try {
            assertEquals(Integer.valueOf(7), context.getRedisMaxTotal());
            assertEquals(Integer.valueOf(300), context.getRedisConnectionTimeout());
            assertEquals(Integer.valueOf(2), context.getRedisMaxRedirections());
            assertEquals(Integer.valueOf(1000), context.getRedisValueMaxSize());
        } finally {
            // The properties are cleared rather than reset because they were unset before, and
            // clearing brings the defaults back for the other tests.
            for (String name : new String[] {"redis_max_total", "redis_connection_timeout", "redis_max_redirections", "redis_value_maxsize"}) {
                System.clearProperty(name);
            }
        }
    }

    @Test
    public void aBlankRedisUrlIsRefused() {
        // The build's redis_url is saved because Host and every Redis test need it back
        // afterwards.
        String url = System.getProperty("redis_url");
        System.setProperty("redis_url", " ");
        try {
            // A value made only of a space counts as missing, and getRedisURI throws
            // IllegalArgumentException instead of falling back to a default.
            OnecacheContext.get().getRedisURI();
            fail("a blank redis_url must be refused");
        } catch (IllegalArgumentException expected) {
            // redis_url has no default
        } finally {
            System.setProperty("redis_url", url);
        }
    }

    @Test
    public void keyPartsAreJoinedWithColons() {
        // Parts are joined in order with ":" and nothing else added, so "user", "42", "profile"
        // becomes "user:42:profile".
        assertEquals("user:42:profile", KeyUtils.newKey("user", "42", "profile"));
    }

    @Test
    public void theSameNameGivesTheSameCache() {
        // assertSame, not equals: two lookups of one name must return the identical RString
        // object, so the plug-in reuses the instance it made first.
        assertSame(Host.PLUGIN.getRString(Host.name("same")), Host.PLUGIN.getRString(Host.name("same")));
    }
}
