package com.sonyericsson.eventstream.facebookplugin;

/**
 * An exception to show what went wrong.
 */
public class EventstreamException extends Exception {

    /**
     * Fixed serialization version. Bump it only when the serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs an exception with the defined message.
     * 
     * @param msg
     *            The exception message string.
     */
    public EventstreamException(final String msg) {
        super(msg);
    }

    /**
     * Construct an exception with the defined message and the defined cause.
     * 
     * @param msg
     *            The exception message string.
     * @param cause
     *            Wrapped exception.
     */
    public EventstreamException(final String msg, final Exception cause) {
        // Keeping the cause preserves the underlying stack trace. Only an Exception, never an
        // Error, can be wrapped.
        super(msg, cause);
    }
}
