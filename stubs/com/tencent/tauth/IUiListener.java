/*
 * Stand-in for IUiListener of the Tencent QQ open SDK, which is not served: the outcome of a QQ
 * sign-in, share or API call.
 */
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
