package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/** Stand-in for the WeChat SDK's event handler (WeChat Pay cannot be had here). */
public interface IWXAPIEventHandler {
	/**
	 * The SDK's handler also declares onReq(BaseReq); only onResp exists here.
	 */
	void onResp(BaseResp resp);
}
