/*
 * Stand-in for Tencent, the entry point of the Tencent QQ open SDK, which is not served. QQ can't
 * be reached from here, so a sign-in always fails: login reports an error to the caller's
 * IUiListener, and results that come back under QQ's request codes are reported as cancelled.
 * No sign-in ever succeeds.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.tencent.connect.auth.QQToken;

public class Tencent {

	/** Error code reported when QQ can't be reached. */
	public static final int ERROR_UNAVAILABLE = -1;

	private final QQToken token;

	private Tencent(String appId) {
		token = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/** True once a token and an open id are set. */
	public boolean isSessionValid() {
		// No expiry check here; the SDK's session also ends when the token's expiresIn time
		// passes.
		return token.getAccessToken() != null && token.getOpenId() != null;
	}

	/** Reports the sign-in as failed to listener: the QQ client is not available. */
	public void login(Fragment fragment, String scope, IUiListener listener) {
		login((Activity) null, scope, listener);
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		if (listener != null) {
			listener.onError(new UiError(ERROR_UNAVAILABLE, "QQ is not available",
					"QQ sign-in is not available on this device"));
		}
	}

	public void logout(Context context) {
		token.setAccessToken(null, null);
		token.setOpenId(null);
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		token.setAccessToken(accessToken, expiresIn);
	}

	public void setOpenId(String openId) {
		token.setOpenId(openId);
	}

	public String getAccessToken() {
		return token.getAccessToken();
	}

	public QQToken getQQToken() {
		return token;
	}

	/**
	 * Hands a result of one of QQ's request codes (login 11101, API 10100, share 10103, 10104) to
	 * listener as cancelled, since QQ never ran, and returns true; other results are not QQ's and
	 * give false.
	 */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
			IUiListener listener) {
		if (requestCode != 11101 && requestCode != 10100 && requestCode != 10103
				&& requestCode != 10104) {
			return false;
		}
		if (listener != null) {
			listener.onCancel();
		}
		return true;
	}

	/** QQ never ran, so there is no result to parse; the outcome was given by onActivityResultData. */
	public static void handleResultData(Intent data, IUiListener listener) {
	}
}
