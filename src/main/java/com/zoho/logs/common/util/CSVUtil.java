/*
 * Turns a JSON array of records into CSV on an output stream. It writes a header row first, then
 * one row per element. Column paths come either from the keys of a sample record, found by
 * getHeaders and flattened by buildHeadersWithHeaderList, or from a caller's list. Each path joins
 * keys with "!!!" for a nested object and "!#!" for an array of objects. writeJsonContentToCSV
 * walks every path against each record through handleNestedData, which writes fields straight to
 * the shared CSVWriterLite, and elements that are not objects become a single field holding their
 * text.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.common.format.CSVWriterLite;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class CSVUtil {
	
	private static final Logger LOGGER = Logger.getLogger(CSVUtil.class.getName());
	
	private static final String DEFAULT_SINGLE_HEADER_NAME = "UNTITLED";
	
	/**
	 * Joins a parent key to a child key when the value is a nested object, as in "user!!!name".
	 */
	private static final String HEADER_SPLITER = "!!!";
	
	/**
	 * Joins a parent key to a child key when the value is an array whose first element is an
	 * object; it has the same length as HEADER_SPLITER, and handleNestedData skips either
	 * separator by HEADER_SPLITER.length().
	 */
	private static final String HEADER_SPLITER_ARRAY = "!#!";
	
	/**
	 * Written in place of a key that is missing from a record.
	 */
	private static final String DEFAULT_EMPTY_VALUE = "-";
	
	/**
	 * Builds the column paths from the data itself and prints them with both separators turned
	 * into dots, so "user!!!name" is shown as "user.name"; the paths, not the printed names, drive
	 * the lookup for each row.
	 */
	public static void convertJSONToCSV(JSONArray jsonArr,OutputStream outStream,boolean selectMaxAvailableHeader,boolean uniqueColumnNeeded) throws IOException {
		CSVWriterLite writer = new CSVWriterLite(',', outStream);
		List<String> headers = getHeaders(jsonArr,selectMaxAvailableHeader,uniqueColumnNeeded);
		for(String header:headers) {
			writer.writeToStream(header.replaceAll(HEADER_SPLITER, ".").replaceAll(HEADER_SPLITER_ARRAY, "."));
		}
		writer.endRecordOfStream();
		writeJsonContentToCSV(jsonArr, writer,headers);
	}
	
	/**
	 * Takes column paths from the caller; an entry such as "user!!!name:User Name" looks up
	 * "user!!!name" but prints "User Name", and only the text between the first and any second
	 * colon is printed.
	 */
	public static void convertJSONToCSV(JSONArray jsonArr,OutputStream outStream, List<String> headers) throws IOException {
		CSVWriterLite writer = new CSVWriterLite(',', outStream);
		List<String> newHeaders = new ArrayList<String>();
		for(String header:headers) {
			if(header.contains(":")) {
				String []headerParts = header.split("\\:");
				newHeaders.add(headerParts[0]);
				writer.writeToStream(headerParts[1].replaceAll(HEADER_SPLITER, ".").replaceAll(HEADER_SPLITER_ARRAY, "."));
				continue;
			}
			newHeaders.add(header);
			writer.writeToStream(header.replaceAll(HEADER_SPLITER, ".").replaceAll(HEADER_SPLITER_ARRAY, "."));
		}
		writer.endRecordOfStream();
		writeJsonContentToCSV(jsonArr, writer,newHeaders);
	}

	/**
	 * Each element ends one CSV record: an object gets one lookup per header, in header order, and
	 * anything else is written as a single field with its toString text.
	 */
	private static void writeJsonContentToCSV(JSONArray jsonArr, CSVWriterLite writer,List<String> headers) throws IOException {
		for(Object jsonObj:jsonArr) {
			if(jsonObj instanceof JSONObject) {
				JSONObject recordJson = (JSONObject) jsonObj;
				List<String> rowData = new ArrayList<String>();
				for(String header : headers) {
					handleNestedData(header, recordJson,rowData,writer);
				}
				rowData = new ArrayList<String>();
			} else	{
				writer.writeToStream(jsonObj.toString());
			}
			writer.endRecordOfStream();
		}
	}
	
	/**
	 * Resolves one header path against a value by splitting off the first key at whichever
	 * separator comes first and recursing on the rest. For example "a!!!b" on {"a":{"b":1}} splits
	 * into "a" and "b", looks up "a", then writes 1. When the value is neither an object nor an
	 * array, nothing is written.
	 */
	private static void handleNestedData(String header, Object recordJson,List<String> rowData,CSVWriterLite writer) throws IOException{
		List<String> nestedRowData = new ArrayList<String>();
		int jsonEndIndex = header.indexOf(HEADER_SPLITER);
		int arrayEndIndex = header.indexOf(HEADER_SPLITER_ARRAY);
		int finalEndIndex = -1;
		if(arrayEndIndex != -1 && jsonEndIndex != -1) {
			if(arrayEndIndex > jsonEndIndex) {
				finalEndIndex = jsonEndIndex;
			} else {
				finalEndIndex = arrayEndIndex;
			}
		} else if(arrayEndIndex > -1) {
			finalEndIndex = arrayEndIndex;
		} else if(jsonEndIndex > -1) {
			finalEndIndex = jsonEndIndex;
		}
		String currentDepthHeader = null;
		String nextDepthHeader = null;
		// Both separators are three characters long, so adding HEADER_SPLITER.length() skips
		// either one.
		if(finalEndIndex > -1) {
			currentDepthHeader = header.substring(0, finalEndIndex);
			nextDepthHeader = header.substring(finalEndIndex + HEADER_SPLITER.length());
		} else {
			currentDepthHeader = header;
		}
		if(recordJson instanceof JSONObject) {
			JSONObject nestedJson = (JSONObject) recordJson;
			Object currentDepthObject = nestedJson.opt(currentDepthHeader);
			// A missing key becomes "-", which is a scalar and so ends the path below.
			currentDepthObject = (currentDepthObject == null) ? DEFAULT_EMPTY_VALUE : currentDepthObject;
			// A scalar value ends the path here, even if the header path goes deeper. An object or
			// array value with no remaining path is written whole, as its JSON text.
			if(nextDepthHeader == null || !(currentDepthObject instanceof JSONObject) && !(currentDepthObject instanceof JSONArray)) {
				String finalVal = currentDepthObject.toString();
				rowData.add(finalVal);
				writer.writeToStream(finalVal);
				return;
			} else {
				handleNestedData(nextDepthHeader, currentDepthObject,nestedRowData,writer);
			}
		}
		// For an array, the same remaining path is applied to each element in turn, so one header
		// can write several fields in a row: with "items!#!id" on {"items":[{"id":1},{"id":2}]},
		// the array arrives with path "id" and 1 and 2 are written as two fields.
		if(recordJson instanceof JSONArray) {
			JSONArray nestedJsonArray = (JSONArray) recordJson;
			for(Object nestedJson : nestedJsonArray) {
				// The first scalar element is written and ends the whole array, so later elements
				// are not visited.
				if(!(nestedJson instanceof JSONObject) && !(nestedJson instanceof JSONArray)) {
					String finalVal = nestedJson.toString();
					rowData.add(finalVal);
					writer.writeToStream(finalVal);
					return;
				} else if(nestedJson instanceof JSONObject) {
					// With more path left, the current key is read from the element and the rest
					// applied to that value, where a missing key gives null and writes nothing;
					// with none left, the element itself is looked up by the key.
					if(nextDepthHeader != null) {
						Object val = ((JSONObject)nestedJson).opt(currentDepthHeader);
						handleNestedData(nextDepthHeader, val,nestedRowData,writer);
					} else {
						handleNestedData(currentDepthHeader, nestedJson,nestedRowData,writer);
					}
				} else {
					handleNestedData(currentDepthHeader, nestedJson,nestedRowData,writer);
				}
			}
		}
	}
	
	/**
	 * Picks the record whose keys define the columns: the first object when
	 * selectMaxAvailableHeader is false, otherwise the object with the most keys, the earliest
	 * winning ties since the count must be strictly greater. The scan stops at the first
	 * non-object element, so an empty array or one starting with a non-object gives the single
	 * column "UNTITLED".
	 */
	private static List<String> getHeaders(JSONArray jsonArr,boolean selectMaxAvailableHeader,boolean uniqueColumnNeeded) {
		JSONObject headerJson = null;
		int maxHeaderCount = -1;
		Set<String> headerkeys = null;
		List<String> finalHeaderKeys = null;
		for(Object jsonObj:jsonArr) {
			if(jsonObj instanceof JSONObject) {
				JSONObject tempHeaderJson = (JSONObject) jsonObj;
				Set<String> tempHeaderkeys = tempHeaderJson.keySet();
				if(selectMaxAvailableHeader == false) {
					headerJson = tempHeaderJson;
					headerkeys = tempHeaderkeys;
					break;
				}
				int headerCount = tempHeaderkeys.size();
				if(headerCount > maxHeaderCount) {
					maxHeaderCount = headerCount;
					headerJson = tempHeaderJson;
					headerkeys = tempHeaderkeys;
				}
			} else {
				break;
			}
		}
		if(headerJson == null) {
			finalHeaderKeys = new ArrayList<String>();
			finalHeaderKeys.add(DEFAULT_SINGLE_HEADER_NAME);
		} else {
			finalHeaderKeys = buildHeadersWithHeaderList(headerkeys, headerJson,uniqueColumnNeeded);
		}
		return finalHeaderKeys;
	}
	
	/**
	 * Flattens a sample record's keys into column paths, descending into nested objects and into
	 * an array's first element when it is an object. With uniqueColumnNeeded false the parent key
	 * is also kept after its children, so {"a":{"b":1}} gives "a!!!b" then "a"; with it true, only
	 * "a!!!b".
	 */
	private static List<String> buildHeadersWithHeaderList(Set<String> headerkeys, JSONObject headerJson,boolean uniqueColumnNeeded) {
		List<String> headerList = new ArrayList<String>();
		Iterator<String> headerIterator = headerkeys.iterator();
		while(headerIterator.hasNext()) {
			String key = headerIterator.next();
			Object val = headerJson.get(key);
			JSONObject nestedHeaderJson = null;
			if(val instanceof JSONObject) {
				nestedHeaderJson = (JSONObject) val;
				List<String> nestedHeaderList = buildHeadersWithHeaderList(nestedHeaderJson.keySet(), nestedHeaderJson,uniqueColumnNeeded);
				nestedHeaderList = nestedHeaderList.stream().map(e -> key+HEADER_SPLITER+e).collect(Collectors.toList());
				headerList.addAll(nestedHeaderList);
				if(uniqueColumnNeeded) {
					continue;
				}
			}
			if(val instanceof JSONArray) {
				JSONArray nestedHeaderJsonArray = (JSONArray) val;
				// Only the first element is sampled; an empty array or one starting with a scalar
				// becomes a plain column.
				Object nestedHeaderObj = nestedHeaderJsonArray.length() > 0 ? nestedHeaderJsonArray.get(0) : null;
				if(nestedHeaderObj instanceof JSONObject) {
					nestedHeaderJson = (JSONObject) nestedHeaderObj;
					List<String> nestedHeaderList = buildHeadersWithHeaderList(nestedHeaderJson.keySet(), nestedHeaderJson,uniqueColumnNeeded);
					nestedHeaderList = nestedHeaderList.stream().map(e -> key+HEADER_SPLITER_ARRAY+e).collect(Collectors.toList());
					headerList.addAll(nestedHeaderList);
					if(uniqueColumnNeeded) {
						continue;
					}
				}
			}
			headerList.add(key);
		}
		return headerList;
	}
	
}
