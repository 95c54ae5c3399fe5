// Stand-in for the maker's commons library, which is not published: a duration and its unit.
package com.evvatro.commons.datetime;

import java.util.concurrent.TimeUnit;

/**
 * Holds a duration with its TimeUnit and converts it to seconds or milliseconds.
 */
public class Time {

    private final long duration;
    private final TimeUnit unit;

    public Time(long duration, TimeUnit unit) {
        this.duration = duration;
        this.unit = unit;
    }

    public static Time seconds(long seconds) {
        return new Time(seconds, TimeUnit.SECONDS);
    }

    public static Time minutes(long minutes) {
        return new Time(minutes, TimeUnit.MINUTES);
    }

    public long getDuration() {
        return duration;
    }

    public TimeUnit getUnit() {
        return unit;
    }

    public long toSeconds() {
        return unit.toSeconds(duration);
    }

    public long toMillis() {
        return unit.toMillis(duration);
    }
}
