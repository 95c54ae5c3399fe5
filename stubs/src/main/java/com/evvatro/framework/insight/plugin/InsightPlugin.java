// Stand-in for the Insight host framework, which is not published: the interface the host calls
// on each plug-in.
package com.evvatro.framework.insight.plugin;

import com.evvatro.framework.insight.component.InsightRuntimeContext;

public interface InsightPlugin {

    int getVersion();

    void afterPluginLoad(InsightRuntimeContext context);

    void insightReady(InsightRuntimeContext context);
}
