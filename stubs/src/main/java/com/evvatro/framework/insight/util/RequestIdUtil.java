// Stand-in for the Insight host framework, which is not published: the trace fields (request id,
// depth, order, entry) that the host keeps for the calling thread. Without the host none are set.
package com.evvatro.framework.insight.util;

import java.util.HashMap;
import java.util.Map;

public class RequestIdUtil {

    public static Map<String, String> copyThreadLocalInfo() {
        return new HashMap<>();
    }
}
