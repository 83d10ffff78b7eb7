package com.weldario.mark.common.mail;

/**
 * A data record as a mail to save and send: the subject is the dataId, the body is plain text
 * or HTML, and the deviceId and container (notebook) go into mail headers.
 */
public class SendMailInfo extends MailInfo {

	/** "text" for a text/plain body, anything else for text/html. */
	public String contentType = "text";
	public String deviceId = "";
	public String container = "";

	/**
	 * A fresh record with a text body and empty headers; the caller fills in the rest.
	 */
	public static SendMailInfo init() {
		return new SendMailInfo();
	}

	/**
	 * Points the body's links to the attached files at the attachments: each full path becomes
	 * the bare file name and "file://" becomes "cid:".
	 */
	public void replaceAttachFileLink() {
		// Call only once attachFileNames is complete; a link to a file added later keeps its full
		// path.
		content = MailParse.replaceAttachFileLink(content, attachFileNames);
	}
}
