package com.weldario.mark.common.mail;

import java.util.HashMap;
import java.util.Map;

import javax.mail.Part;
import javax.mail.util.SharedFileInputStream;

/**
 * A mail read back from a .eml file: sender, recipients, subject, body text and the attachment
 * parts by file name.
 */
public class ReceiveMailInfo extends MailInfo {

	/**
	 * Starts empty like the inherited fields. The parts in attachFilePart read from fInputStream,
	 * so that stream must stay open until they have been read.
	 */
	public String from = "";
	/** Attachment parts keyed by their decoded file name (the names are in attachFileNames). */
	public Map<String, Part> attachFilePart = new HashMap<String, Part>();
	/** The open .eml file the attachment parts read from. */
	public SharedFileInputStream fInputStream;
	/** Size of the message content in bytes, -1 if unknown. */
	public int size;
}
