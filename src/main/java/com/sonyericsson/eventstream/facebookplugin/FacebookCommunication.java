/*
 * Sends Graph API requests authorized by the access token that SemcFacebook reads from the
 * AccountManager, and turns the JSON answers into an own id, a posted status, a friend list or
 * pending events in a Database. Every public request goes through request. request sets the state
 * to SERVER_OPERATION_IN_PROGRESS before the call and back to PASSIVE after it, and every listener
 * hears both changes. The open connection is kept in mConnection so that close, called from
 * another thread, can cut it. downloadPosts reads and then advances the youngest timestamp in
 * Settings, so later calls ask only for newer posts.
 */
package com.sonyericsson.eventstream.facebookplugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sonyericsson.eventstream.facebookplugin.factory.SemcFacebookFactory;
import com.sonyericsson.eventstream.facebookplugin.storage.Database;
import com.sonyericsson.eventstream.facebookplugin.storage.Friend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Talks to the Facebook Graph API with the access token of the phone's sign-in service. Each
 * request is a server operation: the state is SERVER_OPERATION_IN_PROGRESS while it runs.
 */
public class FacebookCommunication {

    /** System property naming another Graph API base URL than Constants.GRAPH_API_BASE_URL. */
    public static final String BASE_URL_PROPERTY = "facebookplugin.graph.url";

    public enum ServiceState {
        PASSIVE,
        SERVER_OPERATION_IN_PROGRESS
    }

    /**
     * Called on the requesting thread, once for the change to SERVER_OPERATION_IN_PROGRESS and
     * once for the change back to PASSIVE, which comes even when the request fails.
     */
    public interface ServiceStateChangeListener {
        void onServiceStateChanged(ServiceState oldState, ServiceState newState);
    }

    /**
     * What the communication keeps between requests.
     */
    public interface Settings {
        String getOwnId();

        void setOwnId(String id);

        Long getYoungestTimestamp();

        void setYoungestTimestamp(Long newValue);

        void setLastFullFriendSyncTime(Long updateTime);

        long getLastFullFriendSyncTime();
    }

    public static class Communication {

        /**
         * @return true if Android reports a connected network
         */
        public static boolean isOnline(Context context) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // A null NetworkInfo means there is no active network, so the result is false rather
            // than an exception.
            return info != null && info.isConnected();
        }
    }

    private final Context mContext;
    private final Settings mSettings;
    /**
     * Iterating a CopyOnWriteArrayList works on a snapshot, so listeners can be added or removed
     * from any thread while setState is notifying without a ConcurrentModificationException.
     */
    private final List<ServiceStateChangeListener> mListeners =
            new CopyOnWriteArrayList<ServiceStateChangeListener>();
    private ServiceState mState = ServiceState.PASSIVE;
    /**
     * volatile so that close, on another thread, sees the connection that request set; it is null
     * whenever no request is running.
     */
    private volatile HttpURLConnection mConnection;

    public FacebookCommunication(Context context, Settings settings) {
        mContext = context;
        mSettings = settings;
    }

    /**
     * Adds rather than replaces, so several listeners can be registered; the same listener added
     * twice is called twice.
     */
    public void setServiceStateListener(ServiceStateChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeServiceStateListener(ServiceStateChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Closes the connection of a running request.
     */
    public void close() {
        // The field is copied to a local so the null check and disconnect use the same connection,
        // even if request clears the field in between.
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * @return the user's Facebook id, or null if it can't be had
     */
    public String getOwnId() {
        try {
            // optString with a null fallback gives null when the answer has no id; any
            // FacebookException also gives null, so a caller can't tell an invalid token from a
            // missing field.
            return request("GET", Constants.MYSELF_PATH, "").optString("id", null);
        } catch (FacebookException e) {
            return null;
        }
    }

    /**
     * Posts a status message on the user's wall.
     * @return true if Facebook took the post
     */
    public boolean updateStatus(String message) throws FacebookException {
        // The message is URL-encoded here because request appends the query raw; success is judged
        // only by an "id" key in the answer.
        return request("POST", Constants.MY_FEED_PATH, "&message=" + encode(message)).has("id");
    }

    public List<Friend> downloadFriends() throws FacebookException {
        // optJSONArray returns null when there is no "data" array, and the loop condition then
        // ends at once, giving an empty list.
        JSONArray data = request("GET", Constants.FRIENDS_FEED_PATH, "").optJSONArray("data");
        List<Friend> friends = new ArrayList<Friend>();
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject friend = data.optJSONObject(i);
            // Graph friends come with no contact link; autoLinkFriends may fill it in before the
            // friends are stored.
            friends.add(new Friend(friend.optString("id"), friend.optString("name"), null));
        }
        return friends;
    }

    /**
     * Hands the news feed's posts of the user and the friends, down to limitEventId, to the
     * database as pending events. Between full friend downloads the authors' names are handed on
     * too, as pending friend updates.
     * @return true if the feed was read whole
     */
    public boolean downloadPosts(Database database, Set<String> friendIds, String limitEventId,
            boolean hasSynchedFriends) throws FacebookException {
        // A time in milliseconds; 0 means no post has been read yet.
        long since = mSettings.getYoungestTimestamp();
        // The first read asks for LIMIT_FIRST_TIME posts with no since; later reads send since in
        // seconds, e.g. a stored 5,000,123 ms gives since=5000.
        String query = "&limit=" + (since == 0 ? Constants.LIMIT_FIRST_TIME
                : Constants.LIMIT_DEFAULT + "&since=" + since / 1000);
        JSONArray posts = request("GET", Constants.NEWS_FEED_PATH, query).optJSONArray("data");
        // With no data array the stored timestamp stays as it was, so the next call asks for the
        // same range again.
        if (posts == null) {
            return false;
        }
        String ownId = mSettings.getOwnId();
        long youngest = since;
        // The Z pattern parses numeric offsets such as +0000; a new formatter is made on each call
        // because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        try {
            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.getJSONObject(i);
                String postId = post.getString("id");
                // Reading stops at the first post whose id equals limitEventId, so that post and
                // all later entries are skipped and true is still returned; a null limitEventId
                // never matches.
                if (postId.equals(limitEventId)) {
                    break;
                }
                JSONObject from = post.getJSONObject("from");
                String authorId = from.getString("id");
                long time = format.parse(post.getString("created_time")).getTime();
                // The youngest time counts every post read before the stop, including posts by
                // authors whose posts are not kept.
                youngest = Math.max(youngest, time);
                // Only the user's own posts and posts by the given friends become pending events;
                // every other post is skipped.
                if (authorId.equals(ownId) || friendIds.contains(authorId)) {
                    database.addEvent(postId, authorId, post.optString("message"), time);
                    // When the friends were not fully downloaded, each friend's post queues the
                    // author's current name for Database.storeFriends(); a friend with several
                    // posts is queued several times.
                    if (!hasSynchedFriends && friendIds.contains(authorId)) {
                        database.addFriend(new Friend(authorId, from.optString("name"), null));
                    }
                }
            }
        } catch (JSONException | ParseException e) {
            throw new FacebookException(FacebookException.REQUEST_FAILED, "Bad news feed", e);
        }
        // The timestamp is written only after the whole loop has succeeded.
        mSettings.setYoungestTimestamp(youngest);
        return true;
    }

    private String getBaseUrl() {
        // The property is read on every request, so a value set at run time applies from the next
        // call.
        return System.getProperty(BASE_URL_PROPERTY, Constants.GRAPH_API_BASE_URL);
    }

    private static String encode(String value) {
        // Null becomes an empty string; the encoding is UTF-8 form encoding, so a space becomes
        // '+'.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /**
     * Listeners are called in registration order on the calling thread, each with the old and the
     * new state.
     */
    private void setState(ServiceState newState) {
        ServiceState oldState = mState;
        mState = newState;
        for (ServiceStateChangeListener listener : mListeners) {
            listener.onServiceStateChanged(oldState, newState);
        }
    }

    /**
     * Sends one request with the access token.
     * @param query further parameters, each starting with '&'
     * @return the JSON answer
     */
    private JSONObject request(String method, String path, String query)
            throws FacebookException {
        // Set before the try so that the PASSIVE in the finally always pairs with it.
        setState(ServiceState.SERVER_OPERATION_IN_PROGRESS);
        try {
            // The query is appended unencoded, so callers must encode their own values and begin
            // each one with '&'.
            String params = "access_token=" + encode(SemcFacebookFactory.getSemcFacebook()
                    .getAccessToken(mContext)) + query;
            boolean post = "POST".equals(method);
            // GET sends the parameters in the URL; POST sends them in the body, so the token and
            // the message stay out of the URL.
            URL url = new URL(getBaseUrl() + path + (post ? "" : "?" + params));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Published before connecting, so close can cut the connect, the write or the read.
            mConnection = connection;
            // The same timeout in milliseconds applies to connecting and to each read; the value
            // must fit in an int for the cast.
            connection.setConnectTimeout((int) Constants.CONNECTION_TIMEOUT);
            connection.setReadTimeout((int) Constants.CONNECTION_TIMEOUT);
            if (post) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(params.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Codes of 400 and up are read from the error stream so the Graph error JSON still
            // reaches the check below; that stream can be null when there is no body.
            InputStream in = code < 400 ? connection.getInputStream()
                    : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + code);
            }
            JSONObject answer;
            try (InputStream body = in) {
                // The whole body is read into memory as UTF-8; a body that isn't a JSON object
                // throws JSONException, which becomes REQUEST_FAILED.
                answer = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
            JSONObject error = answer.optJSONObject("error");
            if (error != null) {
                // The check also runs on 2xx answers; for example
                // {"error":{"type":"OAuthException"}} gives INVALID_TOKEN, and any other type
                // gives REQUEST_FAILED.
                int cause = "OAuthException".equals(error.optString("type"))
                        ? FacebookException.INVALID_TOKEN : FacebookException.REQUEST_FAILED;
                throw new FacebookException(cause, error.optString("message"), null);
            }
            return answer;
        } catch (IOException | JSONException e) {
            throw new FacebookException(FacebookException.REQUEST_FAILED, "Request failed: " + path,
                    e);
        } finally {
            // Cleared before the state goes back to PASSIVE, so a listener that sees PASSIVE sees
            // no open connection.
            mConnection = null;
            setState(ServiceState.PASSIVE);
        }
    }
}
