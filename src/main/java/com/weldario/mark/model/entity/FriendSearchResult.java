/*
 * Search result holder: an error message and a list of FriendInfo entries.
 */
package com.weldario.mark.model.entity;

import java.util.ArrayList;
import java.util.List;

public class FriendSearchResult {
	public String errorMsg = "";
	public List<FriendInfo> listFriendsSearchResults = new ArrayList<>();
}
