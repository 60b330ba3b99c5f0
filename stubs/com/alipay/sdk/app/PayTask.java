package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay SDK's PayTask: Alipay is a billing service that cannot be had here.
 * pay() answers as the Alipay app does when the user leaves without paying (resultStatus 6001);
 * only a test's own call to setNextResultStatus makes the next answer another status.
 */
public class PayTask {
	private static final String NOT_PAID = "6001";
	private static String sNextResultStatus = NOT_PAID;

	public PayTask(Activity activity) {
	}

	/** For tests only: the status that the next pay() answers. */
	public static void setNextResultStatus(String resultStatus) {
		sNextResultStatus = resultStatus;
	}

	/**
	 * isShowPayLoading is ignored; the SDK's pay() shows its loading view when it is true.
	 */
	public String pay(String orderInfo, boolean isShowPayLoading) {
		String status = sNextResultStatus;
		sNextResultStatus = NOT_PAID;
		return "resultStatus={" + status + "};memo={};result={" + orderInfo + "}";
	}
}
