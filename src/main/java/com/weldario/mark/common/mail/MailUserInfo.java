package com.weldario.mark.common.mail;

/**
 * The mail account of a user: the name without the mail domain, the mail address and the
 * password. An empty email is filled in by UserMailConfig as username plus MailHostInfo.domain.
 */
public class MailUserInfo {

	/**
	 * Starts empty, like email and password, so a new record holds no nulls.
	 */
	public String username = "";

	public String email = "";

	public String password = "";
}
