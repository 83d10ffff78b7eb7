/*
 * Stand-in for WeiboShareSDK of the Sina Weibo SDK, which is not served. Weibo can't be reached
 * from here, so the link it makes can't register with the Weibo app.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public final class WeiboShareSDK {

	private WeiboShareSDK() {
	}

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean registerApp() {
				return false;
			}
		};
	}
}
