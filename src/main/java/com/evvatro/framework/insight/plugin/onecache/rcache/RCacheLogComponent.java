/*
 * Lazily created process-wide writer that forwards each cache log line to LogComponent under one
 * file path fixed at first use.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache;

import com.evvatro.framework.insight.component.LogComponent;
import com.evvatro.framework.insight.plugin.onecache.OnecacheConsts;
import com.evvatro.framework.insight.plugin.onecache.OnecacheContext;

public class RCacheLogComponent {

	private static volatile RCacheLogComponent onecacheLogComponent;
	private String logFileURI;

	private RCacheLogComponent(String logFileURI) {
		this.logFileURI = logFileURI;
	}

	public void log(String logmessage) {
		LogComponent.get().log(logFileURI, logmessage);
	}

	public static RCacheLogComponent get() {
		// Double-checked creation on a volatile field. The app name must already be in
		// OnecacheContext at the first call; e.g. app "shop" gives
		// "/data/html/tracelogs/shop/shop-" followed by ONECACHE_LOG.
		if (onecacheLogComponent == null) {
			synchronized (RCacheLogComponent.class) {
				if (onecacheLogComponent == null) {
					String appName = OnecacheContext.get().getAppName();
					String logPath = "/data/html/tracelogs/" + appName + "/";
					String logFile = new StringBuilder().append(appName).append("-")
							.append(OnecacheConsts.ONECACHE_LOG).toString();
					onecacheLogComponent = new RCacheLogComponent(logPath + logFile);
				}
			}
		}
		return onecacheLogComponent;
	}
}
