/*
 * Checks against the host's provider and Graph data loaded from stubs/sample-data.json that
 * registering twice keeps one plug-in and one source, and that a full friend download adds,
 * renames, removes and links friends. Each test starts a new host with the plug-in already
 * registered.
 */
package com.sonyericsson.eventstream.facebookplugin;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInHost;

/**
 * The event stream side's rules: one registration, the full friend download.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private final StandInHost host = new StandInHost();

    @Before
    public void setUp() throws Exception {
        host.start("stubs/sample-data.json");
        host.step("register", null);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void registeringTwiceLeavesOnePlugInAndOneSource() throws Exception {
        host.step("register", null);
        // rows renders one two-space-indented line per row, with columns joined by " | ".
        assertEquals("  Facebook\n", host.rows("plugins", "name"));
        assertEquals("  Facebook\n", host.rows("sources", "name"));
    }

    @Test
    public void aFullFriendDownloadAddsUpdatesRemovesAndLinks() throws Exception {
        host.step("login", null);
        // Changes the Graph side's friends: renames the first friend, drops the second and adds
        // 2004.
        host.graph.friends.getJSONObject(0).put("name", "Anna Lind");
        host.graph.friends.remove(1);
        host.graph.friends.put(new JSONObject("{\"id\": \"2004\", \"name\": \"Olof Ek\"}"));
        // 15 days is more than the two weeks of TimeHelper.wasMoreThanTwoWeeksAgo, so the last
        // full friend sync counts as old.
        new Settings(host.app).setLastFullFriendSyncTime(
                System.currentTimeMillis() - 15 * 24 * 60 * 60 * 1000L);
        host.step("refresh", null);
        assertEquals("  2001 | Anna Lind | content://com.android.contacts/contacts/1\n"
                + "  2003 | Eva Nord | content://com.android.contacts/contacts/2\n"
                + "  2004 | Olof Ek | content://com.android.contacts/contacts/3\n",
                host.rows("friends", "friend_key", "display_name", "contacts_reference"));
        // Friend 2002 is gone, and its post 2002_1 went with it.
        assertEquals("  1000_1\n  2001_1\n", host.rows("events", "event_key"));
    }
}
