package com.sonyericsson.eventstream.facebookplugin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings for the Facebook plug-in.
 */
public class Settings implements FacebookCommunication.Settings {

    /**
     * Every value lives in the private preferences file CONFIG_STORE.
     */
    private static final String FRIEND_UPDATE_TIME = "friend_update_time";
    private static final String IS_CONNECTED = "is_connected";
    /** The file where settings will be retrieved from, if stored. */
    private static final String CONFIG_STORE = "facebook-plugin-store.config";
    private Context mContext = null;

    /**
     * <p>
     * Initializes the settings.
     * </p>
     * @param context - the current context
     */
    public Settings(Context context) {
        // Only the context is kept and no values are cached, so each getter reads the current
        // stored value.
        mContext = context;
    }

    /**
     * remove Facebook settings.
     */
    public void removeSettings() {
        // Clears everything, including the connected flag, which removeFacebookData below keeps.
        // Each call commits on its own, so the removal is not atomic.
        setYoungestTimestamp(null);
        setLastCommunicationTime(null);
        setOwnId(null);
        setLastFullFriendSyncTime(null);
        setConnected(null);
    }

    /**
     * remove data that depends on the facebook service.
     */
    public void removeFacebookData() {
        setYoungestTimestamp(null);
        setLastCommunicationTime(null);
        setOwnId(null);
        setLastFullFriendSyncTime(null);
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.eventstream.facebookplugin.FacebookCommunication.Settings#getOwnId()
     */
    @Override
    public String getOwnId() {
        // Returns an empty string, not null, when no id is stored.
        return getString(Constants.OWN_ID_PREFS_KEY, "");
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.eventstream.facebookplugin.FacebookCommunication.Settings#setOwnId(
     *  java.lang.String)
     */
    @Override
    public void setOwnId(String id) {
        // Null removes the key rather than storing a value. The same rule holds for every setter
        // taking a boxed value.
        if (id == null) {
            removeSetting(Constants.OWN_ID_PREFS_KEY);
        } else {
            setString(Constants.OWN_ID_PREFS_KEY, id);
        }
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.eventstream.facebookplugin.FacebookCommunication.Settings#
     * getYoungestTimestamp()
     */
    /**
     * Returns the youngest time stamp.
     * @return youngest time stamp
     */
    @Override
    public Long getYoungestTimestamp() {
        return getLong(Constants.NEWS_FEED_SINCE_PREFS_KEY, 0);
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.eventstream.facebookplugin.FacebookCommunication.Settings#
     * setYoungestTimestamp(java.lang.Long)
     */
    /**
     * Sets the youngest time stamp.
     * @param newValue the time stamp, or null to remove it
     */
    @Override
    public void setYoungestTimestamp(Long newValue) {
        if (newValue == null) {
            removeSetting(Constants.NEWS_FEED_SINCE_PREFS_KEY);
        } else {
            setLong(Constants.NEWS_FEED_SINCE_PREFS_KEY, newValue);
        }
    }

    /**
     * Stores the last communication time into the settings.
     * @param currentTime the time, or null to remove it
     */
    public void setLastCommunicationTime(Long currentTime) {
        if (currentTime == null) {
            removeSetting(Constants.LAST_COMMUNICATION_WITH_SERVER_KEY);
        } else {
            setLong(Constants.LAST_COMMUNICATION_WITH_SERVER_KEY, currentTime);
        }
    }

    /**
     * Gets the last communication time stamp.
     * @return the time stamp in UTC milliseconds
     */
    public Long getLastCommunicationTime() {
        // Returns 0 when nothing is stored, and FacebookPluginApplication treats 0 as no time
        // stored.
        return getLong(Constants.LAST_COMMUNICATION_WITH_SERVER_KEY, 0);
    }

    /**
     * Removes a specific setting key/value pair.
     * @param key The setting key.
     */
    private void removeSetting(String key) {
        SharedPreferences settings = mContext.getSharedPreferences(CONFIG_STORE,
                Context.MODE_PRIVATE);
        // commit writes synchronously before returning.
        settings.edit().remove(key).commit();
    }

    /**
     * Sets settings as a key value pair.
     * @param key the setting key.
     * @param value the setting value to store.
     */
    private void setString(String key, String value) {
        SharedPreferences settings = mContext.getSharedPreferences(CONFIG_STORE,
                Context.MODE_PRIVATE);
        settings.edit().putString(key, value).commit();
    }

    /**
     * Returns a stored setting key value pair.
     * @param key the key to retrieve a value for.
     * @param defaultValue the value to use if the key is not stored.
     * @return the value for the key, if it exists, otherwise, default value.
     */
    private String getString(String key, String defaultValue) {
        SharedPreferences settings = mContext.getSharedPreferences(CONFIG_STORE,
                Context.MODE_PRIVATE);
        return settings.getString(key, defaultValue);
    }

    /**
     * Sets settings as a key value pair.
     * @param key the setting key.
     * @param value the setting value to store.
     */
    private void setLong(String key, Long value) {
        SharedPreferences settings = mContext.getSharedPreferences(CONFIG_STORE,
                Context.MODE_PRIVATE);
        // The value is unboxed here, so it must not be null. The public setters send null to
        // removeSetting instead.
        settings.edit().putLong(key, value).commit();
    }

    /**
     * Returns a stored setting key value pair.
     * @param key the key to retrieve a value for.
     * @param defaultValue the value to use if the key is not stored.
     * @return the value for the key, if it exists, otherwise, default value.
     */
    private Long getLong(String key, long defaultValue) {
        SharedPreferences settings = mContext.getSharedPreferences(CONFIG_STORE,
                Context.MODE_PRIVATE);
        return settings.getLong(key, defaultValue);
    }

    /**
     * Sets settings as a key value pair.
     * @param key the setting key.
     * @param value the setting value to store.
     */
    private void setBoolean(String key, boolean value) {
        SharedPreferences settings = mContext.getSharedPreferences(CONFIG_STORE,
                Context.MODE_PRIVATE);
        settings.edit().putBoolean(key, value).commit();
    }

    /**
     * Returns a stored setting key value pair.
     * @param key the key to retrieve a value for.
     * @param defaultValue the value to use if the key is not stored.
     * @return the value for the key, if it exists, otherwise, default value.
     */
    private boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences settings = mContext.getSharedPreferences(CONFIG_STORE,
                Context.MODE_PRIVATE);
        return settings.getBoolean(key, defaultValue);
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.eventstream.facebookplugin.FacebookCommunication.Settings#
     * setLastFullFriendSyncTime(java.lang.Long)
     */
    @Override
    public void setLastFullFriendSyncTime(Long updateTime) {
        if (updateTime == null) {
            removeSetting(FRIEND_UPDATE_TIME);
        } else {
            setLong(FRIEND_UPDATE_TIME, updateTime);
        }
    }

    @Override
    public long getLastFullFriendSyncTime() {
        // Returns 0 when no full sync has been stored, which is also the state after
        // removeSettings or removeFacebookData.
        return getLong(FRIEND_UPDATE_TIME, 0);
    }

    public void setConnected(Boolean connected) {
        if (connected == null) {
            removeSetting(IS_CONNECTED);
        } else {
            setBoolean(IS_CONNECTED, connected);
        }
    }

    public boolean isConnected() {
        // Defaults to false, so a missing key (never connected, or after removeSettings) reads as
        // disconnected.
        return getBoolean(IS_CONNECTED, false);
    }
}
