package com.weldario.mark.common.mail;

import java.util.ArrayList;

/**
 * A mail to send: subject, plain text body, extra recipients and the paths of the files to
 * attach.
 */
public class MailInfo {

	/**
	 * Empty rather than null, so a mail with no subject or body can be used as it is.
	 */
	public String subject = "";
	public String content = "";
	/** Recipients besides the account's own address. */
	public ArrayList<String> receivers = new ArrayList<String>();
	/** Paths of the files attached to the mail. */
	public ArrayList<String> attachFileNames = new ArrayList<String>();
}
