/*
 * Process-wide holder for Redis connection settings and application identity used by the cache
 * plugin. Each setting getter reads Insight.props() on every call and passes a default for the
 * integer ones. Only the local IP is captured and kept here. The single instance is created when
 * the class initializes and is reached through get().
 */
package com.evvatro.framework.insight.plugin.onecache;

import com.google.common.base.Preconditions;
import com.evvatro.commons.base.Source;
import com.evvatro.framework.insight.entry.Insight;
import com.evvatro.framework.insight.listener.AppEnv;
import com.evvatro.framework.insight.util.IpUtil;

import org.apache.commons.lang3.StringUtils;

public class OnecacheContext {
    /**
     * Built eagerly at class initialization, so IpUtil.getServerIp runs once, when this class is
     * first used.
     */
    private static OnecacheContext onecacheContext = new OnecacheContext();
    private static final Integer DEFAULT_MAX_TOTAL = 100;
    private static final Integer DEFAULT_CONNECTION_TIMEOUT = 2000;
    private static final Integer DEFAULT_MAX_REDIRECTIONS = 5;
    /**
     * Public so callers can reuse the default; getRedisValueMaxSize falls back to it.
     */
    public static final Integer REDIS_VALUE_MAXSIZE = 100_000_000;
    private String localIP;

    private OnecacheContext() {
        localIP = IpUtil.getServerIp();
    }

    public String getRedisURI() {
        String redisURI = Insight.props().getString("redis_url");
        // Throws IllegalArgumentException when redis_url is null, empty or whitespace only; unlike
        // the other settings it has no default.
        Preconditions.checkArgument(StringUtils.isNotBlank(redisURI), "redis_url must not be blank");
        return redisURI;
    }

    public Integer getRedisMaxTotal() {
        return Insight.props().getInteger("redis_max_total", DEFAULT_MAX_TOTAL);
    }

    public Integer getRedisConnectionTimeout() {
        return Insight.props().getInteger("redis_connection_timeout", DEFAULT_CONNECTION_TIMEOUT);
    }

    public Integer getRedisMaxRedirections() {
        return Insight.props().getInteger("redis_max_redirections", DEFAULT_MAX_REDIRECTIONS);
    }

    public Integer getRedisValueMaxSize() {
        return Insight.props().getInteger("redis_value_maxsize", REDIS_VALUE_MAXSIZE);
    }

    public String getAppName() {
        return Insight.env().getAppName();
    }

    public AppEnv getEnv() {
        return Insight.env();
    }

    public String getLocalIP() {
        return localIP;
    }

    public Source getSource() {
        // Looked up from the app name on every call rather than stored.
        return Source.lookup(Insight.env().getAppName());
    }

    public static OnecacheContext get() {
        return onecacheContext;
    }
}
