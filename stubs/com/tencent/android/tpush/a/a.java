package com.tencent.android.tpush.a;

import android.util.Log;

/** Stand-in for the push SDK's logger (the push service cannot be had here): writes to android.util.Log. */
public class a {
	public static void h(String tag, String msg) {
		Log.i(tag, msg);
	}
}
