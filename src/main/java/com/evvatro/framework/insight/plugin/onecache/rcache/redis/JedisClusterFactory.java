/*
 * Lazily builds one process-wide JedisCluster from settings read from OnecacheContext, and on
 * first creation starts a background scheduler that logs per-node connection-pool statistics as
 * JSON. getJedisClient uses double-checked locking on a volatile field, so the cluster and its
 * scheduler are created together and only once. The private helpers turn the configured URI
 * string, pool maximum, timeout and redirection limit into constructor arguments. The scheduled
 * task runs every second but emits a log only on every N-th run.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache.redis;

import com.alibaba.dubbo.common.utils.NamedThreadFactory;
import com.alibaba.fastjson.JSON;
import com.evvatro.framework.insight.entry.Insight;
import com.evvatro.framework.insight.plugin.onecache.OnecacheConsts;
import com.evvatro.framework.insight.plugin.onecache.OnecacheContext;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheClientInfoLog;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheClientInfoLogComponent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;

public class JedisClusterFactory {

    /**
     * Regex for the node-list separator, so both "hostA:7000,hostB:7001" and
     * "hostA:7000;hostB:7001" split into two entries.
     */
    private static final String REDIS_URI_SEM = ",|;";

    /**
     * Null until the first getJedisClient call; volatile so the unlocked null check in
     * getJedisClient sees a fully constructed instance.
     */
    private static volatile JedisCluster jedisClient = null;

    /**
     * 从RedisURI中提取主机地址和端口号等集合信息
     *
     * @return 主机地址和端口号等集合信息
     */
    private static Set<HostAndPort> getRedisHostAndPorts() {

        String redisURIs = OnecacheContext.get().getRedisURI();

        Set<HostAndPort> jedisClusterNodes = new HashSet<>();
        // Each entry must be host:port. An entry without a colon throws
        // ArrayIndexOutOfBoundsException and a non-numeric port throws NumberFormatException, both
        // reaching the getJedisClient caller. Duplicate nodes collapse in the set.
        String[] redisPerUrls = redisURIs.split(REDIS_URI_SEM);
        for (String redisPerUrl : redisPerUrls) {
            //分割出单个地址的ip和端口
            String hostAndPorts[] = redisPerUrl.split(":");
            jedisClusterNodes.add(new HostAndPort(hostAndPorts[0].trim(), Integer.valueOf(hostAndPorts[1].trim())));
        }
        return jedisClusterNodes;
    }

    private static GenericObjectPoolConfig getRedisPoolingConfig() {

        // Only the total-connection cap is configured; every other pool setting keeps the
        // commons-pool default.
        GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
        poolConfig.setMaxTotal(OnecacheContext.get().getRedisMaxTotal());
        return poolConfig;
    }

    private static Integer getConnectionTimeout() {

        return OnecacheContext.get().getRedisConnectionTimeout();
    }

    private static Integer getMaxRedirections() {

        return OnecacheContext.get().getRedisMaxRedirections();
    }

    public static JedisCluster getJedisClient() {

        if (jedisClient == null) {
            synchronized (JedisClusterFactory.class) {
                if (jedisClient == null) {
                    // If construction throws, the field stays null, no scheduler is started, and
                    // the next call tries again.
                    jedisClient = new JedisCluster(getRedisHostAndPorts(), getConnectionTimeout(), getMaxRedirections(),
                            getRedisPoolingConfig());

                    // The second argument asks for daemon threads, so this single reporting thread
                    // does not keep the JVM alive; the executor is never shut down.
                    ScheduledExecutorService jedisInfoScheduled = Executors.newScheduledThreadPool(1, new NamedThreadFactory("JedisClusterFactory", true));
                    // The first run comes after one second, then one second after each run
                    // finishes.
                    jedisInfoScheduled.scheduleWithFixedDelay(new JedisInfoTask(), 1, 1, TimeUnit.SECONDS);
                }
            }
        }

        return jedisClient;
    }

    private static class JedisInfoTask implements Runnable {
        /**
         * Run counter, touched only by the single scheduler thread, so it needs no
         * synchronization.
         */
        long index = 0;

        @Override
        public void run() {
            // Every exception is swallowed because an exception escaping a scheduleWithFixedDelay
            // task would cancel all later runs.
            try {
                index += 1; // 累计执行次数，每秒一次
                // The threshold is re-read on each run. With the default 10, runs 1 to 9 return
                // here and the 10th logs and resets, giving one log about every ten seconds. A
                // threshold of 1 or less logs on every run.
                if (index < Insight.props().getLong(OnecacheConsts.REDIS_CLIENTINFO_FIXED_DELAY, 10L)) {
                    return;
                }
                index = 0; // 打印日志

                RCacheClientInfoLog cacheClientInfoLog = new RCacheClientInfoLog();
                cacheClientInfoLog.setProject(OnecacheContext.get().getEnv().getProjectNumber());
                cacheClientInfoLog.setEnv(OnecacheContext.get().getEnv().getModuleEnv().name().toLowerCase());
                cacheClientInfoLog.setAppName(OnecacheContext.get().getAppName());
                cacheClientInfoLog.setCurrentTimeMillis(System.currentTimeMillis());
                cacheClientInfoLog.setLocalHost(OnecacheContext.get().getLocalIP());
                cacheClientInfoLog.setVersion(OnecacheConsts.ONECACHE_VERSION);
                //开始具体信息
                Map<String, JedisPool> jedisPoolMap = JedisClusterFactory.getJedisClient().getClusterNodes();
                List<RCacheClientInfoLog.RCInfo> rcInfoList = new ArrayList<>();
                for (Map.Entry<String, JedisPool> jedisPoolEntry : jedisPoolMap.entrySet()) {
                    RCacheClientInfoLog.RCInfo rcInfo = new RCacheClientInfoLog.RCInfo();
                    String key = jedisPoolEntry.getKey();
                    JedisPool jedisPool = jedisPoolEntry.getValue();
                    rcInfo.setServerIp(key);
                    // Pool counters are a momentary snapshot and may change while the list is
                    // built.
                    rcInfo.setActives(jedisPool.getNumActive());
                    rcInfo.setIdles(jedisPool.getNumIdle());
                    rcInfo.setWaiters(jedisPool.getNumWaiters());
                    rcInfoList.add(rcInfo);
                }
                cacheClientInfoLog.setRcInfoList(rcInfoList);
                //序列化
                String logStr = JSON.toJSONString(cacheClientInfoLog);
                RCacheClientInfoLogComponent.get().log(logStr);
            } catch (Exception ignore) {
            }
        }
    }

}
