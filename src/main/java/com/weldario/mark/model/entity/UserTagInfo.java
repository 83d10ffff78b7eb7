package com.weldario.mark.model.entity;

/**
 * A row of the UserTag table: a tag given to a user.
 */
public class UserTagInfo {

	/**
	 * Each row pairs one user_name with one tag_name. Both start empty.
	 */
	public String user_name = "";
	public String tag_name = "";
}
