/*
 * Receives the WeChat Pay result. onCreate hands the launching intent to the SDK, which calls back
 * onResp on this activity. onResp stores two preference flags, tells the last registered
 * PayStateCallBack, and finishes at once, so the activity never stays on screen.
 */
package cn.jl86.jlsg.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.drararia.westore.Run;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** 微信支付完成后由微信打开，把结果记下并交给登记的回调 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	public interface PayStateCallBack {
		void payResult(boolean result);
	}

	/**
	 * Static so that a screen can register before this activity exists; each setter call replaces
	 * the previous callback, and passing null unregisters it.
	 */
	private static PayStateCallBack sPayStateCallBack;

	public static void setPayStateCallBack(PayStateCallBack callBack) {
		sPayStateCallBack = callBack;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IWXAPI api = WXAPIFactory.createWXAPI(this, null);
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onResp(BaseResp resp) {
		// errCode 0：支付成功；-1 出错，-2 用户取消
		boolean paid = resp.errCode == 0;
		// WXPayResult records that a result arrived at all, while PayResult records whether it
		// succeeded; both are written before the callback runs.
		Run.savePrefs(this, "WXPayResult", true);
		Run.savePrefs(this, "PayResult", paid);
		if (sPayStateCallBack != null) {
			sPayStateCallBack.payResult(paid);
		}
		finish();
	}
}
