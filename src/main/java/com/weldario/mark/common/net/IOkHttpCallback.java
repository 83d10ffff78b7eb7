package com.weldario.mark.common.net;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Callback of OkHttpUtils.post. onSuccess gets the response and its body as a String; a transport
 * failure goes to onFailure and an HTTP error status to onError, which do nothing unless
 * overridden.
 */
public abstract class IOkHttpCallback {

	/**
	 * result is null when the response has no body. The response is already closed here, so use
	 * result rather than its body.
	 */
	public abstract void onSuccess(Response response, Object result);

	public void onFailure(Request request, Exception error) {
	}

	public void onError(Response response, int code, Exception error) {
	}
}
