/*
 * Handles the plug-in's intents one at a time on the IntentService worker thread, and drops any
 * intent without the matching plugin key extra. The action chooses the path: register, refresh,
 * clear data on disable or logout, a connect sequence, a status update, or a configuration text
 * update on locale change. Refresh needs the connected flag and network access. It makes sure the
 * own id is stored, then either downloads the friend list (when the last full sync is over two
 * weeks old) or links the friends already stored locally. It then downloads posts up to the newest
 * stored event and always writes friends and events back afterwards. Failures show a notification
 * through the application, while an invalid token clears all data and broadcasts INVALID_TOKEN.
 */
package com.sonyericsson.eventstream.facebookplugin;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sonyericsson.eventstream.facebookplugin.factory.FacebookCommunicationFactory;
import com.sonyericsson.eventstream.facebookplugin.storage.Database;
import com.sonyericsson.eventstream.facebookplugin.storage.Friend;
import com.sonyericsson.eventstream.facebookplugin.utility.TimeHelper;
import com.sonyericsson.eventstream.facebookplugin.utility.Util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * IntentService that handles the intents sent to the Facebook plug-in.
 * Main intents:
 * <ul>
 * <li>com.sonyericsson.facebook.REFRESH_REQUEST</li>
 * <li>com.sonyericsson.facebook.REGISTER_PLUGIN</li>
 * <li>com.sonyericsson.facebook.DISABLE</li>
 * <li>com.sonyericsson.facebook.LOGOUT</li>
 * <li>com.sonyericsson.facebook.CONNECT</li>
 * <li>com.sonyericsson.facebook.SEND_STATUS_UPDATE</li>
 * <li>com.sonyericsson.facebook.LOCALE_CHANGED</li>
 * </ul>
 */
public class FacebookService extends IntentService {

    public FacebookService() {
        super("FacebookService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // The intent must be non-null and carry a plugin key extra equal to Constants.PLUGIN_KEY.
        // Otherwise it is silently ignored.
        if (intent == null || !intent.hasExtra(Constants.PLUGIN_KEY_PARAMETER) ||
                !Constants.PLUGIN_KEY.equals(
                        intent.getStringExtra(Constants.PLUGIN_KEY_PARAMETER))) {
            return;
        }

        String action = intent.getAction();
        if (Constants.REGISTER_PLUGIN_INTENT.equals(action)) {
            register();
        } else if (Constants.REFRESH_REQUEST_INTENT.equals(action)) {
            refresh();
        } else if (Constants.FBI_DISABLE_INTENT.equals(action)) {
            // Disable and logout run the same full clear.
            clearData();
        } else if (Constants.LOGOUT_INTENT.equals(action)) {
            clearData();
        } else if (Constants.CONNECT_INTENT.equals(action)) {
            // refresh returns early unless the connected flag is set, so this must run first or
            // the first refresh after connecting would fetch nothing.
            setToConnected();
            updatePluginConfiguration();
            fetchFacebookId();
            refresh();
        } else if (Constants.SEND_STATUS_UPDATE_INTENT.equals(action)) {
            String message = intent.getStringExtra("new_status_message");
            // The time is captured here, when the intent is handled, and is the one stored with
            // the own status on success.
            updateStatus(message, System.currentTimeMillis());
        } else if (Constants.LOCALE_CHANGED_INTENT.equals(action)) {
            updatePluginConfiguration();
        }
    }

    /**
     * Handler for the refresh intent.
     */
    private void refresh() {
        try {
            if (isConnected()) {
                if (FacebookCommunication.Communication.isOnline(this)) {
                    Settings settings = new Settings(getApplicationContext());
                    String ownId = settings.getOwnId();

                    // getOwnId defaults to "" when the key is missing, so the empty check covers
                    // an id that was never fetched or was removed.
                    if (ownId == null || ownId.isEmpty()) {
                        fetchFacebookId();
                    }

                    boolean hasSynchedFriends = false;
                    Database database = new Database(getApplicationContext());
                    // Reads 0 when no full sync was recorded or after the settings were cleared.
                    long lastFullFriendSyncTime = settings.getLastFullFriendSyncTime();
                    Set<String> friendIds = null;
                    if (TimeHelper.wasMoreThanTwoWeeksAgo(lastFullFriendSyncTime)) {
                        friendIds = refreshFacebookFriends(getApplication());
                        // Reached only if refreshFacebookFriends returns normally. A
                        // FacebookException skips it, so the next refresh retries the full sync.
                        // An EventstreamException inside that method still yields an empty set and
                        // records the sync time.
                        settings.setLastFullFriendSyncTime(System.currentTimeMillis());
                        hasSynchedFriends = true;
                    } else {
                        List<Friend> friends = database.autoLinkAndStoreFriends();
                        friendIds = Util.getFriendIdListFromFriends(friends);
                    }

                    // The full-sync branch never returns null, so a null here can only come from
                    // converting the locally linked friends. An empty set is non-null and still
                    // leads to a post download.
                    if (friendIds != null) {
                        String facebookLimitEventId =
                                Database.getEventId(database.getNewestEventKey());
                        retrieveLatestPosts(friendIds, facebookLimitEventId, hasSynchedFriends);
                    }
                } else {
                    ((FacebookPluginApplication) this.getApplication()).showNotification(
                            FacebookPluginApplication.STATUS_UPDATE_FAILED);
                }
            }
        } catch (FacebookException e) {
            // An invalid token wipes all settings and data, including the connected flag, before
            // the broadcast. Any other cause only shows the failure notification.
            if (e.cause == FacebookException.INVALID_TOKEN) {
                // The token is no longer valid. All data and settings are cleared, and
                // INVALID_TOKEN is broadcast.
                clearData();
                Intent intent = new Intent("com.sonyericsson.facebook.intent.action.INVALID_TOKEN");
                sendBroadcast(intent);
            } else {
                ((FacebookPluginApplication) this.getApplication()).showNotification(
                        FacebookPluginApplication.STATUS_UPDATE_FAILED);
            }
        } catch (EventstreamException e) {
            // Database errors are only logged, and no notification is shown.
            Log.e(Constants.LOG_TAG,
                    "Exception thrown when trying to read from the eventstream", e);
        }
    }

    /**
     * Handler for the register intent.
     */
    private void register() {
        try {
            Database database = new Database(getApplicationContext());
            database.register();
        } catch (EventstreamException ee) {
            Log.e(Constants.LOG_TAG, "Failed to register.", ee);
        }
    }

    /**
     * Clears the data from the database and settings.
     */
    private void clearData() {
        ((FacebookPluginApplication) this.getApplication()).clearNotification();
        Settings settings = new Settings(getApplicationContext());
        // removeSettings also deletes the connected flag, so later refreshes do nothing until a
        // new connect.
        settings.removeSettings();

        Database database = new Database(getApplicationContext());
        database.clearData();
        // Runs after the local data is gone. The configuration text is then updated to match the
        // cleared state.
        FacebookCommunicationFactory.terminate(true, getApplicationContext());
        updatePluginConfiguration();
    }

    /**
     * Gets the facebook id.
     * @return own id
     */
    private String fetchFacebookId() {

        FacebookCommunication communication = FacebookCommunicationFactory
                .getFacebook(getApplicationContext());
        Settings settings = new Settings(getApplicationContext());
        // If this is null, setOwnId removes the key, getOwnId then returns "", and the next
        // refresh fetches the id again.
        String ownId = communication.getOwnId();
        settings.setOwnId(ownId);

        return ownId;
    }

    /**
     * Updates the Facebook status.
     * @param message (string) Message to be sent.
     */
    private void updateStatus(String message, long timestamp) {
        FacebookCommunication communication =
                FacebookCommunicationFactory.getFacebook(this.getApplicationContext());
        boolean result = false;
        // result stays false when the call throws, so a failure never writes the status to the
        // database.
        try {
            result = communication.updateStatus(message);
        } catch (FacebookException e) {
            ((FacebookPluginApplication) this.getApplication()).showNotification(
                    FacebookPluginApplication.STATUS_UPDATE_FAILED);
        }
        if (result) {
            ((FacebookPluginApplication) this.getApplication()).cancelNotifications();
            Database database = new Database(this.getApplicationContext());
            database.setOwnStatus(message, timestamp);
        }
    }

    /**
     * <p>
     * Fetches the latest posts from facebook.
     * </p>
     * @param friendIds set of string
     * @param hasSynchedFriends true if a full friend sync was just done
     */
    private void retrieveLatestPosts(Set<String> friendIds, String facebookLimitEventId,
            boolean hasSynchedFriends)
            throws FacebookException {

        FacebookCommunication communication =
                FacebookCommunicationFactory.getFacebook(this.getApplicationContext());
        Database database = new Database(this.getApplicationContext());
        // The finally block stores friends and events whether downloadPosts succeeds, returns
        // false or throws. An exception then reaches refresh's handlers.
        try {

            boolean successful = communication.downloadPosts(database, friendIds,
                    facebookLimitEventId, hasSynchedFriends);
            if (successful) {
                ((FacebookPluginApplication) this.getApplication()).cancelNotifications();
            }

        } finally {
            database.storeFriends();
            database.storeEvents();
        }
    }

    /**
     * Retrieves friends from facebook and associates them with available contacts.
     * @return the ids of the friends, empty if they could not be stored
     */
    private Set<String> refreshFacebookFriends(Context context) throws FacebookException {
        // Pre-filled so that an EventstreamException returns an empty set rather than null.
        Set<String> friendIds = new HashSet<String>();
        FacebookCommunication communication =
                FacebookCommunicationFactory.getFacebook(context);
        Database database = new Database(context);
        try {
            List<Friend> friends = communication.downloadFriends();
            // The stored list is read before any writes, so removeUnfriended compares the old
            // friends with the downloaded ones.
            List<Friend> preFriendsList = database.getFriends();

            // autolink
            database.autoLinkFriends(friends);
            database.removeUnfriended(preFriendsList, friends);
            database.storeFriends(preFriendsList, friends);
            friendIds = Util.getFriendIdListFromFriends(friends);

        } catch (EventstreamException e) {
            Log.e(Constants.LOG_TAG, "Failed to write friends to database", e);
        }

        return friendIds;
    }

    /**
     * Updates the plugin configuration text.
     */
    private void updatePluginConfiguration() {
        try {
            Database db = new Database(getApplicationContext());
            db.updateConfiguration();
        } catch (EventstreamException e) {
            Log.e(Constants.LOG_TAG, "Failed to update configuration text", e);
        }
    }

    private boolean isConnected() {
        Settings settings = new Settings(this);
        return settings.isConnected();
    }

    private void setToConnected() {
        Settings settings = new Settings(this);
        settings.setConnected(true);
    }
}
