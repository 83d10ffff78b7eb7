package com.weldario.mark.model.entity;

/**
 * A friend in a friend list or search result.
 */
public class FriendInfo {
}
