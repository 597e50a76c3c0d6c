/*
 * Checks the Graph side's failures and repeats through the host's steps. A token the server
 * doesn't know must clear all data and broadcast INVALID_TOKEN. A failed refresh or status post
 * must show the failure notification. A post read again must not be stored twice, while names from
 * the feed still update the friends. Each test starts signed in with the plug-in registered.
 */
package com.sonyericsson.eventstream.facebookplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInHost;

/**
 * The Facebook side's rules: an invalid token, a failed request, posts already stored.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookCommunicationTest {

    private final StandInHost host = new StandInHost();

    @Before
    public void setUp() throws Exception {
        host.start("stubs/sample-data.json");
        host.step("register", null);
        host.step("login", null);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void anUnknownTokenClearsAllDataAndBroadcastsInvalidToken() throws Exception {
        // From now on the Graph side accepts only another token, so the token the plug-in sends is
        // rejected on the next refresh.
        host.graph.user.put("token", "another-token");
        host.step("refresh", null);
        assertFalse(new Settings(host.app).isConnected());
        assertEquals("", host.rows("friends", "friend_key") + host.rows("events", "event_key"));
        // The first broadcast of the test is expected to be the invalid-token action.
        assertEquals("com.sonyericsson.facebook.intent.action.INVALID_TOKEN",
                shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aFailedRequestShowsTheFailureNotification() throws Exception {
        NotificationManager manager =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the Graph server stopped, the requests fail with an IOException and become
        // REQUEST_FAILED.
        host.graph.stop();
        host.step("refresh", null);
        assertNotNull(shadowOf(manager).getNotification(
                FacebookPluginApplication.STATUS_UPDATE_FAILED));
        // Cleared so the next assertion proves that the failed status post raises the notification
        // again.
        host.app.clearNotification();
        host.step("status", "Lost");
        assertNotNull(shadowOf(manager).getNotification(
                FacebookPluginApplication.STATUS_UPDATE_FAILED));
        // The failed post leaves the own status unset.
        assertEquals("  null\n", host.rows("sources", "current_status"));
    }

    @Test
    public void postsAlreadyStoredAreNotStoredTwice() throws Exception {
        host.step("refresh", null);
        assertEquals("  1000_1\n  2002_1\n  2001_1\n", host.rows("events", "event_key"));
        // A new post by friend 2003 carrying the name Eva Ek, which differs from the stored name.
        host.graph.posts.put(new JSONObject("{\"id\": \"2003_1\", \"message\": \"Hej\", "
                + "\"from\": {\"id\": \"2003\", \"name\": \"Eva Ek\"}, "
                + "\"created_time\": \"2026-12-15T12:00:00+0000\"}"));
        host.step("refresh", null);
        // Posts read again are updated by EVENT_KEY rather than added, so only 2003_1 is new.
        assertEquals("  1000_1\n  2002_1\n  2001_1\n  2003_1\n",
                host.rows("events", "event_key"));
        // Between full friend downloads the news feed's names update the friends.
        assertEquals("  Anna Berg\n  Carl Dahl\n  Eva Ek\n", host.rows("friends", "display_name"));
    }
}
