/*
 * Keeps one lazily created FacebookCommunication for the process, built on the application
 * context. terminate cuts any running request, and unless keepListeners is true it drops the
 * instance, so the next getFacebook builds a new one with no listeners.
 */
package com.sonyericsson.eventstream.facebookplugin.factory;

import android.content.Context;

import com.sonyericsson.eventstream.facebookplugin.FacebookCommunication;
import com.sonyericsson.eventstream.facebookplugin.Settings;

/**
 * Hands out the one FacebookCommunication of the process.
 */
public class FacebookCommunicationFactory {

    private static FacebookCommunication sFacebook;

    public static synchronized FacebookCommunication getFacebook(Context context) {
        if (sFacebook == null) {
            // The application context lives as long as the process, so the shared instance never
            // holds a shorter-lived Activity or Service.
            Context appContext = context.getApplicationContext();
            sFacebook = new FacebookCommunication(appContext, new Settings(appContext));
        }
        return sFacebook;
    }

    /**
     * Closes the communication.
     * @param keepListeners true while the process goes on (log out, disable, invalid token): the
     * communication stays with the listeners registered on it; false drops it
     */
    public static synchronized void terminate(boolean keepListeners, Context context) {
        if (sFacebook != null) {
            // close only disconnects a running request; the instance and its listeners stay
            // usable.
            sFacebook.close();
            if (!keepListeners) {
                sFacebook = null;
            }
        }
    }
}
