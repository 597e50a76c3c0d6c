/*
 * Holds one friend's Facebook id, display name and an optional contact URI string; the id and name
 * are fixed, and the link can be set later by autoLinkFriends before storeFriends writes it.
 */
package com.sonyericsson.eventstream.facebookplugin.storage;

/**
 * A Facebook friend as it stands in the event stream.
 */
public class Friend {

    private final String mId;
    private final String mName;
    private String mContactReference;

    public Friend(String id, String name, String contactReference) {
        mId = id;
        mName = name;
        mContactReference = contactReference;
    }

    /** @return the friend's Facebook id */
    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /** @return the URI of the phone contact the friend is linked to, or null */
    public String getContactReference() {
        return mContactReference;
    }

    /**
     * Changes only this object; the provider row changes when storeFriends writes the friend.
     */
    public void setContactReference(String contactReference) {
        mContactReference = contactReference;
    }
}
