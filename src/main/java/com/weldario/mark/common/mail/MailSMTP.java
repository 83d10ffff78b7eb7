/*
 * Builds, stores, reloads and sends MIME mail through javax.mail, and writes received attachments
 * to files. A message is built from a MailInfo (plain text, with an authenticated SMTP session) or
 * from a SendMailInfo (text or HTML, with a default session and extra headers) as a multipart with
 * one body part followed by one part per attachment file. saveMailToFile writes a built message to
 * disk, and sendMailFromFile later reloads it with the SMTP session, forces the sender to the
 * configured address, rewrites the file if it changed, sends it, and returns a code telling which
 * step it reached. The attachment methods parse a stored message with MailParse and copy the
 * attachment Parts into files, with names checked by attachFileIn.
 */
package com.weldario.mark.common.mail;

import com.weldario.mark.common.file.GlobalFileAccessor;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.FileUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailSMTP {

	/**
	 * Result codes of sendMailFromFile; each negative code names the step that was under way when
	 * it stopped.
	 */
	public static final int MAIL_SEND_STEP_OK = 1;
	public static final int MAIL_SEND_STEP_COMMON_ERROR = -10;
	public static final int MAIL_SEND_STEP_MAILMESSAGE_ERROR = -11;
	public static final int MAIL_SEND_STEP_MAILADRESS_ERROR = -12;
	public static final int MAIL_SEND_STEP_SEND_ERROR = -13;


	/**
	 * Builds a plain text message whose session carries the config's SMTP properties and an
	 * authenticator, so that Transport.send can log in. Returns null when mailInfo is null or a
	 * MessagingException occurs.
	 */
	private static Message buildMessage(MailInfo mailInfo,
			MailConfig mailConfig) {
		Message mailMessage = null;
		if (mailInfo == null) {
			CommLog.e("buildMessage mailInfo is null");
			return mailMessage;
		}
		// Security.addProvider returns -1 and changes nothing if a provider with the same name is
		// already installed, so repeated calls do not stack providers.
		Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());

		Properties pro = mailConfig.getSSLSmtpProperties();

		Session sendMailSession = Session.getInstance(pro,
				new javax.mail.Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(mailConfig.userName,
								mailConfig.password);
					}
				});

		try {

			mailMessage = new MimeMessage(sendMailSession);
			// 发件人(邮件别名,邮件地址)
			Address from = new InternetAddress(mailConfig.fromAddress);
			mailMessage.setFrom(from);

			InternetAddress[] tos = null;

			if (mailInfo.receivers.size() > 0) {
				ArrayList<String> receivers = mailInfo.receivers;
				// The configured toAddress always comes first, followed by the receivers: with two
				// receivers the array holds three addresses.
				tos = new InternetAddress[receivers.size() + 1];
				tos[0] = new InternetAddress(mailConfig.toAddress);
				for (int i = 0; i < receivers.size(); i++) {
					tos[i + 1] = new InternetAddress(receivers.get(i));
				}

			} else {
				tos = new InternetAddress[1];
				tos[0] = new InternetAddress(mailConfig.toAddress);
			}
			mailMessage.setRecipients(Message.RecipientType.TO, tos);
			mailMessage.setSubject(mailInfo.subject);
			mailMessage.setSentDate(new Date());

			// 每个部分都是一个BodyPart, 文字部分和描述的图片部分
			// MiniMultipart相当一个容器,它包含其他的MimeBodyPart对象
			Multipart mainPart = new MimeMultipart();

			// 创建包含文字的BodyPart
			BodyPart textPart = new MimeBodyPart();
			// 内容
			textPart.setContent(mailInfo.content, "text/plain; charset=utf-8");
			mainPart.addBodyPart(textPart);

			CommLog.d("mailInfo.attachFileNames.size() " + mailInfo.attachFileNames.size());
			// Each name is a file path; FileDataSource reads the file only when the message is
			// written or sent, and getName gives the last path component, so "/data/a.png" is
			// attached as "a.png".
			if (mailInfo.attachFileNames.size() > 0) {
				for (String fileName : mailInfo.attachFileNames) {
					MimeBodyPart mbp = new MimeBodyPart();
					FileDataSource fds = new FileDataSource(fileName);
					CommLog.d("fileName " + fileName);
					mbp.setDataHandler(new DataHandler(fds));
					mbp.setFileName(fds.getName());
					mainPart.addBodyPart(mbp);
				}
			}

			mailMessage.setContent(mainPart);

		} catch (MessagingException ex) {
			ex.printStackTrace();
			mailMessage = null;
			CommLog.d("getMailMessage ex:" + ex.toString());
		}
		return mailMessage;
	}
	
	
	/**
	 * Builds a message for storing on disk. The default session has no SMTP settings because
	 * sending reloads the file with its own session in getMailMessageFromFile.
	 */
	private static Message buildMessage(SendMailInfo smailInfo,
			MailConfig mailConfig) {
		Message mailMessage = null;
		if (smailInfo == null) {
			CommLog.e("buildMessage mailInfo is null");
			return mailMessage;
		}

		smailInfo.replaceAttachFileLink();
	
		
		
	
		// getDefaultInstance returns one session shared by the whole process, and the properties
		// of its first creation remain in effect.
		Session sendMailSession = Session.getDefaultInstance(new Properties(), null);

		
		try {

			mailMessage = new MimeMessage(sendMailSession);
			// 发件人(邮件别名,邮件地址)
			Address from = new InternetAddress(mailConfig.fromAddress);
			mailMessage.setFrom(from);

			InternetAddress[] tos = null;

			if (smailInfo.receivers.size() > 0) {
				ArrayList<String> receivers = smailInfo.receivers;
				tos = new InternetAddress[receivers.size()];
				for (int i = 0; i < receivers.size(); i++) {
					String receiver = receivers.get(i);
					if(receiver.equals(""))
						receiver = mailConfig.toAddress;
					
					tos[i] = new InternetAddress(receiver);
				}

			} else {
				tos = new InternetAddress[1];
				tos[0] = new InternetAddress(mailConfig.toAddress);
			}


			mailMessage.setRecipients(Message.RecipientType.TO, tos);
			mailMessage.setSubject(smailInfo.subject);
			mailMessage.setSentDate(new Date());
			// Custom headers carry the device and container values in the stored message.
			mailMessage.addHeader("deviceId", smailInfo.deviceId);
			mailMessage.addHeader("container", smailInfo.container);


			// 每个部分都是一个BodyPart, 文字部分和描述的图片部分
			// MiniMultipart相当一个容器,它包含其他的MimeBodyPart对象
			Multipart mainPart = new MimeMultipart();

			// 创建包含文字的BodyPart
			BodyPart textPart = new MimeBodyPart();
			// 内容
			
			if(smailInfo.contentType.equals("text"))
				textPart.setContent(smailInfo.content, "text/plain; charset=utf-8");
			else
				textPart.setContent(smailInfo.content,"text/html; charset=utf-8");
			
			mainPart.addBodyPart(textPart);

			CommLog.d("mailInfo.attachFileNames.size() " + smailInfo.attachFileNames.size());
			if (smailInfo.attachFileNames.size() > 0) {
				for (String fileName : smailInfo.attachFileNames) {
					MimeBodyPart mbp = new MimeBodyPart();
					FileDataSource fds = new FileDataSource(fileName);
					CommLog.d("fileName " + fileName);
					mbp.setDataHandler(new DataHandler(fds));
					mbp.setFileName(fds.getName());
					mainPart.addBodyPart(mbp);
				}
			}

			mailMessage.setContent(mainPart);
	

		} catch (MessagingException ex) {
			ex.printStackTrace();
			// Build failures are also reported to the analytics service along with the sender
			// address.
			MobclickAgent.reportError(CommUtils.getContext(), "buildMessage:"+mailConfig.fromAddress+":" + ex.toString());
			

			mailMessage = null;
		}
		return mailMessage;
	}




	/**
	 * Returns true only when the file and info are present, the message builds, and it is written
	 * out.
	 */
	public static boolean saveMailToFile(File file, SendMailInfo smailInfo,
			MailConfig mailConfig) {
		boolean ret = false;
		if (file == null || smailInfo == null) {
			CommLog.e("saveMailToFile is null");
			return ret;
		}

		Message mailMessage = null;

		mailMessage = buildMessage(smailInfo, mailConfig);

		if (mailMessage != null) {
			ret = saveMailToFileByMailMessage(file, mailMessage);
		}

		return ret;
	}
	
	
	/**
	 * An existing file is overwritten from the start, since FileOutputStream truncates it; writeTo
	 * serializes the headers and all body parts.
	 */
	private static boolean saveMailToFileByMailMessage(File file,Message mailMessage){
		boolean ret = false;
		if (mailMessage != null) {
			try {
				if (file.exists() || file.createNewFile()) {
					FileOutputStream oos = new FileOutputStream(file);
					mailMessage.writeTo(oos);
					oos.flush();
					oos.close();
					CommLog.d("mail size : " + file.length());
					
					ret = true;
				}
			} catch (Exception e) {
				
				CommLog.e("saveMailToFile write  io " + e.toString());
				MobclickAgent.reportError(CommUtils.getContext(), "saveMailToFileByMailMessage:" + e.toString());
			}
		}
		return ret;
		
	}
	
	

	/**
	 * Returns null when parsing throws, so callers must check the result.
	 */
	public static ReceiveMailInfo readMailInfoFromFile(File file,MailConfig mailConfig) {
		ReceiveMailInfo mailInfo = null;
		try {
			MailParse mailParse = new MailParse();
			mailInfo = mailParse.mailParse(file, mailConfig);
		} catch (Exception e) {
			e.printStackTrace();
			CommLog.d("readMailInfoFromFile Exception " + e.toString());
		}

		return mailInfo;
	}

	
	
	/**
	 * Loads a stored message with the authenticated SMTP session so that Transport.send on the
	 * result uses these settings. Without a shared stream, MimeMessage reads the whole file into
	 * memory, which is why the stream can be closed at once and why OutOfMemoryError is caught.
	 */
	public static Message getMailMessageFromFile(File file,
			MailConfig mailConfig) {

		Message mailMessage = null;
		InputStream ois;
		try {
			ois = new FileInputStream(file);
			CommLog.d(Thread.currentThread().getName() + ":read file "
					+ file.getAbsolutePath() + " length：" + file.length());
			Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
			Properties pro = mailConfig.getSSLSmtpProperties();
			Session sendMailSession = Session.getInstance(pro,
					new javax.mail.Authenticator() {
						protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(
									mailConfig.userName, mailConfig.password);
						}
					});

			mailMessage = new MimeMessage(sendMailSession, ois);
			ois.close();

		} catch (Exception e) {
			e.printStackTrace();
			CommLog.d("getMailFromFile Exception " + e.toString());

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			CommLog.d("getMailFromFile OutOfMemoryError " + e.toString());
		}

		return mailMessage;
	}

	/**
	 * Loads a stored message with the default session, which is enough for reading its headers and
	 * parts.
	 */
	public static Message getMailMessageFromFile(File file ) {

		Message mailMessage = null;
		InputStream ois;
		try {
			ois = new FileInputStream(file);
			CommLog.d(Thread.currentThread().getName() + ":read file "
					+ file.getAbsolutePath() + " length：" + file.length());
	
			
			Session sendMailSession = Session.getDefaultInstance(new Properties(),
					null);

			mailMessage = new MimeMessage(sendMailSession, ois);
			
		
			ois.close();

		} catch (Exception e) {
			e.printStackTrace();
			CommLog.d("getMailFromFile Exception " + e.toString());

		} 
		

		return mailMessage;
	}
	
	/**
	 * The step code advances as each stage begins: -11 until the file is loaded, -12 while
	 * addresses are checked, -13 during sending and 1 on success. A MessagingException keeps the
	 * current code, so a rejected send returns -13, while any other exception returns -10.
	 */
	public static int sendMailFromFile(File file, MailConfig mailConfig) {
		int step = MAIL_SEND_STEP_MAILMESSAGE_ERROR;
		try {
			Message mailMessage = getMailMessageFromFile(file, mailConfig);
			if (mailMessage != null) {
				step = MAIL_SEND_STEP_MAILADRESS_ERROR;
				Address[] froms = mailMessage.getFrom();
				Address[] tos = mailMessage.getAllRecipients();
				InternetAddress currFromAddr = null;
				// A missing From array or an empty one throws here; currFromAddr then stays null
				// and the sender is replaced below.
				try {
					currFromAddr = (InternetAddress) froms[0];

					CommLog.d("sendTextMailFromFile 发件人 from地址:"
							+ currFromAddr.getAddress());

				} catch (Exception e) {
					// no usable sender; it is reset below
				}
				boolean isBuildFromAddr = false;
				boolean isBuildToAddr = false;
				// A sender that differs from the configured account is replaced, since the SMTP
				// session logs in with that account.
				if (currFromAddr == null
						|| !currFromAddr.getAddress().equals(
								mailConfig.fromAddress)) {
					mailMessage.setFrom(new InternetAddress(
							mailConfig.fromAddress));
					CommLog.d("sendTextMailFromFile 重新设置　发件人 from地址:"
							+ mailConfig.fromAddress);
					isBuildFromAddr = true;
				}
				// The To header is reset to every recipient read from the message, CC and BCC
				// included, and the file is rewritten so the stored copy matches what is sent.
				if (isBuildFromAddr || isBuildToAddr) {

					
					mailMessage.setRecipients(Message.RecipientType.TO, tos);
					
					CommLog.d("sendTextMailFromFile 重新　saveMailToFileByMailMessage:");
					saveMailToFileByMailMessage(file, mailMessage);
				}
				CommLog.d("sendTextMailFromFile Transport.send(mailMessage)");
				CommLog.d("Transport.send : fromAddress:"
						+ mailConfig.fromAddress);
				CommLog.d("Transport.send : toAddress:" + mailConfig.toAddress);
				step = MAIL_SEND_STEP_SEND_ERROR;
				// Transport.send calls saveChanges, then sends over the session the message was
				// loaded with.
				Transport.send(mailMessage);
				step = MAIL_SEND_STEP_OK;
			}

		} catch (MessagingException ex) {
			ex.printStackTrace();
			CommLog.d("sendTextMailFromFile ex:" + ex.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
			step = MAIL_SEND_STEP_COMMON_ERROR;
		}

		return step;
	}
	

	/**
	 * Returns true only when a message is built and Transport.send returns without throwing; a
	 * failed build gives false without any send attempt.
	 */
	public static boolean sendTextMail(MailInfo mailInfo,MailConfig mailConfig) {
		boolean ret = false;
		try {
			// 发送消息
			Message mailMessage = null;

			mailMessage = buildMessage( mailInfo, mailConfig);

			if (mailMessage != null) {
				CommLog.d("Transport.send start: fromAddress:" + mailConfig.fromAddress);

				Transport.send(mailMessage);
				CommLog.d("Transport.send ok: toAddress:" + mailConfig.toAddress);
				ret = true;
			}

		} catch (MessagingException ex) {
			ex.printStackTrace();
			CommLog.d("sendTextMail ex:" + ex.toString());
		}

		return ret;
	}



	
	/**
	 * attachIndex selects a name from attachFileNames. When attachFilePath is the global cache
	 * directory it is treated as a folder and created if missing, and the file is named after the
	 * attachment; otherwise attachFilePath is itself the target file. The Part is read through
	 * mailInfo, so its shared input stream must still be open.
	 */
	public static File mailAttachPartToFile(ReceiveMailInfo mailInfo,File attachFilePath,int attachIndex,MailConfig mailConfig) throws Exception {
		File file = null;
		try {
		
			CommLog.d("mailInfo.attachFileNames.size()" + mailInfo.attachFileNames.size()
							+ " mailInfo.attachFileNames:"
							+ mailInfo.attachFileNames );
			// Returns null when the list is shorter than attachIndex, for example with two names
			// and index 3.
			if (mailInfo != null && mailInfo.attachFileNames != null
					&& mailInfo.attachFileNames.size() < attachIndex) {
				return file;
			}
			String fileName = mailInfo.attachFileNames.get(attachIndex);
			CommLog.d("attachFilePath:" + attachFilePath.getPath()
					+ " fileName:" + fileName);
			if (attachFilePath.getAbsolutePath().equals(
					GlobalFileAccessor.getInstance().cacheDir.getAbsolutePath())) {
				if (!attachFilePath.exists()) {
					attachFilePath.mkdir();
					CommLog.d("attachFilePath:mailInfo attachFilePath  mkdir  ");
				}
				file = attachFileIn(attachFilePath, fileName);
			} else
				file = new File(attachFilePath.getPath());

			Part attachPart = mailInfo.attachFilePart.get(fileName);
			FileUtils.saveStreamToFile(attachPart.getInputStream(), file);

			CommLog.d("attachFilePath:mailInfo " + file.getAbsolutePath()
					+ " is file created!");

		} catch (Exception ex) {
			ex.printStackTrace();
			CommLog.d("mailAttachPartToFile mailAttachPartToFile(MailInfo) ex:"
					+ ex.toString());
		}
		return file;
	}
	
	/**
	 * Parses mailFile first and then picks the target file and copies the indexed attachment by
	 * the same rules as the overload above.
	 */
	public static File mailAttachPartToFile(File mailFile,File attachFilePath,int attachIndex,MailConfig mailConfig) throws Exception {
		File file = null;
		try {
			MailParse mailParse = new MailParse();
			ReceiveMailInfo mailInfo = mailParse.mailParse(mailFile,mailConfig);

			if (mailInfo != null && mailInfo.attachFileNames != null
					&& mailInfo.attachFileNames.size() < attachIndex) {
				return file;
			}
			String fileName = mailInfo.attachFileNames.get(attachIndex);
			if (attachFilePath.getAbsolutePath().equals(
					GlobalFileAccessor.getInstance().cacheDir.getAbsolutePath())) {
				if (!attachFilePath.exists()) {
					attachFilePath.mkdir();
					CommLog.d("attachFilePath:mailFile attachFilePath  mkdir  ");
				}
				file = attachFileIn(attachFilePath, fileName);
			} else
				file = new File(attachFilePath.getPath());

			Part attachPart = mailInfo.attachFilePart.get(fileName);
			FileUtils.saveStreamToFile(attachPart.getInputStream(), file);

			CommLog.d("attachFilePath:mailFile " + file.getAbsolutePath()
					+ " is file created!");

		} catch (Exception ex) {
			ex.printStackTrace();
			CommLog.d("mailAttachPartToFile mailAttachPartToFile(mailFile) ex:"
					+ ex.toString());
		}
		return file;
	}



	/**
	 * Copies every attachment into attachFilePath in list order. If any step throws, the array is
	 * returned as it stands, with later entries left null, or null when parsing failed.
	 */
	public static File[] mailAttachPartToFiles(File mailFile,File attachFilePath,MailConfig mailConfig) throws Exception {
		File[] attachFiles = null;
		try {
			MailParse mailParse = new MailParse();
			ReceiveMailInfo mailInfo = mailParse.mailParse(mailFile,mailConfig);

			attachFiles = new File[mailInfo.attachFileNames.size()];
			int i = 0;
			for (String fileName : mailInfo.attachFileNames) {
				Part attachPart = mailInfo.attachFilePart
						.get(fileName);
				attachFiles[i] = attachFileIn(attachFilePath, fileName);

				FileUtils.saveStreamToFile(attachPart.getInputStream(),
						attachFiles[i]);
				i++;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			CommLog.d("mailAttachPartToFiles ex:" + ex.toString());
		}
		return attachFiles;
	}

	/**
	 * Accepts only a bare name, one equal to its own last path component and not "." or "..":
	 * "b.png" gives dir/b.png, while "a/b.png" and "../b.png" raise IOException.
	 */
	private static File attachFileIn(File dir, String fileName) throws IOException {
		String name = new File(fileName).getName();
		if (!name.equals(fileName) || name.equals(".") || name.equals("..")) {
			throw new IOException("invalid attachment file name: " + fileName);
		}
		return new File(dir, name);
	}


}
