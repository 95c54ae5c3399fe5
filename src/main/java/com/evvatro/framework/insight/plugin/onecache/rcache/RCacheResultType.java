/*
 * Outcome recorded for each cache command and written to its log entry.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

public enum RCacheResultType {
	SUCCESS,
	WARN,
	NOSAVE,
	FAILED,
	;

	public static RCacheResultType lookup(String name) {
		Preconditions.checkArgument(StringUtils.isNotBlank(name), "commandName must not be blank");
		// Case-insensitive, so "warn" gives WARN; unknown names throw IllegalArgumentException.
		return RCacheResultType.valueOf(name.toUpperCase());
	}
}
