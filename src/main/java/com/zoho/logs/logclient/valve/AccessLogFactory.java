/*
 * Gathers access-log data for a servlet request through an abstract provider.
 * getAccessLogDataProvider hands out the one implementation, which reads values a security layer
 * stored as request attributes: method, path, operation, stream content, response cookies and the
 * request and response log wrappers. Request and response headers both pass through getHeaders,
 * which takes names from the servlet object and values from a wrapper, drops excluded names and
 * builds name/value maps. setParamsField flattens request parameters into one
 * param_name/param_value map per value under an access log's "params" field.
 */
package com.zoho.logs.logclient.valve;

import com.adventnet.iam.security.SecurityLogRequestWrapper;
import com.adventnet.iam.security.SecurityLogResponseWrapper;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.common.util.logging.LoggerUtil;
import com.zoho.logs.logclient.v2.json.ZLList;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.shaded.com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AccessLogFactory 
{
	private static final Logger LOGGER = Logger.getLogger(AccessLogFactory.class.getName());

	public static AccessLogDataProvider getAccessLogDataProvider() throws Exception
	{
		// A new provider is created on every call.
		return new SecurityRequestWrapperDataProvider();
	}

	public static abstract class AccessLogDataProvider 
	{

		public abstract String getSecurityConfigMethod(HttpServletRequest request);
		public abstract String getPath(HttpServletRequest request);
		public abstract String getOperationParam(HttpServletRequest request);
		public abstract String getOperationValue(HttpServletRequest request);

		public abstract Map<String,String[]> getParams(SecurityLogRequestWrapper requestWrapper);
		public abstract String getHeader(SecurityLogRequestWrapper requestWrapper, String header);

		public abstract ZLList<ZLMap> getRequestHeaders(SecurityLogRequestWrapper requestWrapper, HttpServletRequest request, List<String> excludedHeaders);
		public abstract ZLList<ZLMap> getResponseHeaders(SecurityLogResponseWrapper responseWrapper, HttpServletResponse response,List<String> excludedHeaders);
		public abstract Object getStreamContent(HttpServletRequest request);

		public abstract ZLList<ZLMap> getSetCookieContentForLoggingZLList(HttpServletRequest request, HttpServletResponse response);
		public abstract Tuple<SecurityLogRequestWrapper, SecurityLogResponseWrapper> getRequestAndResponseWrapper(HttpServletRequest request);
	}

	public static class SecurityRequestWrapperDataProvider extends AccessLogDataProvider 
	{

		@Override
		public String getSecurityConfigMethod(HttpServletRequest request) {
			// The cast throws ClassCastException if the attribute holds something other than a
			// String; a missing attribute gives null.
			return (String)request.getAttribute("method");
		}

		@Override
		public String getPath(HttpServletRequest request) {
			return (String) request.getAttribute("path");
		}

		@Override
		public String getOperationParam(HttpServletRequest request) {
			return (String) request.getAttribute("operation-param");
		}

		@Override
		public String getOperationValue(HttpServletRequest request) {
			return (String) request.getAttribute("operation-value");
		}

		@Override
		public Map<String, String[]> getParams(SecurityLogRequestWrapper requestWrapper) {
			// A null wrapper gives null, which setParamsField treats like an empty map.
			return requestWrapper==null ? null : requestWrapper.getParameterMap();
		}

		@Override
		public Object getStreamContent(HttpServletRequest request) {
			return request.getAttribute("ACCESSLOG_STREAM_CONTENT");
		}

		@Override
		public ZLList<ZLMap> getSetCookieContentForLoggingZLList(HttpServletRequest request,
				HttpServletResponse response) {
			// Wraps the cookie list stored under this attribute; the response argument is not
			// read.
			return new ZLList((List)request.getAttribute("ZSEC_LOG_RESPONSE_COOKIES"));
		}

		@Override
		public Tuple<SecurityLogRequestWrapper, SecurityLogResponseWrapper> getRequestAndResponseWrapper(
				HttpServletRequest request) {
			try
			{
				SecurityLogRequestWrapper requestWrapper = (SecurityLogRequestWrapper) request.getAttribute("com.adventnet.iam.security.SecurityLogRequestWrapper");
				SecurityLogResponseWrapper responseWrapper = (SecurityLogResponseWrapper) request.getAttribute("com.adventnet.iam.security.SecurityLogResponseWrapper");
				// Both wrappers are needed; if either attribute is missing the caller gets null,
				// not a half-filled tuple.
				if(requestWrapper==null || responseWrapper==null)
				{
					return null;
				}
				return new Tuple(requestWrapper, responseWrapper);
			}
			catch (Exception ex) 
			{
				// Reached, for example, when an attribute holds another type and the cast fails;
				// the method then returns null.
				LoggerUtil.logPerTenMinutes(LOGGER, Level.SEVERE, "RequestWrapper not found", ex, AccessLogFactory.class.getName());
			}
			return null;
		}

		@Override
		public String getHeader(SecurityLogRequestWrapper requestWrapper, String header) {
			return requestWrapper.getHeader(header);
		}

		@Override
		public ZLList<ZLMap> getRequestHeaders(SecurityLogRequestWrapper requestWrapper, HttpServletRequest request, List<String> excludedHeaders) {
			// Header names come from the servlet request while values come from the wrapper, so a
			// name present in both is logged with the wrapper's value.
			return AccessLogFactory.getHeaders(Iterators.forEnumeration(request.getHeaderNames()),requestWrapper::getHeader,excludedHeaders);
		}

		@Override
		public ZLList<ZLMap> getResponseHeaders(SecurityLogResponseWrapper responseWrapper, HttpServletResponse response, List<String> excludedHeaders) {
			// getHeaderNames on the response returns a Collection, so its iterator is used
			// directly.
			return AccessLogFactory.getHeaders(response.getHeaderNames().iterator(), responseWrapper::getHeader,excludedHeaders);
		}
	}
	private static ZLList<ZLMap> getHeaders(Iterator<String> availableHeaders,Function<String,String> headerValueFn,List<String> excludedHeaders)
	{
		ZLList<ZLMap> headerArray = new ZLList<ZLMap>(ZLMap.class);
		while (availableHeaders.hasNext()) 
		{
			String header = availableHeaders.next();
			String lowerCase= header.toLowerCase();
			// Matching uses the lower-cased name, so excludedHeaders must hold lower-case entries:
			// "Cookie" is skipped only if the list contains "cookie"; the logged name keeps its
			// original case.
			if(excludedHeaders!=null && excludedHeaders.contains(lowerCase))
			{
				continue;
			}
			ZLMap headerPair=new ZLMap();
			headerPair.put("name", header);
			headerPair.put("value", headerValueFn.apply(header));
			headerArray.add(headerPair);
		}
		return headerArray;
	}

	public static void setParamsField(Map<String, String[]> parameterMap, HttpServletRequest request, ZLMap accessLog)
	{
		// The wrapper's map wins when it has entries; a null or empty map falls back to the
		// servlet request's parameters.
		if (parameterMap == null || parameterMap.isEmpty())
		{
			parameterMap = request.getParameterMap();
		}
		ZLList params = new ZLList<>(ZLMap.class);
		for (Map.Entry<String, String[]> entry : parameterMap.entrySet())
		{
			// Entries whose value array StringUtil.isEmpty reports as empty add nothing.
			if (StringUtil.isEmpty(entry.getValue())) 
			{
				continue;
			}
			// Each value becomes its own map, so ids=["1","2"] yields two entries, both named ids,
			// with values 1 and 2.
			for (String paramValue : entry.getValue()) 
			{
				ZLMap param = new ZLMap();
				param.put("param_name", entry.getKey());
				param.put("param_value", paramValue);
				params.add(param);
			}
		}
		// The field is added only when at least one value was found, so an access log never gets
		// an empty params list; a null accessLog discards the result.
		if(params.size() > 0 && accessLog!=null)
		{
			accessLog.put("params",params);
		}
	}
}
