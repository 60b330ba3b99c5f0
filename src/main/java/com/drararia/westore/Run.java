/*
 * Static helpers shared by the screens: starting a JsonTask, checking an API reply's rsp field and
 * alerting its message, and reading and writing boolean flags in the default SharedPreferences. It
 * also spots offline payment info, formats second-based timestamps and joins strings.
 */
package com.drararia.westore;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;

import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Run {

	public static void excuteJsonTask(JsonTask task, JsonTaskHandler handler) {
		// AsyncTask.execute uses the serial executor, so tasks started here run one after another,
		// never in parallel.
		task.execute(handler);
	}

	/** 请求成功（rsp 为 succ）返回 true，否则提示服务器返回的信息并返回 false */
	public static boolean checkRequestJson(Context context, JSONObject all) {
		if ("succ".equals(all.optString("rsp"))) {
			return true;
		}
		// On failure, the data field is shown as text; for example, {"rsp":"fail","data":"no
		// stock"} alerts "no stock".
		alert(context, all.optString("data"));
		return false;
	}

	public static void alert(Context context, int messageId) {
		alert(context, context.getString(messageId));
	}

	public static void alert(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static boolean loadOptionBoolean(Context context, String key, boolean defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
	}

	public static void savePrefs(Context context, String key, boolean value) {
		// apply writes to disk in the background, but later reads in the same process already see
		// the new value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
	}

	/** 线下支付方式：需等待商家确认到账 */
	public static boolean isOfflinePayType(JSONObject payInfo) {
		// A null payInfo counts as not offline.
		return payInfo != null && "offline".equals(payInfo.optString("app_pay_type"));
	}

	/** 把以秒计的时间戳格式化为 yyyy-MM-dd HH:mm */
	public static String getCurrentNewFormatedCurrenTime(long seconds) {
		// Seconds are multiplied by 1000 because Date takes milliseconds; the default time zone
		// applies, so 0 shows as 1970-01-01 00:00 only in UTC.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000));
	}

	public static String buildString(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			// Each part is appended in its String.valueOf form, so a null part becomes the text
			// null.
			sb.append(part);
		}
		return sb.toString();
	}
}
