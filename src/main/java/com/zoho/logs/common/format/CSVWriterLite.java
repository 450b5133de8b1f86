package com.zoho.logs.common.format;

import com.zoho.logs.shaded.com.google.common.base.CharMatcher;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes CSV records one field at a time. A field is quoted when it is empty, holds the delimiter,
 * a quote or a line break, or starts or ends with a blank; quotes inside it are doubled. That is
 * what CsvReader reads back with ESCAPE_MODE_DOUBLED (see CSVReaderUtil). Every record ends with
 * "\n".
 * <p>
 * In memory (no-arg constructor, space delimited): write the fields, then endRecord returns the
 * finished line and starts the next one. On a stream: writeToStream the fields, then
 * endRecordOfStream writes the record to the stream as UTF-8. Not thread-safe.
 */
public class CSVWriterLite {

	private static final char QUOTE = '"';
	private static final String LINE_END = "\n";
	private static final CharMatcher BLANK = CharMatcher.anyOf(" \t");

	private final char delimiter;
	private final CharMatcher needsQuotes;
	private final OutputStream out;
	private final StringBuilder record = new StringBuilder();

	public CSVWriterLite() {
		this(' ', null);
	}

	public CSVWriterLite(char delimiter, OutputStream out) {
		this.delimiter = delimiter;
		this.needsQuotes = CharMatcher.anyOf("\"\r\n").or(CharMatcher.is(delimiter));
		this.out = out;
	}

	public void write(String field) {
		// Every field writes at least one character (an empty one is ""), so an empty record
		// means this is the first field.
		if (record.length() > 0) {
			record.append(delimiter);
		}
		if (field.isEmpty() || needsQuotes.matchesAnyOf(field) || BLANK.matches(field.charAt(0))
				|| BLANK.matches(field.charAt(field.length() - 1))) {
			record.append(QUOTE).append(field.replace("\"", "\"\"")).append(QUOTE);
		} else {
			record.append(field);
		}
	}

	/**
	 * Returns the record written since the last call, line terminator included.
	 */
	public String endRecord() {
		String line = record.append(LINE_END).toString();
		record.setLength(0);
		return line;
	}

	public void writeToStream(String field) throws IOException {
		write(field);
	}

	public void endRecordOfStream() throws IOException {
		out.write(endRecord().getBytes(StandardCharsets.UTF_8));
	}
}
