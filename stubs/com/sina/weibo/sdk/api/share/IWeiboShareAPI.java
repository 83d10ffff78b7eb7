/*
 * Stand-in for IWeiboShareAPI of the Sina Weibo SDK, which is not served: the link to the Weibo
 * app for sharing.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {
	boolean registerApp();
}
