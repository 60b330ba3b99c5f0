package com.tencent.mm.opensdk.modelbase;

/** Stand-in for the WeChat SDK's response (WeChat Pay cannot be had here): just its error code. */
public class BaseResp {
	/**
	 * The SDK's BaseResp is abstract and also has errStr, transaction and openId; this one has
	 * only errCode.
	 */
	public int errCode;
}
