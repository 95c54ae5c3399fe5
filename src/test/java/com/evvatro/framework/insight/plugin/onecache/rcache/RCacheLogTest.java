/*
 * Checks the JSON lines that RCache commands write to this app's log files, read back through
 * Host. Each test counts the file's lines before it acts and reads only the lines after that
 * point, so output from earlier tests or runs does not matter. The tests cover the fields of one
 * command's line, a FAILED result, the per-value size limit with its warning band, the default
 * limit taken from redis_value_maxsize, and the client-pool report written in the background.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvatro.framework.insight.plugin.onecache.Host;
import com.evvatro.framework.insight.plugin.onecache.SuperSizeOneCacheException;
import com.evvatro.framework.insight.plugin.onecache.rcache.collection.RList;
import com.evvatro.framework.insight.plugin.onecache.rcache.object.RString;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

public class RCacheLogTest {

    private static final Path LOG = Host.log("onecache.log");

    /** The result that each of the commands logged since the given line gave. */
    private static List<String> resultsSince(int from) throws Exception {
        // Each entry is "commandType:result", such as "set:SUCCESS", in the order the lines were
        // written.
        List<String> results = new ArrayList<>();
        for (JSONObject line : Host.lines(LOG, from)) {
            results.add(line.getString("commandType") + ":" + line.getString("result"));
        }
        return results;
    }

    @Test
    public void eachCommandAppendsOneJsonLine() throws Exception {
        String name = Host.name("logged");
        RString string = Host.PLUGIN.getRString(name);
        // Counted after the cache is created, so only the lines of the two commands below are
        // read.
        int from = Host.lineCount(LOG);
        string.set("hello");
        string.get();
        List<JSONObject> lines = Host.lines(LOG, from);
        // One line per command: set, then get.
        assertEquals(2, lines.size());
        JSONObject set = lines.get(0);
        assertEquals("rcacheLog", set.getString("logtype"));
        assertEquals(Host.APP, set.getString("appName"));
        assertEquals("P100", set.getString("project"));
        assertEquals("test", set.getString("env"));
        assertEquals(121, set.getIntValue("version"));
        assertEquals("RSTR", set.getString("cacheType"));
        // The logged key is the full Redis key: the zero-padded app code, the cache type and the
        // name.
        assertEquals(Host.redisKey("RSTR", name), set.getString("key"));
        assertEquals("write", set.getString("operType"));
        assertEquals("set", set.getString("commandType"));
        // valueSize 5 is the length of "hello".
        assertEquals(5, set.getIntValue("valueSize"));
        assertEquals("SUCCESS", set.getString("result"));
        assertEquals("read", lines.get(1).getString("operType"));
        assertEquals("get", lines.get(1).getString("commandType"));
    }

    @Test
    public void aFailedCommandIsLoggedAsFailed() throws Exception {
        RList<String> list = Host.PLUGIN.getRList(Host.name("failedlist"));
        int from = Host.lineCount(LOG);
        try {
            // LSET on an index past the end of an empty list fails in Redis. The error reaches the
            // caller as a RuntimeException, and exactly one line is still logged, with the result
            // FAILED.
            list.set(5, "out of range");
            fail("LSET past the end of the list must fail");
        } catch (RuntimeException expected) {
            assertEquals(Arrays.asList("lset:FAILED"), resultsSince(from));
        }
    }

    @Test
    public void writesOverThreeQuartersWarnAndOverTheLimitAreRefused() throws Exception {
        // The limit for this cache is 100. Trace: 75 is exactly three quarters and logs SUCCESS;
        // 76 is over three quarters and logs WARN; 100 equals the limit and is still saved, with
        // WARN; 101 is over the limit, logs NOSAVE and throws.
        RString string = Host.PLUGIN.getRString(Host.name("limited"), 100);
        int from = Host.lineCount(LOG);
        string.set(StringUtils.repeat('a', 75));
        string.set(StringUtils.repeat('b', 76));
        string.set(StringUtils.repeat('c', 100));
        try {
            string.set(StringUtils.repeat('d', 101));
            fail("a write over the limit must be refused");
        } catch (SuperSizeOneCacheException expected) {
            // The refused write never reached Redis, so the 100 c's remain, and this get adds the
            // fifth line.
            assertEquals(StringUtils.repeat('c', 100), string.get());
        }
        List<String> results = resultsSince(from);
        assertEquals(5, results.size());
        assertEquals("set:SUCCESS set:WARN set:WARN set:NOSAVE get:SUCCESS", StringUtils.join(results, ' '));
    }

    @Test
    public void theDefaultLimitComesFromRedisValueMaxsize() {
        System.setProperty("redis_value_maxsize", "8");
        RString string;
        try {
            // Created with no explicit limit, the cache takes redis_value_maxsize at this point.
            // The property is cleared right after, yet the limit of 8 still applies below.
            string = Host.PLUGIN.getRString(Host.name("hostlimited"));
        } finally {
            System.clearProperty("redis_value_maxsize");
        }
        // 8 characters equal the limit and are stored.
        string.set("12345678");
        try {
            // getset is checked like set: 9 characters are refused, and the old value stays.
            string.getset("123456789");
            fail("a write over redis_value_maxsize must be refused");
        } catch (SuperSizeOneCacheException expected) {
            assertEquals("12345678", string.get());
        }
    }

    @Test
    public void theClientPoolIsReportedEverySoOften() throws Exception {
        Path report = Host.log("onecacheclientinfo.log");
        // A write first, so the cluster client has been used before the report is awaited.
        Host.PLUGIN.getRString(Host.name("pool")).set("x");
        int from = Host.lineCount(report);
        // The report is written in the background, so this loop polls up to 50 times at 100 ms,
        // about five seconds, until a new line appears.
        for (int i = 0; i < 50 && Host.lines(report, from).isEmpty(); i++) {
            Thread.sleep(100);
        }
        List<JSONObject> lines = Host.lines(report, from);
        assertFalse(lines.isEmpty());
        JSONObject line = lines.get(0);
        assertEquals("rcacheclientinfoLog", line.getString("logtype"));
        assertEquals(Host.APP, line.getString("appName"));
        JSONArray nodes = line.getJSONArray("rcInfoList");
        // One entry for each of the three cluster nodes on ports 7000 to 7002, each with its
        // active, idle and waiting counts.
        assertEquals(3, nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            assertTrue(node.getString("serverIp").startsWith("127.0.0.1:700"));
            assertTrue(node.containsKey("actives") && node.containsKey("idles") && node.containsKey("waiters"));
        }
    }
}
