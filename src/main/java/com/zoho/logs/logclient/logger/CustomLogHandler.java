/*
 * File handler for the given log type. Its formatter writes each record's raw message followed by
 * a blank line, with an optional upper-cased header line as the head.
 */
package com.zoho.logs.logclient.logger;

import java.io.IOException;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class CustomLogHandler extends LocalFileHandler
{

	public CustomLogHandler(String filePattern, String logType, String header) throws SecurityException, IOException
	{
		super(logType, filePattern);
		this.setFormatter(new NoOPFormatter(header));
	}

	private static class NoOPFormatter extends Formatter
	{

		private final String header;

		private NoOPFormatter(String header)
		{
			// A null header keeps Formatter's default head. Otherwise the header is upper-cased
			// and ends with a newline.
			this.header = header == null ? null : header.toUpperCase() + "\n";
		}

		@Override
		public String getHead(Handler h)
		{
			if (header != null)
			{
				return header;
			}
			return super.getHead(h);
		}

		@Override
		public String format(LogRecord record)
		{
			// getMessage is used as is, so record parameters are not substituted.
			return new StringBuilder().append(record.getMessage()).append("\n").append("\n").toString();
		}
	}

}
