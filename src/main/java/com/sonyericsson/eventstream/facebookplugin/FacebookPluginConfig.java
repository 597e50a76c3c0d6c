package com.sonyericsson.eventstream.facebookplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.sonyericsson.eventstream.facebookplugin.factory.SemcFacebookFactory;

/**
 * <p>
 * <b>Logout process:</b>
 * <ol>
 * <li>If the plug-in is connected, the user is asked if he wants to logout.</li>
 * <li>If the user wants to logout, we send the intent
 * ("com.sonyericsson.facebook.LOGOUT") with the extended String called "plugin_key" with a value
 * that corresponds to the plug-in this configuration activity is created for.</li>
 * </ol>
 * </p>
 * <p>
 * <b>Login process:</b>
 * <ol>
 * <li>Ask SEMCFacebook if the Facebook token is enabled.</li>
 * <li>In the case that the token is enabled we will send the login intent
 * ("com.sonyericsson.facebook.CONNECT") with the extended String called "plugin_key"
 * and with a value that corresponds to the plug-in this configuration activity is created
 * for.</li>
 * <li>In the case that the Facebook token is disabled we will send the intent
 * ("com.sonyericsson.facebook.intent.action.FBI_AUTHORIZATION") to get a valid token.
 * Once the authorization succeeds we will send "com.sonyericsson.facebook.CONNECT" as in the
 * previous step.</li>
 * </ol>
 * </p>
 */
public class FacebookPluginConfig extends Activity {

    /**
     * Ties the result in onActivityResult to the request started by
     * callFacebookAuthorizeAndConnect.
     */
    private static final int REQUEST_CODE = 1771;

    public static final int DIALOG_LOGOUT = 1;

    private static final String TAG = "FacebookPluginConfig";

    private static final int LOGIN_STATE_CONNECTED = 0;
    private static final int LOGIN_STATE_AUTHORIZED = 1;
    private static final int LOGIN_STATE_NOT_AUTHORIZED = 2;
    private GetLoginStateTask mTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A task retained across a configuration change is re-pointed at this new instance, so
        // onPostExecute acts on the live activity.
        final GetLoginStateTask task = (GetLoginStateTask)getLastNonConfigurationInstance();
        if (task != null) {
            mTask = task;
            mTask.target = this;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A lookup starts only when none is retained or already running, so resuming does not
        // repeat the connect or logout flow.
        if (mTask == null) {
            mTask = new GetLoginStateTask(this);
            mTask.execute();
        }
    }


    @Override
    public Object onRetainNonConfigurationInstance() {
        // Keeps the task alive across a configuration change; onCreate picks it up again.
        return mTask;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog ret;
        switch(id) {
        case DIALOG_LOGOUT:
            ret = setupLogoutDialog();
            break;

        default:
            ret = null;
            break;
        }
        return ret;
    }

    /**
     * Creates the logout dialog.
     * @return the dialog with logout dialog
     */
    private Dialog setupLogoutDialog() {
        // Logout dialog
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.SEMCThemeAlertDialog);
        dialog.setTitle(R.string.ts_facebook_disconnect);
        dialog.setMessage(R.string.ts_facebook_logout_message);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        // No content view is set, so every way out of the dialog (OK, Cancel or back) must finish
        // the activity.
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                callFacebookLogout();
                finish();
            }
        });

        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });


        return dialog.create();
    }

    /**
     * This method calls the facebook logout service.
     */
    private void callFacebookLogout() {
        // start the service with the action LOGOUT
        Intent logoutIntent = new Intent(Constants.LOGOUT_INTENT);
        logoutIntent.setClass(getApplicationContext(), FacebookService.class);
        // The key must equal the value FacebookService checks. Otherwise the service drops the
        // intent without any action.
        logoutIntent.putExtra(Constants.PLUGIN_KEY_PARAMETER, Constants.PLUGIN_KEY);
        startService(logoutIntent);
    }

    /**
     * This method calls the facebook connect service.
     */
    private void callFacebookConnect() {
        // start the service with the action CONNECT
        Intent loginIntent = new Intent(Constants.CONNECT_INTENT);
        loginIntent.setClass(getApplicationContext(), FacebookService.class);
        loginIntent.putExtra(Constants.PLUGIN_KEY_PARAMETER, Constants.PLUGIN_KEY);
        startService(loginIntent);
        finish();
    }

    /**
     * This method authorizes the Facebook token and calls the facebook connect service.
     */
    private void callFacebookAuthorizeAndConnect() {
        // start the activity with the action FBI_AUTHORIZATION
        startActivityForResult(
                new Intent("com.sonyericsson.facebook.intent.action.FBI_AUTHORIZATION"),
                REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The activity finishes whatever the result. Connect is sent only for this request code
        // together with RESULT_OK.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            // When successfully get FBI authorization token,
            // call Facebook connect service
            callFacebookConnect();
        }
        finish();
    }

    /**
     * Looks up the login state in the background, then starts the matching flow on the UI thread
     * through target.
     */
    private static class GetLoginStateTask extends AsyncTask<Void, Void, Integer> {

        FacebookPluginConfig target;

        public GetLoginStateTask(FacebookPluginConfig target) {
            this.target = target;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Runs off the UI thread because it reads settings and queries SemcFacebook. A
            // connected state wins, and the token is checked only when not connected.
            if (new Settings(target).isConnected()) {
                return LOGIN_STATE_CONNECTED;
            } else {
                if (SemcFacebookFactory.getSemcFacebook().isEnabled(target)) {
                    return LOGIN_STATE_AUTHORIZED;
                } else {
                    return LOGIN_STATE_NOT_AUTHORIZED;
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A null result starts none of the three flows. Integer.equals compares values, so the
            // boxed int constants match.
            if (result != null) {
                if (result.equals(LOGIN_STATE_CONNECTED)) {
                    target.showDialog(DIALOG_LOGOUT);
                } else if (result.equals(LOGIN_STATE_AUTHORIZED)) {
                    target.callFacebookConnect();
                } else if (result.equals(LOGIN_STATE_NOT_AUTHORIZED)) {
                    target.callFacebookAuthorizeAndConnect();
                }
            }
        }
    }
}
