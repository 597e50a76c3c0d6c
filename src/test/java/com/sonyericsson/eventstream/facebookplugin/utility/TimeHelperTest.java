/*
 * Checks wasMoreThanTwoWeeksAgo at time 0 and at points one minute either side of fourteen days
 * before now.
 */
package com.sonyericsson.eventstream.facebookplugin.utility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeHelperTest {

    @Test
    public void moreThanTwoWeeksAgoIsNeverOrOver14DaysBack() {
        // 1,209,600,000 ms; the one-minute margins below keep both checks clear of the exact
        // boundary.
        long fourteenDays = 14 * 24 * 60 * 60 * 1000L;
        long now = System.currentTimeMillis();
        assertTrue(TimeHelper.wasMoreThanTwoWeeksAgo(0));
        assertTrue(TimeHelper.wasMoreThanTwoWeeksAgo(now - fourteenDays - 60000));
        assertFalse(TimeHelper.wasMoreThanTwoWeeksAgo(now - fourteenDays + 60000));
    }
}
