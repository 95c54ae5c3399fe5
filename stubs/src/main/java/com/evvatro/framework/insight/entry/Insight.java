// Stand-in for the Insight host framework, which is not published: the host's settings and
// environment, answered from this JVM's system properties.
package com.evvatro.framework.insight.entry;

import com.evvatro.framework.insight.listener.AppEnv;

public class Insight {

    private static final Props PROPS = new Props();
    private static final AppEnv ENV = new AppEnv();

    public static Props props() {
        return PROPS;
    }

    public static AppEnv env() {
        return ENV;
    }

    public static class Props {

        public String getString(String name) {
            return System.getProperty(name);
        }

        public Integer getInteger(String name, Integer defaultValue) {
            return Integer.getInteger(name, defaultValue);
        }

        public Long getLong(String name, Long defaultValue) {
            return Long.getLong(name, defaultValue);
        }
    }
}
