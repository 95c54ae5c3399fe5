package com.evvatro.framework.insight.plugin.onecache.example;

import com.evvatro.framework.insight.component.InsightRuntimeContext;
import com.evvatro.framework.insight.plugin.onecache.DataLoader;
import com.evvatro.framework.insight.plugin.onecache.OnecacheConsts;
import com.evvatro.framework.insight.plugin.onecache.OnecachePlugin;
import com.evvatro.framework.insight.plugin.onecache.gcache.GCache;
import com.evvatro.framework.insight.plugin.onecache.gcache.guava.CacheConfig;
import com.evvatro.framework.insight.plugin.onecache.rcache.object.RString;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Does the Insight host's part, which is not published: a Spring context creates the plug-in's
 * bean, which is then loaded and started. Then, as an application on that host would, it reads one
 * value through a GCache with a DataLoader and one through an RString in the Redis Cluster.
 */
public class OnecacheExample {

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(OnecachePlugin.class)) {
            OnecachePlugin plugin = spring.getBean(OnecacheConsts.PLUGIN_NAME, OnecachePlugin.class);
            InsightRuntimeContext context = new InsightRuntimeContext();
            plugin.afterPluginLoad(context);
            plugin.insightReady(context);

            CacheConfig<String> config = new CacheConfig<>();
            config.setDataLoader(new DataLoader<String>() {
                @Override
                protected String doLoad(String key) {
                    return "loaded " + key;
                }
            });
            GCache<String> local = plugin.getGCache("example", config);
            System.out.println("GCache: " + local.get("greeting"));

            RString remote = plugin.getRString("example");
            remote.set("hello from Redis");
            System.out.println("RString: " + remote.get());
        }
    }
}
