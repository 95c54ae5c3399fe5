// Stand-in for the Insight host framework, which is not published: this host's address.
package com.evvatro.framework.insight.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpUtil {

    public static String getServerIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
