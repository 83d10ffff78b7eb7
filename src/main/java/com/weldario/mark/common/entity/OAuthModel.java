package com.weldario.mark.common.entity;

/**
 * Holds the result of a third-party sign-in between the screen that receives it and the login
 * screen that finishes it.
 */
public class OAuthModel {

	private static OAuthModel instance;

	/**
	 * Code handed back by the WeChat sign-in; empty while no sign-in is waiting.
	 */
	public String WXEntryOAuthCode = "";

	private OAuthModel() {
	}

	/**
	 * Synchronized so threads asking at once share one instance.
	 */
	public static synchronized OAuthModel getInstances() {
		if (instance == null) {
			instance = new OAuthModel();
		}
		return instance;
	}
}
