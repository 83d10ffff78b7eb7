package com.weldario.mark.common.mail;

import java.io.Serializable;
import java.util.Properties;

/**
 * One mail account: the SMTP and IMAP servers, the login and the addresses mail is sent from
 * and to; builds the javax.mail session properties for both servers.
 */
public class MailConfig implements Serializable {

	public String sendMailServerHost;
	public int sendMailServerPort;
	/** true: SMTP over SSL. */
	public boolean sendValidate;

	public String receiveMailServerHost;
	public int receiveMailServerPort;
	/** true: IMAP over SSL. */
	public boolean receiveValidate;

	/** User name without the mail domain. */
	public String currUserName;
	/** Login name of the mailbox (the mail address). */
	public String userName;
	public String password;
	public String fromAddress;
	public String toAddress;

	/**
	 * SMTP session properties with authentication on; SSL on the connection when sendValidate,
	 * plain otherwise.
	 */
	public Properties getSSLSmtpProperties() {
		Properties p = new Properties();
		p.put("mail.transport.protocol", "smtp");
		p.put("mail.smtp.host", sendMailServerHost);
		// Kept as strings: Properties.getProperty returns null for non-String values, so an
		// Integer would be ignored.
		p.put("mail.smtp.port", String.valueOf(sendMailServerPort));
		// Logs in with userName and password on connect.
		p.put("mail.smtp.auth", "true");
		// false gives a plain connection; STARTTLS is not requested.
		p.put("mail.smtp.ssl.enable", String.valueOf(sendValidate));
		// 30000 ms = 30 s, for connecting and for each read; without these javax.mail waits
		// indefinitely.
		p.put("mail.smtp.connectiontimeout", "30000");
		p.put("mail.smtp.timeout", "30000");
		return p;
	}

	/**
	 * IMAP session properties; SSL on the connection when receiveValidate, plain otherwise.
	 */
	public Properties getSSLImapProperties() {
		Properties p = new Properties();
		p.put("mail.store.protocol", "imap");
		p.put("mail.imap.host", receiveMailServerHost);
		p.put("mail.imap.port", String.valueOf(receiveMailServerPort));
		p.put("mail.imap.ssl.enable", String.valueOf(receiveValidate));
		p.put("mail.imap.connectiontimeout", "30000");
		p.put("mail.imap.timeout", "30000");
		return p;
	}
}
