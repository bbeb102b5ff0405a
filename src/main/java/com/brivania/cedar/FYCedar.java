/*
 * Builds one string at runtime from three values returned by the native library: the first 15
 * characters of f3, the first 14 characters of Base64-decoded f2, and Base64-decoded f1 from index
 * 17 on, joined in that order.
 */
package com.brivania.cedar;

import android.util.Base64;

public class FYCedar {
	public static final String VERSION = "3.3.31";
	public static final String INTERNAL_VERSION = "10065";

	static {
		// Runs once when the class loads, so the native methods below are bound before their first
		// call.
		System.loadLibrary("fycedar-lib");
	}

	public static String getSecret() {
		return joinSecret();
	}

	// 由三段 native 返回值拼接出结果
	private static String joinSecret() {
		String prefixPart = f3();
		prefixPart = prefixPart.substring(0, 15);

		String middlePart = f2();
		middlePart = new String(Base64.decode(middlePart, Base64.DEFAULT));
		middlePart = middlePart.substring(0, 14);

		String suffixPart = f1();
		suffixPart = new String(Base64.decode(suffixPart, Base64.DEFAULT));
		suffixPart = suffixPart.substring(17);

		return prefixPart + middlePart + suffixPart;
	}

	private static native String f1();
	private static native String f2();
	private static native String f3();
}
