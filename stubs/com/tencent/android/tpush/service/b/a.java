package com.tencent.android.tpush.service.b;

import android.content.Context;

/**
 * Stand-in for the push SDK's message manager (the push service cannot be had here). The two
 * report methods stand for the reports that the manager sends: each logs the report it was given.
 */
public class a {
	private static final String TAG = "MessageManager";

	public a() {
	}

	static void access$4200(a manager, Context context, Object report) {
		com.tencent.android.tpush.a.a.h(TAG, "report " + report);
	}

	static void access$4300(a manager, Context context, long time) {
		com.tencent.android.tpush.a.a.h(TAG, "report " + time);
	}
}
