package com.evvatro.framework.insight.plugin.onecache.rcache;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

public enum RCacheResultType {
	SUCCESS,
	WARN,
	NOSAVE,
	FAILED,
	;

	/**
	 * Matching ignores case. A blank name, or one that matches no constant, throws
	 * IllegalArgumentException.
	 */
	public static RCacheResultType lookup(String messageType) {
		Preconditions.checkArgument(StringUtils.isNotBlank(messageType), "commandName must not be blank");
		return RCacheResultType.valueOf(messageType.toUpperCase());
	}
}
