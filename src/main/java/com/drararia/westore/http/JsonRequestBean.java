/*
 * Holds one API method name and its parameters; JsonTask posts the parameters as form fields after
 * method.
 */
package com.drararia.westore.http;

import java.util.LinkedHashMap;
import java.util.Map;

/** 一次接口请求：接口方法名和它的参数 */
public class JsonRequestBean {
	public final String method;
	/**
	 * Insertion-ordered so the form keeps the order in which parameters were added; re-adding a
	 * key keeps its first position but takes the newer value.
	 */
	public final Map<String, String> params = new LinkedHashMap<String, String>();

	public JsonRequestBean(String method) {
		this.method = method;
	}

	/**
	 * Returns this so that calls can be chained.
	 */
	public JsonRequestBean addParams(String key, String value) {
		params.put(key, value);
		return this;
	}
}
