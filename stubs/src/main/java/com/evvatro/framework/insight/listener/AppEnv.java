// Stand-in for the Insight host framework, which is not published: the app's environment, from
// the system properties app_name, project_number and module_env.
package com.evvatro.framework.insight.listener;

public class AppEnv {

    public enum ModuleEnv {
        DEV, TEST, PROD
    }

    public String getAppName() {
        return System.getProperty("app_name");
    }

    public String getProjectNumber() {
        return System.getProperty("project_number");
    }

    /** DEV where module_env is not set. */
    public ModuleEnv getModuleEnv() {
        return ModuleEnv.valueOf(System.getProperty("module_env", "DEV").trim().toUpperCase());
    }
}
