package com.weldario.mark.common.net;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One shared OkHttp client for the form POSTs to the HTTP backend. A null field value is sent as
 * an empty string. The callbacks of post() run on OkHttp's worker thread, not on the main thread.
 */
public class OkHttpUtils {

	private static OkHttpUtils instance;

	/**
	 * One client for all calls, so they share its connection pool and threads.
	 */
	private final OkHttpClient client = new OkHttpClient();

	private OkHttpUtils() {
	}

	/**
	 * synchronized so two first callers cannot create two clients.
	 */
	public static synchronized OkHttpUtils getInstance() {
		if (instance == null) {
			instance = new OkHttpUtils();
		}
		return instance;
	}

	/**
	 * Blocking form POST.
	 * @return the response body, or null when the response has none
	 */
	public String _postAsString(String url, HashMap<String, String> form) throws IOException {
		// execute blocks the calling thread, so this must not run on the main thread.
		Response response = client.newCall(buildPostRequest(url, form)).execute();
		try {
			ResponseBody body = response.body();
			if (body == null) {
				return null;
			}
			return body.string();
		} finally {
			// Closing releases the connection; body.string() has already read the whole body.
			response.close();
		}
	}

	/**
	 * Asynchronous form POST. A successful status gives callback.onSuccess(response, body string),
	 * another status gives onError, and a failed request gives onFailure.
	 */
	public void post(String url, HashMap<String, String> form, final IOkHttpCallback callback) {
		final Request request = buildPostRequest(url, form);
		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				callback.onFailure(request, e);
			}

			@Override
			public void onResponse(Call call, Response response) {
				String result;
				try {
					// isSuccessful means a status from 200 to 299.
					if (!response.isSuccessful()) {
						// onError runs before the finally block, so the response is still open
						// inside it.
						callback.onError(response, response.code(), new IOException("Unexpected code " + response.code()));
						return;
					}
					ResponseBody body = response.body();
					result = body == null ? null : body.string();
				} catch (IOException e) {
					callback.onError(response, response.code(), e);
					return;
				} finally {
					response.close();
				}
				// Runs after close, so the callback gets the body only as result.
				callback.onSuccess(response, result);
			}
		});
	}

	private Request buildPostRequest(String url, HashMap<String, String> form) {
		FormBody.Builder builder = new FormBody.Builder();
		// HashMap order, so the fields are not sent in insertion order.
		for (Map.Entry<String, String> entry : form.entrySet()) {
			builder.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
		}
		return new Request.Builder().url(url).post(builder.build()).build();
	}
}
