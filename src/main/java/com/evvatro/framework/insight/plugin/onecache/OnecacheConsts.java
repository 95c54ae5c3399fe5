/*
 * Shared constants: the plugin's component name, log file names, the version number the plugin
 * reports, and a property key string.
 */
package com.evvatro.framework.insight.plugin.onecache;

public interface OnecacheConsts {

    /**
     * Plugin Name
     */
    String PLUGIN_NAME = "OnecachePlugin";

    /**
     * Log Name
     */
    String ONECACHE_LOG = "onecache.log";

    /**
     * Version
     */
    Integer ONECACHE_VERSION = 121;

    String ONECACHECLIENTINFO_LOG = "onecacheclientinfo.log";

    String REDIS_CLIENTINFO_FIXED_DELAY = "redis_clientinfo_fixed_delay";
}
