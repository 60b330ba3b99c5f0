/*
 * Callback pair that JsonTask uses for one request: it first asks for the request, then passes
 * back the reply.
 */
package com.drararia.westore.http;

public interface JsonTaskHandler {
	/** 在后台线程中调用，返回要发送的请求 */
	JsonRequestBean task_request();

	/** 在主线程中调用，json_str 为服务器返回的文本，请求失败时为 null */
	void task_response(String json_str);
}
