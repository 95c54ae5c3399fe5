/*
 * Mutable per-call record shared by a command's before, doExecute and after steps: what the
 * operation is, its key and size, its outcome and its timing. Instances come only from create(),
 * which RCacheCommandContextBuilder uses, so operation type, command type, subkey and expire are
 * set only within this package. Key, size, result and times stay publicly settable.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache;

public class RCacheCommandContext {

    private RCacheCommandContext() {
    }

    static RCacheCommandContext create() {
        return new RCacheCommandContext();
    }

    private String operType;
    private String commandType;
    private String key;
    private String subkey;
    /**
     * Size in bytes. For writes the builder supplies it and it is checked before execution; for
     * reads after() replaces it with the measured size.
     */
    private Integer valueSize;
    private Long expire;
    /**
     * Starts as SUCCESS so a call that never fails or triggers a size warning still logs a result.
     */
    private RCacheResultType result = RCacheResultType.SUCCESS;
    private Object resultObj;
    /**
     * Milliseconds from System.currentTimeMillis, set by the command's before and after steps.
     */
    private long startTime;
    private long endTime;

    public String getOperType() {
        return operType;
    }

    public String getCommandType() {
        return commandType;
    }

    public String getSubkey() {
        return subkey;
    }

    public Integer getValueSize() {
        return valueSize;
    }

    public Long getExpire() {
        return expire;
    }

    public RCacheResultType getResult() {
        return result;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    void setOperType(String operType) {
        this.operType = operType;
    }

    void setCommandType(String commandType) {
        this.commandType = commandType;
    }

    void setSubkey(String subkey) {
        this.subkey = subkey;
    }

    void setExpire(Long expire) {
        this.expire = expire;
    }

    public void setValueSize(Integer valueSize) {
        this.valueSize = valueSize;
    }

    public void setResult(RCacheResultType result) {
        this.result = result;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public Object getResultObj() {
        return resultObj;
    }

    void setResultObj(Object resultObj) {
        this.resultObj = resultObj;
    }

}
