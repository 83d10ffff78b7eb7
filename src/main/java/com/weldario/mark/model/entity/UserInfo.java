package com.weldario.mark.model.entity;

import com.weldario.mark.common.mail.MailUserInfo;

import java.io.Serializable;

/**
 * A user of the app: the account as the backend returns it, the sync state, and the mail account
 * the user's records are stored in.
 */
public class UserInfo implements Serializable {

	/**The feedback mailbox; feedback records from it are shown as replies.**/
	private static final String FEEDBACK_EMAIL = "feedback@diary-app.example";

	/**用户id（服务器的 uid）；设备用户为设备id**/
	public String userid = "";

	/**账号名，不带邮箱域名**/
	public String username = "";

	/**登录名**/
	public String loginname = "";

	/**密码（md5）**/
	public String password = "";

	/**修改密码时的新密码**/
	public String newPassword = "";

	/**存放数据的邮箱地址**/
	public String email = "";

	public String nickname = "";

	public String phoneNumber = "";

	/**绑定的邮箱**/
	public String useremail = "";

	/**绑定的微信**/
	public String userwx = "";

	/**绑定的QQ**/
	public String userqq = "";

	/**服务器的 usersign**/
	public String secKey = "";

	/**注册方式**/
	public Integer registerType = 0;

	/**头像**/
	public String headImg = "";

	/**上次同步时间，yyyy-MM-dd HH:mm:ss**/
	public String syncTime = "";

	/**已拉取的最小、最大版本号**/
	public long minVersion = 0;
	public long maxVersion = 0;

	/**最近一次网络请求的错误信息**/
	public String errorMsg = "";

	/**
	 * A new object on each call, so UserMailConfig may fill in its email without changing this
	 * user.
	 */
	public MailUserInfo getMailUserInfo() {
		// Strings are immutable, so filling in fields of the returned object never changes this
		// user, and later changes to this user do not reach it.
		MailUserInfo mailUserInfo = new MailUserInfo();
		mailUserInfo.username = username;
		// The data mailbox email is used here, not the bound useremail.
		mailUserInfo.email = email;
		mailUserInfo.password = password;
		return mailUserInfo;
	}

	/**
	 * The account that feedback of a device user is sent with. Its password is the system property
	 * story.feedback.password (default empty), as the code holds none.
	 */
	public MailUserInfo getDefaultFeedBackUser() {
		MailUserInfo mailUserInfo = new MailUserInfo();
		// The username is the part before '@'. The constant must contain '@', or indexOf returns
		// -1 and substring throws.
		mailUserInfo.username = FEEDBACK_EMAIL.substring(0, FEEDBACK_EMAIL.indexOf('@'));
		mailUserInfo.email = FEEDBACK_EMAIL;
		mailUserInfo.password = System.getProperty("story.feedback.password", "");
		return mailUserInfo;
	}
}
