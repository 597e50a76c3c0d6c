/*
 * Collects the friends' ids into a HashSet so the membership checks in Database are fast;
 * duplicate ids collapse into one entry.
 */
package com.sonyericsson.eventstream.facebookplugin.utility;

import com.sonyericsson.eventstream.facebookplugin.storage.Friend;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers for the plug-in.
 */
public class Util {

    /**
     * @return the Facebook ids of the friends
     */
    public static Set<String> getFriendIdListFromFriends(List<Friend> friends) {
        Set<String> ids = new HashSet<String>();
        for (Friend friend : friends) {
            ids.add(friend.getId());
        }
        return ids;
    }
}
