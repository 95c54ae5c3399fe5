/*
 * Fluent builder for RCacheCommandContext: choose read or write, set the command type and the
 * optional subkey, value size and expire, then build. If both isWrite and isRead are called, the
 * last call wins.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

public class RCacheCommandContextBuilder {
    private String operType;
    private String commandType;
    private String subkey;
    private Integer valueSize;
    private Long expire;

    public RCacheCommandContextBuilder isWrite() {
        this.operType = RCacheLog.OPER_TYPE_WRITE;
        return this;
    }

    public RCacheCommandContextBuilder isRead() {
        this.operType = RCacheLog.OPER_TYPE_READ;
        return this;
    }

    public RCacheCommandContextBuilder setCommandType(String commandType) {
        this.commandType = commandType;
        return this;
    }

    public RCacheCommandContextBuilder setSubkey(String subkey) {
        this.subkey = subkey;
        return this;
    }

    public RCacheCommandContextBuilder setValueSize(Integer valueSize) {
        this.valueSize = valueSize;
        return this;
    }

    public RCacheCommandContextBuilder setExpire(Long expire) {
        this.expire = expire;
        return this;
    }

    public RCacheCommandContext build() {
        // Fails with IllegalArgumentException when neither isWrite nor isRead was called or the
        // command type is blank; subkey, size and expire may stay null.
        Preconditions.checkArgument(StringUtils.isNotBlank(operType), "isWrite or isRead");
        Preconditions.checkArgument(StringUtils.isNotBlank(commandType), "commandType must not be blank");
        // The key is not set here; callers set it on the returned context.
        RCacheCommandContext ctx = RCacheCommandContext.create();
        ctx.setOperType(operType);
        ctx.setCommandType(commandType);
        ctx.setSubkey(subkey);
        ctx.setValueSize(valueSize);
        ctx.setExpire(expire);
        return ctx;
    }
}
