/*
 * Runs each plug-in job through the host: register, login, refresh, status, disable, locale
 * change, logout, low memory and terminate. Jobs run as host steps or through the configuration
 * activity with a chosen result and dialog answer. The tests then check provider rows, Settings,
 * notifications and the posts on the Graph side. Rows are compared as text: one two-space-indented
 * line per row, with columns joined by " | ".
 */
package com.sonyericsson.eventstream.facebookplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sonyericsson.eventstream.facebookplugin.FacebookCommunication.ServiceState;
import com.sonyericsson.eventstream.facebookplugin.factory.FacebookCommunicationFactory;
import com.sonyericsson.eventstream.facebookplugin.storage.Database;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandInHost;

/**
 * One test a job of the plug-in, run through the stand-in host.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * One day in milliseconds.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * The config_text shown while not connected.
     */
    private static final String LOG_IN = "  Log in to Facebook\n";
    /**
     * Event keys in the order rows gives them after the first refresh of the sample data.
     */
    private static final String EVENTS = "  1000_1\n  2002_1\n  2001_1\n";
    private final StandInHost host = new StandInHost();
    /**
     * Shares its stored values with the plug-in, so the tests can read and set them directly.
     */
    private Settings mSettings;

    @Before
    public void setUp() throws Exception {
        host.start("stubs/sample-data.json");
        mSettings = new Settings(host.app);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Gives null when no notification with that id is showing.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) host.app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Sets the connected flag directly instead of running a login step, so no refresh has run and
     * no data is stored yet.
     */
    private void connectedWithoutRefresh() throws Exception {
        host.signIn();
        host.step("register", null);
        mSettings.setConnected(true);
    }

    /**
     * The full cleared state: not connected, empty own id, no friends or events, a null status and
     * the log-in text, with the registration kept.
     */
    private void assertCleared() {
        assertFalse(mSettings.isConnected());
        assertEquals("", mSettings.getOwnId());
        assertEquals("", host.rows("friends", "friend_key") + host.rows("events", "event_key"));
        assertEquals("  null\n", host.rows("sources", "current_status"));
        assertEquals(LOG_IN, host.rows("plugins", "config_text"));
    }

    @Test
    public void registerAddsPluginAndSource() throws Exception {
        host.step("register", null);
        // config_activity holds the flattened component name, package/class.
        assertEquals("  Facebook | Log in to Facebook | "
                + FacebookPluginConfig.class.getPackage().getName() + "/"
                + FacebookPluginConfig.class.getName() + "\n",
                host.rows("plugins", "name", "config_text", "config_activity"));
        assertEquals("  Facebook\n", host.rows("sources", "name"));
    }

    @Test
    public void loginWithTokenConnectsWithoutAskingTheSignIn() throws Exception {
        host.signIn();
        host.step("register", null);
        // A sign-in that were asked would answer RESULT_CANCELED.
        assertTrue(host.openConfiguration(Activity.RESULT_CANCELED, "ok").isFinishing());
        assertTrue(mSettings.isConnected());
        assertEquals("1000", mSettings.getOwnId());
        assertEquals("  Disconnect from Facebook\n", host.rows("plugins", "config_text"));
        assertEquals(EVENTS, host.rows("events", "event_key"));
    }

    @Test
    public void loginWithoutTokenConnectsOnlyWhenTheSignInSucceeds() throws Exception {
        host.step("register", null);
        // A cancelled sign-in leaves the plug-in disconnected and the log-in text in place.
        assertTrue(host.openConfiguration(Activity.RESULT_CANCELED, "ok").isFinishing());
        assertFalse(mSettings.isConnected());
        assertEquals(LOG_IN, host.rows("plugins", "config_text"));
        // A sign-in that answers RESULT_OK connects the plug-in and loads the events.
        host.openConfiguration(Activity.RESULT_OK, "ok");
        assertTrue(mSettings.isConnected());
        assertEquals(EVENTS, host.rows("events", "event_key"));
    }

    @Test
    public void logoutWithOkClearsEverything() throws Exception {
        host.step("register", null);
        host.step("login", null);
        // The dialog answer "ok" confirms the logout.
        assertTrue(host.openConfiguration(Activity.RESULT_OK, "ok").isFinishing());
        assertCleared();
    }

    @Test
    public void logoutCancelledOrBackedOutChangesNothing() throws Exception {
        host.step("register", null);
        host.step("login", null);
        // describe captures the whole state so that any change at all would fail the test.
        String before = host.describe();
        assertTrue(host.openConfiguration(Activity.RESULT_OK, "cancel").isFinishing());
        assertTrue(host.openConfiguration(Activity.RESULT_OK, "back").isFinishing());
        assertTrue(mSettings.isConnected());
        assertEquals(before, host.describe());
    }

    @Test
    public void refreshWhenConnectedStoresFriendsAndPostsAndClearsNotifications()
            throws Exception {
        connectedWithoutRefresh();
        // Shown first so the test can prove that a successful refresh removes it.
        host.app.showNotification(FacebookPluginApplication.STATUS_UPDATE_FAILED);
        host.step("refresh", null);
        assertEquals("1000", mSettings.getOwnId());
        // Friend 2002 matches no contact, so its reference stays null.
        assertEquals("  2001 | content://com.android.contacts/contacts/1\n  2002 | null\n"
                + "  2003 | content://com.android.contacts/contacts/2\n",
                host.rows("friends", "friend_key", "contacts_reference"));
        assertEquals(EVENTS, host.rows("events", "event_key"));
        assertNull(notification(FacebookPluginApplication.STATUS_UPDATE_FAILED));
    }

    @Test
    public void refreshWhenNotConnectedDoesNothing() throws Exception {
        // Signed in but never marked connected, so the refresh must change nothing.
        host.signIn();
        host.step("register", null);
        String before = host.describe();
        host.step("refresh", null);
        assertEquals(before, host.describe());
        assertEquals("", mSettings.getOwnId());
    }

    @Test
    public void refreshOfflineShowsTheFailureNotification() throws Exception {
        connectedWithoutRefresh();
        // With no active NetworkInfo, isOnline reports false.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        host.step("refresh", null);
        assertNotNull(notification(FacebookPluginApplication.STATUS_UPDATE_FAILED));
        assertEquals("", host.rows("events", "event_key"));
    }

    @Test
    public void statusUpdateIsPostedAndShownAsOwnStatus() throws Exception {
        host.step("register", null);
        host.step("login", null);
        host.app.showNotification(FacebookPluginApplication.STATUS_UPDATE_FAILED);
        host.step("status", "Skiing today");
        // The last Graph post must hold the message just sent.
        assertEquals("Skiing today", host.graph.posts.getJSONObject(host.graph.posts.length() - 1)
                .getString("message"));
        assertEquals("  Skiing today\n", host.rows("sources", "current_status"));
        assertNull(notification(FacebookPluginApplication.STATUS_UPDATE_FAILED));
    }

    @Test
    public void disableClearsEverything() throws Exception {
        host.step("register", null);
        host.step("login", null);
        host.step("disable", null);
        assertCleared();
    }

    @Test
    public void localeChangeWritesTheConfigurationTextAgain() throws Exception {
        host.step("register", null);
        host.step("login", null);
        ContentValues stale = new ContentValues();
        stale.put(Database.CONFIG_TEXT, "stale");
        host.app.getContentResolver().update(Database.PLUGIN_URI, stale, null, null);
        host.step("locale", null);
        assertEquals("  Disconnect from Facebook\n", host.rows("plugins", "config_text"));
    }

    @Test
    public void intentsWithoutOrWithAnotherPluginKeyAreIgnored() {
        host.send(Constants.REGISTER_PLUGIN_INTENT, null);
        host.send(Constants.REGISTER_PLUGIN_INTENT, Constants.PLUGIN_KEY + "0");
        assertEquals("", host.rows("plugins", "name"));
    }

    @Test
    public void ongoingNotificationIsUpOnlyWhileAServerOperationRuns() throws Exception {
        // Clearing (log-out, disable) keeps the listeners that the Application registered.
        host.step("disable", null);
        // Connected again after the disable, on the same communication instance that the disable
        // kept.
        connectedWithoutRefresh();
        List<Boolean> shown = new ArrayList<Boolean>();
        // setState calls listeners in registration order, so this one runs after those registered
        // earlier and finds the notification they show already up.
        FacebookCommunicationFactory.getFacebook(host.app).setServiceStateListener(
                (oldState, newState) -> {
                    if (newState == ServiceState.SERVER_OPERATION_IN_PROGRESS) {
                        shown.add(notification(FacebookPluginApplication.UPDATE_NOTIFICATION)
                                != null);
                    }
                });
        host.step("refresh", null);
        // The refresh makes three requests, and the notification was up at the start of each one.
        assertEquals(3, shown.size());
        assertFalse(shown.contains(false));
        // After the last change back to PASSIVE the notification is gone.
        assertNull(notification(FacebookPluginApplication.UPDATE_NOTIFICATION));
    }

    @Test
    public void dataIsClearedWhenTheLastServerOperationWas30DaysAgo() throws Exception {
        host.step("register", null);
        host.step("login", null);
        long now = System.currentTimeMillis();
        // 29 days is under the limit, so the status post keeps the data.
        mSettings.setLastCommunicationTime(now - 29 * DAY);
        host.step("status", "One");
        assertEquals(EVENTS, host.rows("events", "event_key"));
        // At 30 days the status post first clears the data but stays connected, and it records a
        // new communication time.
        mSettings.setLastCommunicationTime(now - 30 * DAY);
        host.step("status", "Two");
        assertEquals("", host.rows("events", "event_key") + mSettings.getOwnId());
        assertTrue(mSettings.isConnected());
        // The time is set during the step, so it is at least the now taken before the step.
        assertTrue(mSettings.getLastCommunicationTime() >= now);
    }

    @Test
    public void lowMemoryKeepsThePlugInWorkingAndTerminateRemovesTheListeners()
            throws Exception {
        host.step("register", null);
        host.step("login", null);
        // After low memory the plug-in must still post and show a status.
        host.app.onLowMemory();
        host.step("status", "After low memory");
        assertEquals("  After low memory\n", host.rows("sources", "current_status"));
        host.app.onTerminate();
        // Reset to null so the next step shows whether anything still records the communication
        // time.
        mSettings.setLastCommunicationTime(null);
        host.step("status", "After terminate");
        // The null time reads back as 0, which shows that nothing recorded a time after terminate.
        assertEquals(0, mSettings.getLastCommunicationTime().longValue());
    }
}
