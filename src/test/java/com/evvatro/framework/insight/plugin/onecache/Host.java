package com.evvatro.framework.insight.plugin.onecache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvatro.commons.base.Source;
import com.evvatro.framework.insight.component.InsightRuntimeContext;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheClientInfoLogComponent;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheLogComponent;
import com.evvatro.framework.insight.plugin.onecache.rcache.redis.JedisClusterFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import redis.clients.jedis.JedisCluster;

/**
 * The host's part for the tests: the plug-in bean from a Spring context, loaded and started, and
 * what the tests read back (Redis, the log files). The app, its code and redis_url come from the
 * build's test settings.
 */
public final class Host {

    public static final String APP = System.getProperty("app_name");
    public static final String OTHER_APP = "otherapp";
    public static final OnecachePlugin PLUGIN = start();
    /** Names are new on every run, so that a cluster left up by an earlier run does not matter. */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    private Host() {
    }

    private static OnecachePlugin start() {
        AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(OnecachePlugin.class);
        OnecachePlugin plugin = spring.getBean(OnecacheConsts.PLUGIN_NAME, OnecachePlugin.class);
        plugin.afterPluginLoad(new InsightRuntimeContext());
        plugin.insightReady(new InsightRuntimeContext());
        return plugin;
    }

    public static String name(String base) {
        return base + RUN;
    }

    /** The Redis key of a cache of this app: the code zero-padded, the cache type, the name. */
    public static String redisKey(String cacheType, String name) {
        return String.format("%05d:%s:%s", OnecacheContext.get().getSource().getCode(), cacheType, name);
    }

    public static JedisCluster redis() {
        return JedisClusterFactory.getJedisClient();
    }

    public static Source otherSource() {
        return Source.lookup(OTHER_APP);
    }

    /** Runs the body as the other app would: its caches created there take that app's key. */
    public static void asOtherApp(Runnable body) {
        // The log files are named after the app at their first use: name them after this app first.
        RCacheLogComponent.get();
        RCacheClientInfoLogComponent.get();
        System.setProperty("app_name", OTHER_APP);
        try {
            body.run();
        } finally {
            System.setProperty("app_name", APP);
        }
    }

    public static Path log(String suffix) {
        return Paths.get("/data/html/tracelogs", APP, APP + "-" + suffix);
    }

    /** The JSON lines of a log file from the given line on. */
    public static List<JSONObject> lines(Path file, int from) throws IOException {
        List<JSONObject> result = new ArrayList<>();
        if (Files.exists(file)) {
            List<String> all = Files.readAllLines(file, StandardCharsets.UTF_8);
            for (String line : all.subList(Math.min(from, all.size()), all.size())) {
                result.add(JSON.parseObject(line));
            }
        }
        return result;
    }

    public static int lineCount(Path file) throws IOException {
        return Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8).size() : 0;
    }
}
