// Stand-in for the Insight host framework, which is not published: what the host hands its
// plug-ins when it loads and starts them. The plug-in reads nothing from it.
package com.evvatro.framework.insight.component;

public class InsightRuntimeContext {
}
