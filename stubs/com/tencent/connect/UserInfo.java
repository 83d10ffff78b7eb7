/*
 * Stand-in for UserInfo of the Tencent QQ open SDK, which is not served: it would fetch the QQ
 * user's profile. QQ can't be reached from here, so the request is reported as failed.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class UserInfo {

	/**
	 * Both arguments are ignored here, unlike the SDK's UserInfo.
	 */
	public UserInfo(Context context, QQToken token) {
	}

	/** Reports the profile request as failed to listener. */
	public void getUserInfo(IUiListener listener) {
		if (listener != null) {
			listener.onError(new UiError(Tencent.ERROR_UNAVAILABLE, "QQ is not available",
					"the QQ user profile can't be fetched"));
		}
	}
}
