package com.baidu.collector.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The upload protocol's text encoding: Base64 of the UTF-8 text.
 */
public class ClientEncoder {

	public static String encode(String text) {
		// NO_WRAP keeps the result on one line with no line breaks. A null text throws
		// NullPointerException.
		return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}
}
