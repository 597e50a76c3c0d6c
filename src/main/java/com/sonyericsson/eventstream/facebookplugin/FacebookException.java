/*
 * Reports a failed Graph request together with an int code, INVALID_TOKEN or REQUEST_FAILED, so
 * callers can tell a token the server rejects from any other failure.
 */
package com.sonyericsson.eventstream.facebookplugin;

/**
 * A failed request to the Facebook servers.
 */
public class FacebookException extends Exception {

    private static final long serialVersionUID = 1L;

    /** The server says the access token is no longer valid. */
    public static final int INVALID_TOKEN = 0;

    /** Any other failure: no answer, or an error from the server. */
    public static final int REQUEST_FAILED = 1;

    /** Why the request failed: INVALID_TOKEN or REQUEST_FAILED. */
    public final int cause;

    /**
     * getCause() still returns throwable; the public int field named cause is separate from it and
     * holds only the code.
     */
    public FacebookException(int cause, String msg, Throwable throwable) {
        super(msg, throwable);
        this.cause = cause;
    }
}
