/*
 * Connects the app's lifetime to the shared communication object from the factory, which it gets
 * on create. On create it registers two state listeners. One shows an ongoing "updating"
 * notification while a server operation runs and cancels it on the return to passive. The other,
 * at the start of each server operation, wipes cached data if the last communication was at least
 * 30 days ago, then records the current time. Terminate unregisters both and shuts the factory
 * down. Low memory closes the connection. It also shows and clears the failure notification that
 * the service raises.
 */
package com.sonyericsson.eventstream.facebookplugin;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.sonyericsson.eventstream.facebookplugin.FacebookCommunication.ServiceState;
import com.sonyericsson.eventstream.facebookplugin.FacebookCommunication.ServiceStateChangeListener;
import com.sonyericsson.eventstream.facebookplugin.factory.FacebookCommunicationFactory;
import com.sonyericsson.eventstream.facebookplugin.storage.Database;

public class FacebookPluginApplication extends Application {

    private static final String LOG_TAG = "FacebookPluginApplication";

    /**
     * The literal evaluates left to right: 60*60*24*30 = 2,592,000 still fits in an int, and then
     * 1000L promotes the product to long, giving 2,592,000,000 ms. As a pure int product it would
     * overflow Integer.MAX_VALUE (2,147,483,647).
     */
    private static final long ACCESS_30_DAYS = 60 * 60 * 24 * 30 * 1000L;
    private NotificationHandler mNotificationHandler;
    private CleanUpHandler mCleanupHandler;

    public class NotificationHandler implements ServiceStateChangeListener {

        @Override
        public void onServiceStateChanged(ServiceState oldState, ServiceState newState) {
            // Any transition into the in-progress state reposts the notification under the same
            // id, so repeated operations replace it instead of stacking.
            if (newState == ServiceState.SERVER_OPERATION_IN_PROGRESS) {
                NotificationManager nm = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
                Notification notification = new Notification(
                        R.drawable.notif_data_fetch_ongoing_icn,
                        null, System.currentTimeMillis());
                // The ongoing flag keeps the user from dismissing the progress notification while
                // the operation runs.
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        FacebookPluginApplication.this, 0, null,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                notification.setLatestEventInfo(FacebookPluginApplication.this,
                        getResources().getText(R.string.ts_facebook_update_notification_title),
                        getResources().getText(R.string.ts_facebook_update_notification_message),
                        pendingIntent);
                // The id UPDATE_NOTIFICATION (1) differs from STATUS_UPDATE_FAILED (3), so the
                // progress and failure notifications can be shown at the same time.
                nm.notify(UPDATE_NOTIFICATION, notification);
            } else if (oldState == ServiceState.SERVER_OPERATION_IN_PROGRESS &&
                    newState == ServiceState.PASSIVE) {
                NotificationManager nm = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
                // Only the exact step from in-progress to passive removes the progress
                // notification. Any other transition leaves it showing.
                nm.cancel(UPDATE_NOTIFICATION);
            }
        }
    }

    public class CleanUpHandler implements ServiceStateChangeListener {

        @Override
        public void onServiceStateChanged(ServiceState oldState, ServiceState newState) {
            // The staleness check must run before the new time is stored. If it ran after,
            // isCleanupNeeded would compare now with now and never clear anything.
            // clearFacebookData also removes the stored time, which is rewritten right after.
            if (newState == ServiceState.SERVER_OPERATION_IN_PROGRESS) {
                if (isCleanupNeeded()) {
                    clearFacebookData();
                }
                storeLastCommunicationTime();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationHandler = new NotificationHandler();
        mCleanupHandler = new CleanUpHandler();
        //the application is loaded so we monitor the service state here
        FacebookCommunication facebook = FacebookCommunicationFactory.getFacebook(
                getApplicationContext());
        // Both handlers go to the same communication instance. onTerminate removes these same
        // objects, so the fields must keep the instances created here.
        facebook.setServiceStateListener(mNotificationHandler);
        facebook.setServiceStateListener(mCleanupHandler);

    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        FacebookCommunication facebook = FacebookCommunicationFactory.getFacebook(
                getApplicationContext());
        facebook.removeServiceStateListener(mNotificationHandler);
        facebook.removeServiceStateListener(mCleanupHandler);
        FacebookCommunicationFactory.terminate(false, getApplicationContext());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        FacebookCommunication facebook = FacebookCommunicationFactory.getFacebook(
                getApplicationContext());
        facebook.close();
    }

    /**
     * Cancels all notifications that belongs to this package.
     */
    public void cancelNotifications() {
        NotificationManager nm = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, both progress and failure.
        nm.cancelAll();
    }

    /**
     * Clears the database from all data and removes all facebook data from
     * the settings.
     */
    public void clearFacebookData() {
        Database database = new Database(getApplicationContext());
        // Settings.removeFacebookData leaves the connected flag in place. A stale-data wipe
        // therefore empties cached content but keeps the user connected, unlike the service's
        // logout path.
        database.clearData();
        Settings settings = new Settings(getApplicationContext());
        settings.removeFacebookData();
    }

    /**
     * Stores the current time into the settings.
     */
    private void storeLastCommunicationTime() {
        long currentTime = getCurrentTime();
        Settings settings = new Settings(getApplicationContext());
        settings.setLastCommunicationTime(currentTime);
    }

    /**
     * @return the last time we communicate with facebook. The time is stored
     * in UTC.
     */
    private long getLastCommunicationTime() {
        Settings settings = new Settings(getApplicationContext());
        // Returns 0 when no time is stored, either because none was ever saved or because the
        // settings were cleared.
        return settings.getLastCommunicationTime();
    }

    /**
     * <p>
     * Get the current time.
     * </p>
     * @return the current time in UTC
     */
    private long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * <p>
     * Decides if a cleanup is needed based on 30 days since UTC calculated in milliseconds.
     * </p>
     * @return true if database clean up is needed, false otherwise
     */
    private boolean isCleanupNeeded() {
        long currentTime = System.currentTimeMillis();
        long lastAccess = getLastCommunicationTime();
        boolean result = false;
        // Both 0 (no record) and a stored time later than now (a clock moved backwards) give
        // false. Example with last = T: now = T + 2,592,000,000 gives true, because the test uses
        // <=, while now = T + 29 days gives false.
        if (lastAccess != 0 && lastAccess <= currentTime) { // 0 indicates no last time stored
            if (lastAccess + ACCESS_30_DAYS <= currentTime) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Keys used to identify the notifications.
     */
    public static final int UPDATE_NOTIFICATION = 1;
    public static final int STATUS_UPDATE_FAILED = 3;
     /**
      * Displays a notification.
      * @param notificationId ID corresponding to the notification type
      */
     public void showNotification(int notificationId) {
         // Only STATUS_UPDATE_FAILED produces a notification. Any other id is ignored.
         if (notificationId == STATUS_UPDATE_FAILED) {
             NotificationManager nm =
                     (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

             Notification notification = new Notification(R.drawable.notif_data_fetch_failed_icn,
                     null, System.currentTimeMillis());
             PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, null, 0);

             notification.setLatestEventInfo(this,
                     getResources().getString(
                             R.string.ts_facebook_update_failed_notification_title),
                     getResources().getString(
                             R.string.ts_facebook_connection_failed),
                     pendingIntent);

             nm.notify(notificationId, notification);
         }
     }

     /**
      * Clears the notifications that is displayed to the user.
      */
     public void clearNotification() {
         NotificationManager nm =
                 (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
         // Cancels only the failure notification and leaves the progress notification untouched.
         nm.cancel(STATUS_UPDATE_FAILED);
     }
}
