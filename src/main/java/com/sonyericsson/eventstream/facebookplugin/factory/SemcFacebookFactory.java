/*
 * Creates one shared SemcFacebook on first use; synchronized so that concurrent first calls get
 * the same instance.
 */
package com.sonyericsson.eventstream.facebookplugin.factory;

import com.sonyericsson.eventstream.facebookplugin.SemcFacebook;

/**
 * Hands out the client of the phone's Facebook sign-in service.
 */
public class SemcFacebookFactory {

    private static SemcFacebook sSemcFacebook;

    public static synchronized SemcFacebook getSemcFacebook() {
        if (sSemcFacebook == null) {
            sSemcFacebook = new SemcFacebook();
        }
        return sSemcFacebook;
    }
}
