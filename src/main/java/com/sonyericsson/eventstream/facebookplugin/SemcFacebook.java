/*
 * Reads the Facebook access token that the sign-in service caches in the AccountManager under
 * ACCOUNT_TYPE and TOKEN_TYPE; isEnabled is only a null check on getAccessToken.
 */
package com.sonyericsson.eventstream.facebookplugin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Client of the phone's Facebook sign-in service, which keeps the user's account and access token
 * in the AccountManager.
 */
public class SemcFacebook {

    /** Account type of the sign-in service. */
    public static final String ACCOUNT_TYPE = "com.sonyericsson.facebook";

    /** Auth token type of the access token. */
    public static final String TOKEN_TYPE = "access_token";

    /**
     * @return true if the sign-in service holds an access token
     */
    public boolean isEnabled(Context context) {
        return getAccessToken(context) != null;
    }

    /**
     * @return the access token the sign-in service holds, or null
     */
    public String getAccessToken(Context context) {
        AccountManager manager = AccountManager.get(context);
        // Accounts are tried in the order the AccountManager returns them and the first cached
        // token wins; peekAuthToken only looks at the cache and never prompts, so no account or no
        // token gives null.
        for (Account account : manager.getAccountsByType(ACCOUNT_TYPE)) {
            String token = manager.peekAuthToken(account, TOKEN_TYPE);
            if (token != null) {
                return token;
            }
        }
        return null;
    }
}
