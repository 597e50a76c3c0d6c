/*
 * Tells whether a stored millisecond time is more than two weeks back, counting 0 as never.
 */
package com.sonyericsson.eventstream.facebookplugin.utility;

/**
 * Time calculations for the plug-in.
 */
public class TimeHelper {

    private static final long TWO_WEEKS = 14 * 24 * 60 * 60 * 1000L;

    /**
     * @param time a time in UTC milliseconds, 0 for never
     * @return true if the time is 0 or more than two weeks back
     */
    public static boolean wasMoreThanTwoWeeksAgo(long time) {
        // TWO_WEEKS is 1,209,600,000 ms; a time exactly that far back gives false and one
        // millisecond earlier gives true, and a future time gives false.
        return time == 0 || System.currentTimeMillis() - time > TWO_WEEKS;
    }
}
