/*
 * Holds shared string constants for HTTP handling: content-type values, header and attribute
 * names, authorization scheme prefixes and error identifiers. It also holds an enum of HTTP method
 * names. Everything is static and read-only.
 */
package com.zoho.logs.common.util;

public class HttpConstants {

	/**
	 * Same value as ContentType.APPLICATION_JSON, which callers are steered to instead.
	 */
	@Deprecated
	public static final String APPLICATION_JSON = "application/json";
	/**
	 * A non-static inner class, but its fields are compile-time constants, so they are read as
	 * HttpConstants.ContentType.X without any instance.
	 */
	public class ContentType{
		public static final String APPLICATION_JSON = "application/json";
		public static final String APPLICATION_CSV = "application/csv";
		public static final String APPLICATION_ZIP = "application/zip";
		public static final String APPLICATION_CSP_REPORT = "application/csp-report";
		public static final String APPLICATION_PLAIN_TEXT = "text/plain";
		public static final String TEXT_EVENTSTREAM = "text/event-stream";
	} 
	
	public static final String JUNK_JSON = "{jsondata : e9f7e83dcc8d6d4f373283b3c81f45d7e860deb54a3dacfazohologsdebuggingmadeeasye6ff0745cbff01a31e618a1fb92fa4212e7f6d209913cf346c7d5b7";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String ISC_SIGNATURE = "iscsignature";
	public static final String JSON_IMPURITY_CHECK = "json-impurity-check";
	public static final String RESPONSE_CONTENT_TYPE = "res-content-type";
	public static final String AUTHORIZATION = "Authorization";
	/**
	 * The trailing space lets a token be appended directly to form the Authorization header value.
	 */
	public static final String ZOHO_OAUTHTOKEN = "Zoho-oauthtoken ";
	/**
	 * Also ends with a space, so the key can be concatenated straight after it.
	 */
	public static final String ZOHO_API_KEY = "Zoho-enczapikey ";
	public static final String SEARCH_THROTTLE_ERROR_TYPE = "SEARCH_THROTTLE" ;
	public static final String ERROR_TYPE = "errorType" ;
	
	/**
	 * Names only; the enum attaches no behaviour to the methods.
	 */
	public static enum HTTPMethods{
		GET, POST, HEAD, OPTIONS, PUT, DELETE, TRACE;
	}
	
}
