/*
 * AsyncTask that posts each handler's request in turn on a background thread, then hands back the
 * replies in the same order on the main thread. post builds a UTF-8 form body that starts with
 * method, followed by the bean's parameters. It sends the body to the static apiUrl and reads the
 * whole reply as text; any failure is logged and gives null. apiUrl must be set, as
 * AgentApplication does, before the first task runs.
 */
package com.drararia.westore.http;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/** 依次把每个 handler 的请求以表单 POST 到接口地址，再在主线程把返回交给它 */
public class JsonTask extends AsyncTask<JsonTaskHandler, Void, String[]> {
	/** 接口地址，由 AgentApplication 从设置 api_url 读入 */
	public static String apiUrl;

	/**
	 * True between onPreExecute and onPostExecute, both of which run on the main thread.
	 */
	public boolean isExcuting;
	private JsonTaskHandler[] handlers;

	@Override
	protected void onPreExecute() {
		isExcuting = true;
	}

	@Override
	protected String[] doInBackground(JsonTaskHandler... handlers) {
		// Kept so that onPostExecute can pair each reply with its handler by index.
		this.handlers = handlers;
		String[] replies = new String[handlers.length];
		for (int i = 0; i < handlers.length; i++) {
			// One failed request does not stop the rest, because post returns null instead of
			// throwing.
			replies[i] = post(handlers[i].task_request());
		}
		return replies;
	}

	@Override
	protected void onPostExecute(String[] replies) {
		isExcuting = false;
		for (int i = 0; i < replies.length; i++) {
			handlers[i].task_response(replies[i]);
		}
	}

	private static String post(JsonRequestBean bean) {
		try {
			// For example, method a.b with page=2 gives method=a.b&page=2; each key and value is
			// URL-encoded.
			StringBuilder form = new StringBuilder("method=").append(URLEncoder.encode(bean.method, "UTF-8"));
			for (Map.Entry<String, String> param : bean.params.entrySet()) {
				form.append('&').append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// getInputStream throws for an HTTP error status, which lands in the catch and gives
			// null.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.w("JsonTask", bean.method + " failed", e);
			return null;
		}
	}
}
