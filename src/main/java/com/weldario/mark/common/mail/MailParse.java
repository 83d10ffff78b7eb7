package com.weldario.mark.common.mail;

import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.utils.CommLog;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.util.SharedFileInputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MailParse implements Serializable{

	/**
	 * Follows the same steps as the file overload below but takes an already parsed message and
	 * reads no size.
	 */
	public void mailParse(Message msg) throws Exception {

		ReceiveMailInfo mailInfo = new ReceiveMailInfo();

		if (msg != null) {
			Address[] froms = msg.getFrom();
			Address[] tos = msg.getAllRecipients();
			if (froms != null) {
				// Only the first From address is kept, and it is cast to InternetAddress.
				InternetAddress addr = (InternetAddress) froms[0];
				mailInfo.from = addr.getAddress();
				CommLog.d("发件人 from地址:" + addr.getAddress());
			}
			// getAllRecipients merges TO, CC and BCC, so every recipient type lands in the one
			// receivers list.
			if (tos != null) {
				for (Address addr : tos) {
					mailInfo.receivers.add(((InternetAddress) addr).getAddress());
					CommLog.d("收件人 to地址:" + ((InternetAddress) addr).getAddress());
				}
			}
			
			CommLog.d("邮件主题:" + msg.getSubject());
			mailInfo.subject = msg.getSubject();
			Object o = msg.getContent();
			if (o instanceof Multipart) {
				CommLog.d("Multipart");
				Multipart multipart = (Multipart) o;
				reMultipart(mailInfo,multipart);
			} else if (o instanceof Part) {
				Part part = (Part) o;
				CommLog.d("Part");
				rePart(mailInfo,part);
			}
			else {
				CommLog.d("other part");
				CommLog.d("类型" + msg.getContentType());
				CommLog.d("内容" + msg.getContent());
				mailInfo.content = msg.getContent().toString();
			}
		}
		
	}
	
	/**
	 * The message is parsed over a SharedFileInputStream kept in mailInfo.fInputStream, so
	 * MimeMessage can read part content from the file when it is needed; attachment Parts stored
	 * in mailInfo stay readable only while that stream is open.
	 */
	public ReceiveMailInfo mailParse(File file,MailConfig mailConfig) throws Exception {
		ReceiveMailInfo mailInfo = new ReceiveMailInfo();
		Message mailMessage = null;
		try {
			 mailInfo.fInputStream = new SharedFileInputStream(file);  
			Properties props = new Properties(); 
			// The session only supplies parsing properties here; no server connection is made.
			Session sendMailSession = Session.getInstance(mailConfig.getSSLImapProperties());
			
			mailMessage = new MimeMessage(sendMailSession,mailInfo.fInputStream);
		} catch (Exception e) {
			e.printStackTrace();
			CommLog.d("mailParse Exception " + e.toString());
		}
	
		Address[] froms = mailMessage.getFrom();
		Address[] tos = mailMessage.getAllRecipients();
		
		if (froms != null) {
			InternetAddress addr = (InternetAddress) froms[0];
			 mailInfo.from  = addr.getAddress();
			CommLog.d("发件人 from地址:" + mailInfo.from);
		}
		if (tos != null) {
			for (Address addr : tos) {
				mailInfo.receivers.add(((InternetAddress) addr).getAddress());
				CommLog.d("收件人 to地址:" + ((InternetAddress) addr).getAddress());
			}
		}
		
		
		
		mailInfo.subject = mailMessage.getSubject();
		CommLog.d("邮件主题:" + mailInfo.subject);
		// A plain text message usually yields a String here, which falls through to the last
		// branch and becomes the body.
		Object o = mailMessage.getContent();
		if (o instanceof Multipart) {
			CommLog.d("Multipart");
			Multipart multipart = (Multipart) o;
			reMultipart(mailInfo,multipart);
		} else if (o instanceof Part) {
			Part part = (Part) o;
			CommLog.d("Part");
			rePart(mailInfo,part);
		} else {
			CommLog.d("other part");
			CommLog.d("类型" + mailMessage.getContentType());
			CommLog.d("内容" + mailMessage.getContent());
			mailInfo.content = mailMessage.getContent().toString();
		}
		
		// MimeMessage.getSize gives the content size in bytes, or -1 when it cannot be determined.
		mailInfo.size = mailMessage.getSize();
			
			return mailInfo;
	}
	

	
	/**
	 * Parts without both a disposition and a file name are dropped, so an inline image with no
	 * name is never listed; names in RFC 2047 encoded-word form are decoded before being used as
	 * keys.
	 */
	private void rePart(ReceiveMailInfo mailInfo ,Part part ) throws MessagingException, IOException{
		// 附件
		if (part.getDisposition() != null && part.getFileName() != null) {
			String strFileNmae = MimeUtility.decodeText(part.getFileName());
			mailInfo.attachFileNames.add(strFileNmae);
			mailInfo.attachFilePart.put(strFileNmae, part);
			CommLog.d("rePart 发现附件: " + MimeUtility.decodeText(part.getFileName()));
			CommLog.d("rePart 内容类型: " + MimeUtility.decodeText(part.getContentType()));
			CommLog.d("rePart 附件内容:" + part.getContent());
		}
		
	
	}

	/**
	 * Each text part overwrites mailInfo.content, so in a multipart/alternative holding text/plain
	 * then text/html the HTML body is what remains.
	 */
	private void reMultipart(ReceiveMailInfo mailInfo,Multipart multipart) throws Exception {
		CommLog.d("邮件共有" + multipart.getCount() + "部分组成");
		// 依次处理各个部分
		int n = multipart.getCount();
		for (int j = 0; j < n; j++) {
			CommLog.d("处理第" + j + "部分");
			Part part = multipart.getBodyPart(j);// 解包, 取出 MultiPart的各个部分, 每部分可能是邮件内容,
			String disp = part.getDisposition();  
			
			if (disp == null || disp.equals(Part.INLINE)) {  
				// A case-sensitive prefix test on the raw header, which matches values such as
				// "text/plain; charset=utf-8".
				if (part.getContentType().startsWith("text/plain")) {
					// 纯文本
					CommLog.d("part 文本内容："+part.getContent());
					mailInfo.content = part.getContent().toString();
				} else if (part.isMimeType("text/html")) {
					mailInfo.content = part.getContent().toString();
				} else {
					// 也可能是附件
					if (part.getContent() instanceof Multipart) {
						Multipart p = (Multipart) part.getContent();// 转成Multipart
						reMultipart(mailInfo,p);
					} else {
						rePart(mailInfo,part);
					}
				}
			}else
			// 也可能是附件
			if (part.getContent() instanceof Multipart) {
				Multipart p = (Multipart) part.getContent();// 转成Multipart
				reMultipart(mailInfo,p);
			} else {
				rePart(mailInfo,part);
			}

		}
	}

	public static String filterHtml(String content){
		// Padding the slash keeps an unquoted attribute such as path=a.png/> from taking the slash
		// into its value.
		String con = content.replace("/>", " />");
		Document doc = Jsoup.parse(con);
		Elements attachs = doc.select("attach");
		
		for (Element attach:attachs){
			
			if (attach.attr("type").equals("image")){
				
				String imgurl = attach.attr("path");
				
				// wrap puts the img and br markup around the attach element, and remove then drops
				// the attach element, leaving only the new markup in its place.
				attach.wrap("<img src=\"file://" + imgurl + "\" /><br>");
				attach.remove();
			}
		}

		   CommLog.d("filterHtml "+doc.toString());
		return doc.toString();
		
	}
	
	
	/**
	 * Image attach elements are matched by position to the FileInfo list: with three images and
	 * two entries, the first two get the entries' paths and the third keeps its attach element,
	 * because i still counts it.
	 */
	public static String filterHtml(String content,List<FileInfo> metaDataNoteInfos){
		String con = content.replace("/>", " />");
		Document doc = Jsoup.parse(con);
		Elements attachs = doc.select("attach");
		
		int i=0;
		
		int n = metaDataNoteInfos.size();
		
		for (Element attach:attachs){
			
			if (attach.attr("type").equals("image")){
				
				String imgurl = attach.attr("path");
				if (i < n){
					FileInfo fileInfo = new FileInfo();
					
					fileInfo = metaDataNoteInfos.get(i);
					
					attach.wrap("<img width=\"100%\" height=\"auto\" src=\"file://" + fileInfo.getPathFilename() + "\" /><br>");
					attach.remove();
				}
				i++;
			}
		}
        
		   CommLog.d("filterHtml "+doc.toString());
		return doc.toString();
		
	}
	
	public static String filterMailToHtmlFileName(String content,String fromfname ,String tofname){
		String con = content.replace("cid:"+fromfname, "file://"+tofname);
		
		return con;
	}

	public static String replaceAttachFileLink(String content,ArrayList<String> attachFileNames){
		
		String contentstr = content;
		for (String fname:attachFileNames ){
			String destfname = FileInfo.getFileName(fname);
			contentstr = contentstr.replace(fname, destfname);
		}
		return contentstr.replace("file://", "cid:");
	}
	
	
}
