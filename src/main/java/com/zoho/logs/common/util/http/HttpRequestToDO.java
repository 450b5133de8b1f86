package com.zoho.logs.common.util.http;

/**
 * Declares an empty public class with no fields or methods.
 */
public class HttpRequestToDO {
}
