package com.weldario.mark.common.net;

/**
 * Result callback of an asynchronous operation: exactly one of the two methods is called, with
 * the operation's results (a UserInfo, a String, a JSONObject, or nothing).
 */
public interface ICallBack {

	/**
	 * msg may be empty, so implementations check its length before reading it.
	 */
	void onSuccess(Object... msg);

	void onFailed(Object... msg);
}
