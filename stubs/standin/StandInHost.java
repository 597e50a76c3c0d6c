/*
 * main passes its arguments to the JUnit run through a system property, one per line, because
 * runClasses takes only classes. run treats the first as the data file and each later one as a
 * step, with status taking the next argument as its text. After every step the provider tables and
 * notifications are printed and compared with the previous snapshot.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;

import com.sonyericsson.eventstream.facebookplugin.Constants;
import com.sonyericsson.eventstream.facebookplugin.FacebookCommunication;
import com.sonyericsson.eventstream.facebookplugin.FacebookPluginApplication;
import com.sonyericsson.eventstream.facebookplugin.FacebookPluginConfig;
import com.sonyericsson.eventstream.facebookplugin.FacebookService;
import com.sonyericsson.eventstream.facebookplugin.SemcFacebook;
import com.sonyericsson.eventstream.facebookplugin.storage.Database;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in host: does, under Robolectric, the part of Android, the event stream application and
 * the phone's Facebook sign-in service, and no more. It registers the event stream and contacts
 * stand-ins, starts the Graph API stand-in on a data file, and runs the plug-in's jobs as those
 * hosts would. main runs the steps given on the command line and prints what the event stream
 * holds after each; the tests use the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInHost {

    private static final String ARGS_PROPERTY = "standin.args";

    public FacebookPluginApplication app;
    public GraphApiServer graph;
    private JSONObject mData;

    public static void main(String[] args) {
        System.setProperty(ARGS_PROPERTY, String.join("\n", args));
        Result result = JUnitCore.runClasses(StandInHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The run that main hands to Robolectric's runner. */
    @Test
    public void run() throws Exception {
        String[] args = System.getProperty(ARGS_PROPERTY).split("\n");
        start(args[0]);
        String before = describe();
        for (int i = 1; i < args.length; i++) {
            String step = args[i];
            String text = "status".equals(step) && i + 1 < args.length ? args[++i] : null;
            try {
                step(step, text);
            } catch (Exception e) {
                System.out.println("refused: " + e);
            }
            String after = describe();
            System.out.println("== " + step + (text == null ? "" : " \"" + text + "\"")
                    + (after.equals(before) ? "  (nothing changed)" : ""));
            System.out.println(after);
            before = after;
        }
        stop();
    }

    /**
     * Sets up the stand-ins for the data file and points the plug-in at the Graph API stand-in.
     */
    public void start(String dataFile) throws Exception {
        mData = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)),
                StandardCharsets.UTF_8));
        Robolectric.setupContentProvider(EventStreamProvider.class, Database.AUTHORITY);
        Robolectric.setupContentProvider(EventStreamProvider.class, ContactsContract.AUTHORITY);
        app = (FacebookPluginApplication) RuntimeEnvironment.getApplication();
        JSONArray contacts = mData.getJSONArray("contacts");
        for (int i = 0; i < contacts.length(); i++) {
            ContentValues contact = new ContentValues();
            contact.put(ContactsContract.Contacts.DISPLAY_NAME, contacts.getString(i));
            app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
        }
        graph = new GraphApiServer(mData);
        System.setProperty(FacebookCommunication.BASE_URL_PROPERTY, graph.getUrl());
        // AsyncTasks then run at once on the calling thread, unlike Android, which runs them on a
        // background executor, so each step's work is finished when the step returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Ends the run as Android ends the process. */
    public void stop() {
        // Android never calls onTerminate on a device, where the process is simply killed. Here it
        // is called before the Graph API server stops.
        app.onTerminate();
        graph.stop();
    }

    public void step(String step, String text) throws Exception {
        switch (step) {
            case "register": send(Constants.REGISTER_PLUGIN_INTENT, Constants.PLUGIN_KEY); break;
            case "login": openConfiguration(Activity.RESULT_OK, "ok"); break;
            case "refresh": send(Constants.REFRESH_REQUEST_INTENT, Constants.PLUGIN_KEY); break;
            case "status":
                deliver(intent(Constants.SEND_STATUS_UPDATE_INTENT, Constants.PLUGIN_KEY)
                        .putExtra("new_status_message", text));
                break;
            case "locale": send(Constants.LOCALE_CHANGED_INTENT, Constants.PLUGIN_KEY); break;
            case "logout": openConfiguration(Activity.RESULT_CANCELED, "ok"); break;
            case "disable": send(Constants.FBI_DISABLE_INTENT, Constants.PLUGIN_KEY); break;
            default: System.out.println("unknown step: " + step);
        }
    }

    public static Intent intent(String action, String key) {
        Intent intent = new Intent(action);
        if (key != null) {
            intent.putExtra(Constants.PLUGIN_KEY_PARAMETER, key);
        }
        return intent;
    }

    public void send(String action, String key) {
        deliver(intent(action, key));
    }

    /** Delivers an intent to the plug-in's service, as Android does on its worker thread. */
    public void deliver(Intent intent) {
        ServiceController<FacebookService> controller =
                Robolectric.buildService(FacebookService.class, intent).create();
        // Here onHandleIntent runs on the calling thread, and each intent gets its own service
        // instance, created and destroyed around it. Android's IntentService instead runs it on a
        // worker thread and keeps one instance while intents are queued.
        controller.get().onHandleIntent(intent);
        controller.destroy();
    }

    /** The phone's sign-in service: the user signs in with the data file's account and token. */
    public void signIn() throws Exception {
        JSONObject user = mData.getJSONObject("user");
        AccountManager manager = AccountManager.get(app);
        Account account = new Account(user.getString("name"), SemcFacebook.ACCOUNT_TYPE);
        manager.addAccountExplicitly(account, null, null);
        manager.setAuthToken(account, SemcFacebook.TOKEN_TYPE, user.getString("token"));
    }

    /**
     * Opens the configuration as the event stream does. The sign-in, when asked, answers
     * signInResult (signing in on RESULT_OK); a logout dialog gets "ok", "cancel" or "back".
     * What the activity starts is delivered to the service.
     * @return the activity, finished or not
     */
    public FacebookPluginConfig openConfiguration(int signInResult, String choice)
            throws Exception {
        FacebookPluginConfig activity =
                Robolectric.buildActivity(FacebookPluginConfig.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity)
                .getNextStartedActivityForResult();
        if (request != null) {
            if (signInResult == Activity.RESULT_OK) {
                signIn();
            }
            shadowOf(activity).receiveResult(request.intent, signInResult, new Intent());
        }
        Integer dialogId = shadowOf(activity).getLastShownDialogId();
        if (dialogId != null) {
            // Robolectric's showDialog asks only onCreateDialog(int); Android asks
            // onCreateDialog(int, Bundle), which the activity implements, so the host does that.
            Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class,
                    Bundle.class);
            create.setAccessible(true);
            Dialog dialog = (Dialog) create.invoke(activity, dialogId, null);
            dialog.show();
            if ("back".equals(choice)) {
                dialog.cancel();
            } else {
                ((AlertDialog) dialog).getButton("ok".equals(choice)
                        ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            deliver(started);
        }
        return activity;
    }

    /** @return the values of a column of the event stream stand-in, one row a line */
    public String rows(String table, String... columns) {
        StringBuilder out = new StringBuilder();
        try (Cursor cursor = app.getContentResolver().query(
                Database.PLUGIN_URI.buildUpon().path(table).build(), columns, null, null, "_id")) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < columns.length; i++) {
                    out.append(i == 0 ? "  " : " | ").append(cursor.getString(i));
                }
                out.append('\n');
            }
        }
        return out.toString();
    }

    /** @return what the event stream holds and which notifications are up */
    public String describe() {
        NotificationManager manager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return "plug-in:\n" + rows("plugins", "name", "config_text")
                + "source:\n" + rows("sources", "name", "current_status")
                + "friends:\n" + rows("friends", "friend_key", "display_name", "contacts_reference")
                + "events:\n" + rows("events", "event_key", "friend_key", "message")
                + "notifications: " + (shadowOf(manager).size() == 0 ? "none" : "")
                + (shadowOf(manager).getNotification(
                        FacebookPluginApplication.UPDATE_NOTIFICATION) != null ? "updating " : "")
                + (shadowOf(manager).getNotification(
                        FacebookPluginApplication.STATUS_UPDATE_FAILED) != null ? "failed" : "");
    }
}
