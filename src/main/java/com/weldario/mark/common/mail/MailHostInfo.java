package com.weldario.mark.common.mail;

/**
 * The mail provider's SMTP and IMAP servers and the domain of the users' mail addresses.
 * Defaults are the provider's hosts; these Java system properties, read once when the class
 * is loaded, override them (e.g. to point at a local test server without SSL):
 * <ul>
 * <li>story.mail.smtp.host (default smtp.notes.example), story.mail.smtp.port (465)</li>
 * <li>story.mail.imap.host (default imap.notes.example), story.mail.imap.port (993)</li>
 * <li>story.mail.ssl: "true"/"false", SSL for both servers (default true)</li>
 * <li>story.mail.domain: suffix appended to a user name, with the "@" (default "@notes.example")</li>
 * </ul>
 */
public class MailHostInfo {

	/**
	 * Read once at class load, so setting the properties later has no effect. story.mail.ssl sets
	 * SSL for both servers.
	 */
	public static final MailHostInfo SMTP = new MailHostInfo(
			System.getProperty("story.mail.smtp.host", "smtp.notes.example"),
			Integer.parseInt(System.getProperty("story.mail.smtp.port", "465")),
			Boolean.parseBoolean(System.getProperty("story.mail.ssl", "true")));

	public static final MailHostInfo IMAP = new MailHostInfo(
			System.getProperty("story.mail.imap.host", "imap.notes.example"),
			Integer.parseInt(System.getProperty("story.mail.imap.port", "993")),
			Boolean.parseBoolean(System.getProperty("story.mail.ssl", "true")));

	/** Appended to a user name to form the mail address, e.g. "name" + "@notes.example". */
	public static final String domain = System.getProperty("story.mail.domain", "@notes.example");

	public final String host;
	public final int port;
	/** true: the connection runs over SSL. */
	public final boolean validate;

	private MailHostInfo(String host, int port, boolean validate) {
		this.host = host;
		this.port = port;
		this.validate = validate;
	}
}
