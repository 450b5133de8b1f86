/*
 * Wraps JDK Base64 and a URL path-segment escaper for encoding binary data and URL parts.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.shaded.com.google.common.net.UrlEscapers;

import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EncodeUtil {
	private static final Logger LOGGER = Logger.getLogger(EncodeUtil.class.getName());
	/**
	 * Escapes the text as one path segment, so a "/" inside it is escaped too.
	 */
	public static String encodeURLPath(String urlComponent) {
		return UrlEscapers.urlPathSegmentEscaper().escape(urlComponent);
	}
	
	/**
	 * Uses the URL-safe alphabet and drops trailing "=" padding.
	 */
	public static String base64UrlEncode(byte [] binaryData) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(binaryData);
	}
	
	
	/**
	 * Tries the URL-safe alphabet first and, when that throws, the MIME decoder, which takes the
	 * standard alphabet and skips line breaks; an error from the MIME decoder reaches the caller.
	 */
	public static byte [] base64Decode(String base64String) {
		try {
			return base64UrlDecode(base64String);
		} catch (Exception e) {
			LOGGER.log(Level.FINE,"Exception while decoding the String",e);
		}
		return base64MimeDecode(base64String);
	}
	
	private static byte[] base64UrlDecode(String base64String) {
		return Base64.getUrlDecoder().decode(base64String);
	}
	
	private static byte[] base64MimeDecode(String base64String) {
		return Base64.getMimeDecoder().decode(base64String);
	}
}
