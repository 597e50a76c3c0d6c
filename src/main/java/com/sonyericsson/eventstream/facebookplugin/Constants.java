package com.sonyericsson.eventstream.facebookplugin;

/**
 * Shared constants for the plugin. Interface fields are implicitly public, static and final, and
 * each here is a compile-time constant. The split PLUGIN_KEY and the concatenated base URLs are
 * therefore folded into single strings and inlined into every class that uses them, so a changed
 * value takes effect only once those classes are recompiled. Preference keys and extras name
 * stored or cross-process data, so renaming one leaves anything saved or sent under the old name
 * unread.
 */
public interface Constants {
    /** This plugin's UID. */
    public static final String PLUGIN_KEY = "PLUGIN_KEY_com.sonyericsson.eventstream.facebookplugin-67392481798"
            + "1782773912";

    // INTENTS
    public static final String REFRESH_REQUEST_INTENT = "com.sonyericsson.facebook.REFRESH_REQUEST";

    /**
     * Intent actions are matched by exact string. A changed value must change in every sender and
     * intent filter together, or the intent reaches no receiver.
     */
    public static final String REFRESH_CONFIG_TEXT_INTENT = "com.sonyericsson.facebook.REFRESH_CONFIG_TEXT";

    /**
     * This is the plugin's own action string, distinct from the platform's locale-change
     * broadcast, so it arrives only when something sends it explicitly.
     */
    public static final String LOCALE_CHANGED_INTENT = "com.sonyericsson.facebook.LOCALE_CHANGED";

    public static final String FBI_DISABLE_INTENT = "com.sonyericsson.facebook.DISABLE";

    public static final String SEND_STATUS_UPDATE_INTENT = "com.sonyericsson.facebook.SEND_STATUS_UPDATE";

    public static final String CONNECT_INTENT = "com.sonyericsson.facebook.CONNECT";

    public static final String LOGOUT_INTENT = "com.sonyericsson.facebook.LOGOUT";

    /**
     * The action values all share the same package-style prefix, which keeps them apart from other
     * applications' actions.
     */
    public static final String REGISTER_PLUGIN_INTENT = "com.sonyericsson.facebook.REGISTER_PLUGIN";

    public static final String ACCOUNT_ACTION_INTENT = "com.sonyericsson.facebook.ACCOUNT_ACTION";

    /** Intent to launch Settings application. */
    public static final String SETTINGS_INTENT = "com.sonyericsson.intent.action.GET_PREFERENCE";

    /** Intent to show a tile. */
    public static final String VIEW_TILE_INTENT = "com.sonyericsson.facebook.VIEW_TILE";

    /** Intent to launch PostViewer. */
    public static final String POSTVIEWER_INTENT = "com.sonyericsson.facebook.postview.VIEW";

    // KEYS/EXTRAS
    /** Key for the access token. */
    public static final String ACCESS_TOKEN_EXTRA = "access_token";

    /** Key for the event. */
    public static final String EVENT_KEY_EXTRA = "event_key";

    /** Key for the friend. */
    public static final String FRIEND_KEY_EXTRA = "friend_key";

    /** Key for the service id. */
    public static final String SERVICE_ID_EXTRA = "service_id";

    /** Extra constant. */
    public static final String FRIEND_ID_EXTRA = "friend_id";

    /** Extra constant. */
    public static final String TOKEN_EXPIRATION_EXTRA = "expires_in";

    /** Plugin key parameter. */
    public static final String PLUGIN_KEY_PARAMETER = "plugin_key";

    /** Data parameter. */
    public static final String DATA_PARAMETER = "data";

    // PREFERENCES KEYS
    /** Key for the display name of the user. */
    public static final String DISPLAY_NAME_KEY = "facebook.display.name";

    /** Key for news feed limit. */
    public static final String LIMIT_PREFS_KEY = "facebook.newsfeed.limit";

    /** Key for access token. */
    public static final String ACCESS_TOKEN_PREFS_KEY = "facebook.access_token";

    /** Key for whether the user has accepted the disclaimer text. */
    public static final String HAS_ACCEPTED_DISCLAIMER = "facebook.accepted_disclaimer";

    /** Key for news feed's since value. */
    public static final String NEWS_FEED_SINCE_PREFS_KEY = "facebook.newsfeed.since";

    /** Key for the user's account id. */
    public static final String OWN_ID_PREFS_KEY = "facebook.own.id";

    /** Key for user's last communication with the Facebook servers. */
    public static final String LAST_COMMUNICATION_WITH_SERVER_KEY = "facebook.communication.lasttime";

    // STATIC VALUES
    /** Default news feed limit. */
    public static final int LIMIT_DEFAULT = 500;

    /** Default news feed limit when used for the first time. */
    public static final int LIMIT_FIRST_TIME = 150;

    /** Log tag. */
    public static final String LOG_TAG = "FacebookPlugin";

    /** The max number of connections in total. */
    public static final int MAX_CONNECTIONS = 5;

    /** The max number of connections per route. */
    public static final int CONN_PER_ROUTE = 10;

    /** Number of times a request is retried. */
    public static final int RETRY_COUNT = 2;

    /** Time between retries in ms. */
    public static final int RETRY_TIME = 5000;

    /** Connection timeout for HTTP requests. */
    public static final long CONNECTION_TIMEOUT = 60000;

    // URL PATHS/TOKENS
    /** The oauth exchange sessions path. */
    public static final String EXCHANGE_SESSIONS_PATH = "/oauth/exchange_sessions";

    /** News feed path. */
    public static final String NEWS_FEED_PATH = "/me/home";

    /** Path for friends data. */
    public static final String FRIENDS_FEED_PATH = "/me/friends";

    /** Profile information of the requesting entity. */
    public static final String MYSELF_PATH = "/me";

    /** Feed of this account. */
    public static final String MY_FEED_PATH = "/me/feed";

    /** Path for status updates. */
    public static final String STATUSES_PATH = "/me/statuses";

    // SETTINGS
    /** Settings application package. */
    public static final String SETTINGS_PACKAGE = "com.sonyericsson.facebook.proxylogin";

    /** Settings application main activity. */
    public static final String SETTINGS_CLASS = "com.sonyericsson.facebook.proxylogin.SettingsActivity";

    // POST VIEWER
    /** Intent extra. Id of the user. */
    public static final String POSTVIEWER_EXTRA_OWN_ID = "com.sonyericsson.facebook.postview.OwnId";

    /** Intent extra. Id of the status. */
    public static final String POSTVIEWER_EXTRA_STATUS_ID = "com.sonyericsson.facebook.postview.StatusId";

    /** Intent extra. Type of the status. */
    public static final String POSTVIEWER_EXTRA_TYPE = "com.sonyericsson.facebook.postview.StatusType";

    /** Intent extra. The timestamp of the status. */
    public static final String POSTVIEWER_EXTRA_TIMESTAMP = "com.sonyericsson.facebook.postview.Timestamp";

    /** Intent extra. The name of the user that is sending the status (author). */
    public static final String POSTVIEWER_EXTRA_NAME = "com.sonyericsson.facebook.postview.Username";

    /** Intent extra. The text message in the status. */
    public static final String POSTVIEWER_EXTRA_MESSAGE = "com.sonyericsson.facebook.postview.StatusText";

    /** Intent extra. Id of the user. */
    public static final String POSTVIEWER_EXTRA_USER_ID = "com.sonyericsson.facebook.postview.UserId";

    /** Maximum text length. */
    public static final int STATUS_TEXT_MAX_LENGTH = 420;

    /** Host of the Facebook Graph API. */
    public static final String GRAPH_API_SERVER = "graph.facebook.com";
    
    /** Graph API base URL. */
    public static final String GRAPH_API_BASE_URL = "https://"+GRAPH_API_SERVER;
    
    /** Host of the Facebook Restful API. */
    public static final String RESTFUL_SERVER = "api.facebook.com";
    
    /** The path for the restful API. */
    public static final String RESTFUL_PATH = "/restserver.php";
    
    /** Restful API base URL. */
    public static final String RESTFUL_API_BASE_URL = "https://"+RESTFUL_SERVER;
    
    /** The authentication login method. */
    public static final String AUTH_LOGIN_METHOD = "facebook.auth.login";

    /** Config store name. */
    public static final String CONFIG_STORE = "facebook-plugin.conf";
}
