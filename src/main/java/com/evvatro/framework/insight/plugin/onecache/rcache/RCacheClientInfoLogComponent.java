/*
 * Writes Redis client info log lines to one file per application through LogComponent. get()
 * creates a single instance lazily and fixes the file path from the application name at first use.
 * log() then passes each message to LogComponent together with that path.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache;

import com.evvatro.framework.insight.component.LogComponent;
import com.evvatro.framework.insight.plugin.onecache.OnecacheConsts;
import com.evvatro.framework.insight.plugin.onecache.OnecacheContext;

/**
 * redis client info 日志记录实例  用于日志导出<br>
 * 方便直接将指定内容的日志写指定路径下面
 * 
 */
public class RCacheClientInfoLogComponent {

    /**
     * The field is volatile so that the double-checked creation in get() publishes a fully built
     * instance to other threads.
     */
    private static volatile RCacheClientInfoLogComponent onecacheClientInfoLogComponent;
    private String logFileURI;
    /**
     * 指定日志写入路径
     * 
     * @param logFileURI
     *            日志路径
     */
    private RCacheClientInfoLogComponent(String logFileURI) {
        this.logFileURI = logFileURI;
    }
    
    /**
     * 写日志
     * @param logmessage  打印内容
     */
    public void log(String logmessage){
        LogComponent.get().log(this.logFileURI, logmessage);
    }


    /**
     * 单例模式，日志路径固定为/data/html/tracelogs/{appName}/
     * 
     * @return 日志组件实例
     */
    public static RCacheClientInfoLogComponent get() {
        if (onecacheClientInfoLogComponent == null) {
            synchronized (RCacheClientInfoLogComponent.class) {
                if (onecacheClientInfoLogComponent == null) {
                    // The app name is read only once, so a later change does not move the file.
                    // For example, app demo writes under /data/html/tracelogs/demo/ to a file
                    // named demo- followed by OnecacheConsts.ONECACHECLIENTINFO_LOG.
                    String appName = OnecacheContext.get().getAppName();
                    String logPath = "/data/html/tracelogs/" + appName + "/";
                    String logFile = appName + "-" + OnecacheConsts.ONECACHECLIENTINFO_LOG;
                    onecacheClientInfoLogComponent = new RCacheClientInfoLogComponent(logPath + logFile);
                }
            }
        }

        return onecacheClientInfoLogComponent;
    }
  
}
