package com.zoho.logs.common.format;

import com.csvreader.CsvReader;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.LogTypes;
import com.zoho.logs.shaded.com.google.common.base.Ascii;
import com.zoho.logs.shaded.com.google.common.base.Splitter;
import com.zoho.logs.shaded.com.google.common.collect.ImmutableMap;
import com.zoho.logs.shaded.com.google.common.collect.Maps;
import com.zoho.logs.shaded.org.apache.commons.lang3.StringUtils;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

/**
 * Message formats, and conversion of one record between a CSV line and JSON.
 * <p>
 * A CSV line has one column per header name, in header order. A missing value is written "-".
 * The "_custom_fields" column holds, as JSON text, the fields the header does not name. Columns
 * past the header are "key=value" extras, as the agent's local CSV files write them; they are
 * custom fields too.
 */
public class FormatAPI {

	private static final String EMPTY_VALUE = "-";
	private static final Splitter KEY_VALUE_SPLITTER = Splitter.on('=').limit(2);

	public enum FORMAT {
		JSON((short) 1, "json"),
		CSV((short) 2, "csv"),
		MIXED((short) 3, "mixed"),
		PLAIN((short) 4, "plain");

		private static final ImmutableMap<String, FORMAT> BY_DISPLAY_NAME = Maps.uniqueIndex(Arrays.asList(values()), FORMAT::getDisplayName);

		/**
		 * The number sent in the binary Kafka message key (MessageKey), so agent and server must
		 * agree on it.
		 */
		public final short formatType;
		/**
		 * Written in the header JSON ("messageformat") and as the last part of the "_"-joined
		 * unique key, so it must not contain '_'.
		 */
		private final String displayName;

		FORMAT(short formatType, String displayName) {
			this.formatType = formatType;
			this.displayName = displayName;
		}

		public short getFormatType() {
			return formatType;
		}

		public String getDisplayName() {
			return displayName;
		}

		/**
		 * The format with this display name, ignoring case; null for an unknown name.
		 */
		public static FORMAT getFormat(String displayName) {
			return BY_DISPLAY_NAME.get(Ascii.toLowerCase(displayName));
		}
	}

	/**
	 * Reads the first CSV record of rawRecord (quotes doubled, as CsvReader's ESCAPE_MODE_DOUBLED)
	 * into JSON: each column under its header name, every value a string, "-" left out. The
	 * "_custom_fields" column is read as a JSON object and "key=value" columns past the header
	 * are added to it; it is put only when it has fields.
	 *
	 * @param ignored callers pass false; it has no effect
	 * @throws Exception when rawRecord holds no record, or the "_custom_fields" column is not a
	 *             JSON object
	 */
	public static JSONObject getDataFromCSV(String rawRecord, List<String> headers, char delimiter, boolean ignored, String logTypeName) throws Exception {
		CsvReader reader = new CsvReader(new StringReader(rawRecord), delimiter);
		String[] values;
		try {
			reader.setEscapeMode(CsvReader.ESCAPE_MODE_DOUBLED);
			reader.setSafetySwitch(false);
			if (!reader.readRecord()) {
				throw new IllegalArgumentException("No CSV record for log type " + logTypeName + ": " + rawRecord);
			}
			values = reader.getValues();
		} finally {
			reader.close();
		}
		JSONObject json = new JSONObject();
		JSONObject customFields = new JSONObject();
		for (int i = 0; i < values.length; i++) {
			String value = values[i];
			if (i >= headers.size()) {
				List<String> keyValue = KEY_VALUE_SPLITTER.splitToList(value);
				customFields.put(keyValue.get(0), keyValue.size() > 1 ? keyValue.get(1) : "");
			} else if (EMPTY_VALUE.equals(value)) {
				continue;
			} else if (LogTypes.CUSTOM_FIELDS.equals(headers.get(i))) {
				JSONObject columnFields = new JSONObject(value);
				for (String key : columnFields.keySet()) {
					customFields.put(key, columnFields.get(key));
				}
			} else {
				json.put(headers.get(i), value);
			}
		}
		if (customFields.length() > 0) {
			json.put(LogTypes.CUSTOM_FIELDS, customFields);
		}
		return json;
	}

	/**
	 * Converts one JSON record (text or Smile) to a space-delimited CSV line without line
	 * terminator, one column per header name: the value through the manipulator, "-" when absent.
	 * The "_custom_fields" column gets the record's "_custom_fields" object together with every
	 * field the header does not name, as JSON text. Only CSV is a supported target.
	 */
	public static Object getDataFromJSON(byte[] jsonRecord, FORMAT format, List<String> headers, TimeFormatManipulator manipulator, String logTypeName) throws Exception {
		if (format != FORMAT.CSV) {
			throw new IllegalArgumentException("Cannot convert JSON to " + format.getDisplayName() + " for log type " + logTypeName);
		}
		JSONObject json = new JSONObject(jsonRecord);
		JSONObject customFields = new JSONObject();
		Object recordCustomFields = json.opt(LogTypes.CUSTOM_FIELDS);
		if (recordCustomFields instanceof JSONObject) {
			JSONObject fields = (JSONObject) recordCustomFields;
			for (String key : fields.keySet()) {
				customFields.put(key, fields.get(key));
			}
		}
		for (String key : json.keySet()) {
			if (!headers.contains(key) && !LogTypes.CUSTOM_FIELDS.equals(key)) {
				customFields.put(key, json.get(key));
			}
		}
		CSVWriterLite writer = new CSVWriterLite();
		for (String header : headers) {
			Object value;
			if (LogTypes.CUSTOM_FIELDS.equals(header)) {
				value = customFields.length() > 0 ? customFields : null;
			} else {
				value = json.opt(header);
			}
			writer.write(value == null ? EMPTY_VALUE : String.valueOf(manipulator.manipulate(header, value)));
		}
		return StringUtils.chomp(writer.endRecord());
	}
}
