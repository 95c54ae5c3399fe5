/*
 * Serializable log record of Redis client pool state for one application. It holds identifying
 * fields, a millisecond timestamp, and a list of RCInfo entries that each pair a server address
 * with its active, idle and waiting counts. Every field is filled through plain setters, and
 * getCurrentTimeStr derives a readable time from the timestamp each time it is read.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache;

import com.evvatro.commons.datetime.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.List;

/**
 * redis缓存client日志信息
 * 
 */
public class RCacheClientInfoLog implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The field defaults to the record's type tag, so each instance is tagged without a setter
     * call, and setLogtype can override it.
     */
    private String logtype = "rcacheclientinfoLog";
    private int version;
    private String project;
    private String env;
    private String appName;
    private long currentTimeMillis;
    private String localHost;
   
    /**
     * This stays null until setRcInfoList is called, and the list passed in is stored as given.
     */
    private List<RCInfo> rcInfoList;
    /**
     * The counts are boxed Integers, so an unset count stays null rather than reading as 0.
     */
    public static class RCInfo {
    
        private String serverIp;
        private Integer actives;
        private Integer idles;
        private Integer waiters; 
        
        public String getServerIp() {
            return serverIp;
        }
        public void setServerIp(String serverIp) {
            this.serverIp = serverIp;
        }
        public Integer getActives() {
            return actives;
        }
        public Integer getIdles() {
            return idles;
        }
        public Integer getWaiters() {
            return waiters;
        }
        public void setActives(Integer actives) {
            this.actives = actives;
        }
        public void setIdles(Integer idles) {
            this.idles = idles;
        }
        public void setWaiters(Integer waiters) {
            this.waiters = waiters;
        }  
    }

    public int getVersion() {
        return version;
    }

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

    public String getCurrentTimeStr() {
        try {
            // A ParseException from formatting is caught, and the method returns an empty string
            // instead of throwing.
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

    public void setLogtype(String logtype) {
        this.logtype = logtype;
    }

    public List<RCInfo> getRcInfoList() {
        return rcInfoList;
    }
    
    public void setRcInfoList(List<RCInfo> rcInfoList) {
        this.rcInfoList = rcInfoList;
    }
}
