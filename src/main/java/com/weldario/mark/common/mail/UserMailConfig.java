/*
 * Builds a mail configuration for one user: the send and receive hosts, ports and validation flags
 * come from the fixed SMTP and IMAP entries of MailHostInfo, while the login and addresses come
 * from the given MailUserInfo.
 */
package com.weldario.mark.common.mail;

import com.weldario.mark.common.utils.CommLog;

import java.io.Serializable;

public class UserMailConfig extends MailConfig implements Serializable {
	public UserMailConfig(MailUserInfo mailUserInfo) {
		sendMailServerHost = MailHostInfo.SMTP.host;
		sendMailServerPort = MailHostInfo.SMTP.port;
		sendValidate = MailHostInfo.SMTP.validate;
		receiveMailServerHost = MailHostInfo.IMAP.host;
		receiveMailServerPort = MailHostInfo.IMAP.port;
		receiveValidate = MailHostInfo.IMAP.validate;
		
		// A null or empty email is replaced by username plus the domain, and this is written back
		// into the caller's MailUserInfo object.
		if (mailUserInfo.email == null || "".equals(mailUserInfo.email)) {
			mailUserInfo.email = mailUserInfo.username + MailHostInfo.domain;
		}
		
		currUserName = mailUserInfo.username;
		userName = mailUserInfo.email;
		password = mailUserInfo.password;
		fromAddress = mailUserInfo.email;
		toAddress = mailUserInfo.email;
		
		CommLog.d("MailServer:"+sendMailServerHost);
	}

}
