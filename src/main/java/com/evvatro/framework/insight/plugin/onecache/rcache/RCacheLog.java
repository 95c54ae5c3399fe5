/*
 * Serializable bean for one cache-operation log entry. It holds base fields describing the client
 * (project, environment, app, host, time), per-operation fields copied in by RCacheCommand.after,
 * and call-chain tracing fields. RCacheCommand turns it into JSON with fastjson, which writes
 * properties through getters, so getCurrentTimeStr also appears in the output. The tracing fields
 * default to an empty string or 0 rather than null, so they are written even when never set.
 * logtype defaults to "rcacheLog" to tell these entries apart from other logs.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache;

import com.evvatro.commons.datetime.DateUtils;

import java.io.Serializable;
import java.text.ParseException;

/**
 * 消息内容
 */
public class RCacheLog implements Serializable {
	/**
	 * Fixed at 1; changing it makes previously serialized instances unreadable by Java
	 * serialization.
	 */
	private static final long serialVersionUID = 1L;

	/** Constants for oper type start. */
	public static final String OPER_TYPE_WRITE = "write";
	/**
	 * These two strings are the only operation types the builder can set, and RCacheCommand
	 * compares against them with equals. Changing either one changes the values written to logs.
	 */
	public static final String OPER_TYPE_READ = "read";
	/** Constants for oper type end. */

	/**------------------------------------ 以下为基础属性 ------------------------------------*/
	/**
	 * 定义日志类型,跟其他区分
	 */
	private String logtype = "rcacheLog";
	/**
	 * 消息结构版本
	 */
	private int version;
	/**
	 * 所属项目名称
	 */
	private String project;
	/**
	 * 所属环境名称
	 */
	private String env;
	/**
	 * 客户端应用名
	 */
	private String appName;
	/**
	 * 当前时间毫秒数
	 */
	private long currentTimeMillis;
	/**
	 * 客户端ip
	 */
	private String localHost;
	
	/**------------------------------------ 以下为RCache属性 ------------------------------------*/
	/**
	 * 缓存类型
	 */
	private String cacheType;
	/**
	 * 操作类型 - 只有读和写
	 */
	private String operType;
	/**
	 * 具体操作
	 */
	private String commandType;
	/**
	 * 主键
	 */
	private String key;
	/**
	 * 子主键
	 */
	private String subkey;
	/**
	 * value大小
	 */
	private Integer valueSize;
	/**
	 * send的expire时间
	 */
	private Long expire;
	/**
	 * 响应时间
	 */
	private long responseTime;
	/**
	 * RCacheResultType
	 */
	private String result;

	/**
	 * insight requestId, 调用链路Id
	 */
	private String insightRequestId = "";

	/**
	 * 调用链路深度
	 */
	private Integer depth = 0;

	/**
	 * 调用链路排序号
	 */
	private Integer order = 0;

	/**
	 * 入口应用名
	 */
	private String entryAppName = "";
	/**
	 * 入口名称
	 */
	private String entryName = "";
	/**
	 * 侧链名称
	 */
	private String sidingName = "";

	public int getVersion() {
		return version;
	}

	/**
	 * Message structure version; a plain int that stays 0 until set.
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public long getCurrentTimeMillis() {
		return currentTimeMillis;
	}

	public void setCurrentTimeMillis(long currentTimeMillis) {
		this.currentTimeMillis = currentTimeMillis;
	}

	/**
	 * Derived from currentTimeMillis on each call; returns an empty string if DateUtils reports a
	 * ParseException.
	 */
	public String getCurrentTimeStr() {
		try {
			return DateUtils.formateLongDate(currentTimeMillis);
		} catch (ParseException e) {
			return "";
		}
	}

	public String getLocalHost() {
		return localHost;
	}

	public void setLocalHost(String localHost) {
		this.localHost = localHost;
	}

	public String getCacheType() {
		return cacheType;
	}

	public void setCacheType(String cacheType) {
		this.cacheType = cacheType;
	}

	public String getOperType() {
		return operType;
	}

	public void setOperType(String operType) {
		this.operType = operType;
	}

	public String getCommandType() {
		return commandType;
	}

	public void setCommandType(String commandType) {
		this.commandType = commandType;
	}

	public String getKey() {
		return key;
	}

	/**
	 * RCacheCommand calls this only for a non-blank context key; otherwise a key already in the
	 * log object stays.
	 */
	public void setKey(String key) {
		this.key = key;
	}

	public String getSubkey() {
		return subkey;
	}

	public void setSubkey(String subkey) {
		this.subkey = subkey;
	}

	public Integer getValueSize() {
		return valueSize;
	}

	/**
	 * Size in bytes: for writes, the size given to the builder; for reads, the measured size of
	 * the returned object, or 0 when it is neither Serializable nor a Time.
	 */
	public void setValueSize(Integer valueSize) {
		this.valueSize = valueSize;
	}

	public Long getExpire() {
		return expire;
	}

	public void setExpire(Long expire) {
		this.expire = expire;
	}

	public String getResult() {
		return result;
	}

	/**
	 * Holds an RCacheResultType name such as "NOSAVE"; RCacheResultType.lookup turns it back into
	 * the constant.
	 */
	public void setResult(String result) {
		this.result = result;
	}

	public long getResponseTime() {
		return responseTime;
	}

	/**
	 * Milliseconds between the command's start and end times.
	 */
	public void setResponseTime(long responseTime) {
		this.responseTime = responseTime;
	}

	public String getProject() {
		return project;
	}

	public String getEnv() {
		return env;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public void setEnv(String env) {
		this.env = env;
	}

	public String getLogtype() {
		return logtype;
	}

	public String getInsightRequestId() {
		return insightRequestId;
	}

	public Integer getDepth() {
		return depth;
	}

	public Integer getOrder() {
		return order;
	}

	public String getEntryAppName() {
		return entryAppName;
	}

	public String getEntryName() {
		return entryName;
	}

	public String getSidingName() {
		return sidingName;
	}

	public void setLogtype(String logtype) {
		this.logtype = logtype;
	}

	public void setInsightRequestId(String insightRequestId) {
		this.insightRequestId = insightRequestId;
	}

	public void setDepth(Integer depth) {
		this.depth = depth;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	public void setEntryAppName(String entryAppName) {
		this.entryAppName = entryAppName;
	}

	public void setEntryName(String entryName) {
		this.entryName = entryName;
	}

	public void setSidingName(String sidingName) {
		this.sidingName = sidingName;
	}
	
}
