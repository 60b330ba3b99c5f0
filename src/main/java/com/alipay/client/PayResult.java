/*
 * Splits the Alipay SDK's raw result on semicolons and picks out the braced values of
 * resultStatus, result and memo. A null input leaves all three null.
 */
package com.alipay.client;

/** 支付宝 SDK 返回的 resultStatus={…};memo={…};result={…} */
public class PayResult {
	private String resultStatus;
	private String result;
	private String memo;

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		for (String param : rawResult.split(";")) {
			// resultStatus must be tested before result, because it also starts with "result" and
			// would otherwise be read into the wrong field.
			if (param.startsWith("resultStatus")) {
				resultStatus = valueOf(param, "resultStatus");
			} else if (param.startsWith("result")) {
				result = valueOf(param, "result");
			} else if (param.startsWith("memo")) {
				memo = valueOf(param, "memo");
			}
		}
	}

	private static String valueOf(String param, String key) {
		// Cuts from just after "key={" up to the last closing brace; for example, memo={ok} gives
		// ok.
		return param.substring(key.length() + "={".length(), param.lastIndexOf("}"));
	}

	public String getResultStatus() {
		return resultStatus;
	}

	@Override
	public String toString() {
		return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
	}
}
