/*
 * Writes the plug-in's data into the event stream's content provider under AUTHORITY: the plug-in
 * and source rows, friends, events and the own status. Reading the news feed fills two in-memory
 * lists through addEvent and addFriend. Nothing reaches the provider until storeEvents and
 * storeFriends() write those lists and clear them, so the same instance must be used for the read
 * and the store. A friend sync compares the stored list with a downloaded one: removeUnfriended
 * deletes missing friends with their events, storeFriends updates or inserts the rest, and
 * autoLinkFriends matches contacts by exact display name.
 */
package com.sonyericsson.eventstream.facebookplugin.storage;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import com.sonyericsson.eventstream.facebookplugin.EventstreamException;
import com.sonyericsson.eventstream.facebookplugin.FacebookPluginConfig;
import com.sonyericsson.eventstream.facebookplugin.R;
import com.sonyericsson.eventstream.facebookplugin.Settings;
import com.sonyericsson.eventstream.facebookplugin.utility.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The plug-in's access to the event stream application's content provider: its registration,
 * friends, events and own status. Events and friend updates from the news feed are kept pending
 * until storeEvents and storeFriends write them.
 */
public class Database {

    public static final String AUTHORITY = "com.sonyericsson.eventstream";
    public static final Uri PLUGIN_URI = Uri.parse("content://" + AUTHORITY + "/plugins");
    public static final Uri SOURCE_URI = Uri.parse("content://" + AUTHORITY + "/sources");
    public static final Uri EVENT_URI = Uri.parse("content://" + AUTHORITY + "/events");
    public static final Uri FRIEND_URI = Uri.parse("content://" + AUTHORITY + "/friends");

    /**
     * Column names; NAME and ICON_URI are used in both the plugins and the sources tables.
     */
    public static final String NAME = "name";
    public static final String ICON_URI = "icon_uri";
    public static final String CONFIG_ACTIVITY = "config_activity";
    public static final String CONFIG_TEXT = "config_text";
    public static final String CURRENT_STATUS = "current_status";
    public static final String STATUS_TIMESTAMP = "status_timestamp";
    public static final String EVENT_KEY = "event_key";
    public static final String FRIEND_KEY = "friend_key";
    public static final String MESSAGE = "message";
    public static final String PUBLISHED_TIME = "published_time";
    public static final String DISPLAY_NAME = "display_name";
    public static final String CONTACTS_REFERENCE = "contacts_reference";

    private final Context mContext;
    private final ContentResolver mResolver;
    /**
     * Filled by addEvent and emptied by storeEvents; duplicates are allowed because storeEvents
     * matches rows by key.
     */
    private final List<ContentValues> mPendingEvents = new ArrayList<ContentValues>();
    private final List<Friend> mPendingFriends = new ArrayList<Friend>();

    public Database(Context context) {
        mContext = context;
        mResolver = context.getContentResolver();
    }

    /**
     * Registers the plug-in and its source, or updates them when they are registered.
     */
    public void register() throws EventstreamException {
        String icon = "android.resource://" + mContext.getPackageName() + "/"
                + R.drawable.facebook_source_icn;
        ContentValues plugin = new ContentValues();
        plugin.put(NAME, mContext.getString(R.string.ts_facebook_application_name_txt));
        plugin.put(ICON_URI, icon);
        // flattenToString gives package/class, which is what the config_activity column holds.
        plugin.put(CONFIG_ACTIVITY,
                new ComponentName(mContext, FacebookPluginConfig.class).flattenToString());
        plugin.put(CONFIG_TEXT, getConfigurationText());
        ContentValues source = new ContentValues();
        source.put(NAME, mContext.getString(R.string.ts_facebook_service_name));
        source.put(ICON_URI, icon);
        try {
            // Update comes first and insert only when no row matched, so registering again
            // rewrites the single plug-in and source rows instead of adding new ones.
            updateOrInsert(PLUGIN_URI, plugin, null, null);
            updateOrInsert(SOURCE_URI, source, null, null);
        } catch (IllegalArgumentException e) {
            throw new EventstreamException("The event stream is not available", e);
        }
    }

    private void updateOrInsert(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // With a null selection the update touches every row of the table; only when it changes
        // zero rows is a new row inserted.
        if (mResolver.update(uri, values, selection, selectionArgs) == 0) {
            mResolver.insert(uri, values);
        }
    }

    /**
     * Writes the configuration text of the current locale and login state.
     */
    public void updateConfiguration() throws EventstreamException {
        ContentValues values = new ContentValues();
        values.put(CONFIG_TEXT, getConfigurationText());
        try {
            // Unlike register this never inserts: zero rows means the plug-in is not registered,
            // so register must run first.
            if (mResolver.update(PLUGIN_URI, values, null, null) == 0) {
                throw new EventstreamException("The plug-in is not registered");
            }
        } catch (IllegalArgumentException e) {
            throw new EventstreamException("The event stream is not available", e);
        }
    }

    private String getConfigurationText() {
        // A new Settings is read on each call, so the text follows the current login state: the
        // disconnect text while connected, the log-in text otherwise.
        return mContext.getString(new Settings(mContext).isConnected()
                ? R.string.ts_facebook_disconnect : R.string.ts_facebook_log_in);
    }

    /**
     * Removes the events, friends and own status; the registration stays.
     */
    public void clearData() {
        // Deletes with no selection remove every row; the own status is cleared by writing nulls,
        // and the plug-in and source rows remain.
        mResolver.delete(EVENT_URI, null, null);
        mResolver.delete(FRIEND_URI, null, null);
        setOwnStatus(null, null);
    }

    public List<Friend> getFriends() throws EventstreamException {
        // The columns are listed in the order that indexes 0 to 2 below read them: id, name,
        // contact reference.
        Cursor cursor = mResolver.query(FRIEND_URI,
                new String[] {FRIEND_KEY, DISPLAY_NAME, CONTACTS_REFERENCE}, null, null, null);
        // A null cursor means the provider could not be read; an empty table gives an empty list
        // instead.
        if (cursor == null) {
            throw new EventstreamException("Could not read the friends");
        }
        List<Friend> friends = new ArrayList<Friend>();
        try {
            while (cursor.moveToNext()) {
                friends.add(new Friend(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        return friends;
    }

    /**
     * Links each friend that has no contact to the phone contact with the same display name.
     */
    public void autoLinkFriends(List<Friend> friends) {
        // A friend that already has a link is skipped, so an existing link is never replaced.
        for (Friend friend : friends) {
            if (friend.getContactReference() != null) {
                continue;
            }
            // Matches the exact display name; if several contacts share it the cursor's first row
            // wins, and no match leaves the reference null.
            Cursor cursor = mResolver.query(Contacts.CONTENT_URI, new String[] {Contacts._ID},
                    Contacts.DISPLAY_NAME + " = ?", new String[] {friend.getName()}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        friend.setContactReference(ContentUris.withAppendedId(
                                Contacts.CONTENT_URI, cursor.getLong(0)).toString());
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Removes the friends that are not among the downloaded ones, with their events.
     */
    public void removeUnfriended(List<Friend> oldFriends, List<Friend> downloadedFriends) {
        // For example, with stored 2001, 2002 and 2003 and downloaded 2001, 2003 and 2004, only
        // 2002 is removed, together with its event 2002_1.
        Set<String> ids = Util.getFriendIdListFromFriends(downloadedFriends);
        for (Friend friend : oldFriends) {
            if (!ids.contains(friend.getId())) {
                String[] key = new String[] {friend.getId()};
                // Events go first, then the friend row; both are matched by FRIEND_KEY.
                mResolver.delete(EVENT_URI, FRIEND_KEY + " = ?", key);
                mResolver.delete(FRIEND_URI, FRIEND_KEY + " = ?", key);
            }
        }
    }

    /**
     * Adds the new friends and updates the ones that are stored; a stored contact link stays
     * when the friend has none.
     */
    public void storeFriends(List<Friend> oldFriends, List<Friend> downloadedFriends) {
        // Membership in the stored ids decides between update and insert. A friend with no
        // reference leaves CONTACTS_REFERENCE out of the values, so an update keeps the stored
        // link.
        Set<String> storedIds = Util.getFriendIdListFromFriends(oldFriends);
        for (Friend friend : downloadedFriends) {
            ContentValues values = new ContentValues();
            values.put(DISPLAY_NAME, friend.getName());
            if (friend.getContactReference() != null) {
                values.put(CONTACTS_REFERENCE, friend.getContactReference());
            }
            if (storedIds.contains(friend.getId())) {
                mResolver.update(FRIEND_URI, values, FRIEND_KEY + " = ?",
                        new String[] {friend.getId()});
            } else {
                // FRIEND_KEY is put only for an insert; an update finds the row by it in the
                // selection.
                values.put(FRIEND_KEY, friend.getId());
                mResolver.insert(FRIEND_URI, values);
            }
        }
    }

    /**
     * @return the friends in the event stream, autolinked and stored again
     */
    public List<Friend> autoLinkAndStoreFriends() throws EventstreamException {
        // Every friend here came from the provider, so passing the same list twice turns each one
        // into an update that writes the new links.
        List<Friend> friends = getFriends();
        autoLinkFriends(friends);
        storeFriends(friends, friends);
        return friends;
    }

    /**
     * @return the key of the newest event, or null when there is none
     */
    public String getNewestEventKey() {
        // Sorted by PUBLISHED_TIME descending, so the first row is the newest event; a null cursor
        // or an empty table gives null.
        Cursor cursor = mResolver.query(EVENT_URI, new String[] {EVENT_KEY}, null, null,
                PUBLISHED_TIME + " DESC");
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return the Facebook post id of an event key (the key is the post id), or null for none
     */
    public static String getEventId(String key) {
        // The key is passed through unchanged; null gives null.
        return key;
    }

    /**
     * Keeps a news feed post as a pending event.
     */
    public void addEvent(String postId, String authorId, String message, long timestamp) {
        // Only queued here; PUBLISHED_TIME is the millisecond time that downloadPosts parsed.
        ContentValues values = new ContentValues();
        values.put(EVENT_KEY, postId);
        values.put(FRIEND_KEY, authorId);
        values.put(MESSAGE, message);
        values.put(PUBLISHED_TIME, timestamp);
        mPendingEvents.add(values);
    }

    /**
     * Keeps a friend whose name is to be updated.
     */
    public void addFriend(Friend friend) {
        // Repeats are kept; storeFriends() writes them in order, so the name queued last wins.
        mPendingFriends.add(friend);
    }

    /**
     * Writes the pending events; an event already stored is updated.
     */
    public void storeEvents() {
        // Each event updates the row with the same EVENT_KEY or is inserted, so a post read twice
        // stays one row.
        for (ContentValues values : mPendingEvents) {
            updateOrInsert(EVENT_URI, values, EVENT_KEY + " = ?",
                    new String[] {values.getAsString(EVENT_KEY)});
        }
        mPendingEvents.clear();
    }

    /**
     * Writes the names of the pending friends.
     */
    public void storeFriends() {
        // Passing the pending list as both arguments makes every pending friend an update matched
        // by FRIEND_KEY; a friend not yet stored matches no row, so nothing is inserted, and only
        // names change because the references are null.
        storeFriends(mPendingFriends, mPendingFriends);
        mPendingFriends.clear();
    }

    /**
     * Sets the user's own status that the event stream shows.
     */
    public void setOwnStatus(String message, Long timestamp) {
        ContentValues values = new ContentValues();
        // Null values write NULL and clear the status; the update has no selection and never
        // inserts, so nothing is written before register.
        values.put(CURRENT_STATUS, message);
        values.put(STATUS_TIMESTAMP, timestamp);
        mResolver.update(SOURCE_URI, values, null, null);
    }
}
