/*
 * Reads delimited text from an input stream with a caller-chosen delimiter and charset, passing
 * all three straight to CsvReader.
 */
package com.zoho.logs.common.util;

import com.csvreader.CsvReader;

import java.io.InputStream;
import java.nio.charset.Charset;

/*
 * CsvReader whose finalizer does nothing.
 */
public class ExtendedCSVReader extends CsvReader {
	
	public ExtendedCSVReader(InputStream inputStream,char delimiter, Charset charset) {
		super(inputStream,delimiter,charset);
	}
	 
	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() {
	}
}
