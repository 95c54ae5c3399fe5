// Stand-in for the Insight host framework, which is not published: the host's constants.
package com.evvatro.framework.insight.model;

public class InsightConstants {

    /**
     * The host's version number: 140 reads as V1.4.0. Not a compile-time constant, so that the
     * plug-in reads the version of the host it runs on.
     */
    public static int INSIGHT_VERSION = 140;
}
