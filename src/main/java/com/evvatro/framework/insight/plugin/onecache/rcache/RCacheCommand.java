/*
 * Wraps one cache operation so it is size-checked, timed and written as a JSON log line. execute
 * runs before, the subclass's doExecute and then after in a finally block, all sharing one
 * RCacheCommandContext. Writes are checked against the cache's size limit first, reads are
 * measured afterwards, and failures are marked in the context, logged and rethrown.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache;

import com.alibaba.fastjson.JSON;
import com.evvatro.commons.datetime.Time;
import com.evvatro.commons.objects.SerializeUtils;
import com.evvatro.framework.insight.plugin.onecache.OneCacheException;
import com.evvatro.framework.insight.plugin.onecache.SuperSizeOneCacheException;
import com.evvatro.framework.onecache.common.LengthUtils;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RCacheCommand<T> {
    private static final Logger LOG = LoggerFactory.getLogger(RCacheCommand.class);
    private final AbstractRCache cache;

    public RCacheCommand(AbstractRCache cache) {
        this.cache = cache;
    }

    public abstract T doExecute(RCacheCommandContext ctx);

    private void before(RCacheCommandContext ctx) {
        ctx.setStartTime(System.currentTimeMillis());
        // Only writes are checked up front, since their size comes from the builder; a WARN result
        // is stored and the write still runs.
        if (RCacheLog.OPER_TYPE_WRITE.equals(ctx.getOperType())) {
            RCacheResultType result = cache.checkValueSize(ctx.getValueSize());
            ctx.setResult(result);
            // NOSAVE stops the call before doExecute; execute's catch records it and after() still
            // logs the call.
            if (result.equals(RCacheResultType.NOSAVE)) {
                throw new SuperSizeOneCacheException("[" + cache.getName() + "] oper [" + ctx.getCommandType() + "] value size is too large!");
            }
        }
    }

    private void after(RCacheCommandContext ctx) {
        // A read's size comes from the returned object: its serialized byte length if
        // Serializable, 8 for a Time, and 0 otherwise, including the null left by a failed read.
        if (RCacheLog.OPER_TYPE_READ.equals(ctx.getOperType())) {
            Object resultObj = ctx.getResultObj();
            if (resultObj instanceof Serializable) {
                byte[] result = SerializeUtils.serialize(ctx.getResultObj());
                ctx.setValueSize(LengthUtils.getLength(result));
            } else if (resultObj instanceof Time) {
                ctx.setValueSize(Long.BYTES);
            } else {
                ctx.setValueSize(0);
            }
        }


        ctx.setEndTime(System.currentTimeMillis());
        RCacheLog log = cache.getBaseLog();
        // A blank key keeps whatever key the base log already holds.
        if (StringUtils.isNotBlank(ctx.getKey())) {
            log.setKey(ctx.getKey());
        }
        log.setOperType(ctx.getOperType());
        log.setCommandType(ctx.getCommandType());
        log.setSubkey(ctx.getSubkey());
        log.setValueSize(ctx.getValueSize());
        log.setExpire(ctx.getExpire());
        log.setResponseTime(ctx.getEndTime() - ctx.getStartTime());
        log.setResult(ctx.getResult().name());
        String logStr = JSON.toJSONString(log);
        RCacheLogComponent.get().log(logStr);
    }

    public T execute(RCacheCommandContext ctx) {
        try {
            // This sits inside the try so an oversize exception from before takes the same catch
            // and logging path.
            before(ctx);
            T resultObj = doExecute(ctx);
            ctx.setResultObj(resultObj);
            return resultObj;
        } catch (SuperSizeOneCacheException e) {
            if (RCacheLog.OPER_TYPE_WRITE.equals(ctx.getOperType())) {
                ctx.setResult(RCacheResultType.NOSAVE);
            } else {
                ctx.setResult(RCacheResultType.FAILED);
            }
            LOG.error("[" + cache.getName() + "] oper [" + ctx.getCommandType() + "] error", e);
            throw e;
        } catch (OneCacheException e) {
            ctx.setResult(RCacheResultType.FAILED);
            LOG.error("[" + cache.getName() + "] oper [" + ctx.getCommandType() + "] error", e);
            throw e;
        } catch (Exception e) {
            ctx.setResult(RCacheResultType.FAILED);
            LOG.error("[" + cache.getName() + "] oper [" + ctx.getCommandType() + "] error", e);
            throw new OneCacheException("[" + cache.getName() + "] oper [" + ctx.getCommandType() + "] error", e);
        } finally {
            // This runs on success and failure alike, so each call gives one log entry; an
            // exception thrown by after() itself replaces the return value or the exception in
            // flight.
            after(ctx);
        }
    }
}
