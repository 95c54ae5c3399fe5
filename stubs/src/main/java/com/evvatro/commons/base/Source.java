// Stand-in for the maker's commons library, which is not published: an app's source and its
// numeric code, taken from the system property source.<appName>.
package com.evvatro.commons.base;

public class Source {

    private final int code;

    private Source(int code) {
        this.code = code;
    }

    /** Fails with IllegalArgumentException for an app with no code set. */
    public static Source lookup(String appName) {
        String code = System.getProperty("source." + appName);
        if (code == null || code.trim().isEmpty()) {
            throw new IllegalArgumentException("no code set for app " + appName + " (source." + appName + ")");
        }
        return new Source(Integer.parseInt(code.trim()));
    }

    public int getCode() {
        return code;
    }
}
