/*
 * Holds the broadcast action name that signals a change to the friend list.
 */
package com.norvarix.thoddy.models;

public class Broadcasts {

    public static String FRIEND_LIST_CHANGE = "newFriendsLoaded";
}
