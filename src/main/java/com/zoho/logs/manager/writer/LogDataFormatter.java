/*
 * Reshapes header and data bytes before a writer sends them.
 */
package com.zoho.logs.manager.writer;

public interface LogDataFormatter {

	public byte[] formatHeader(byte[] logData) throws Exception;
	
	public byte[] formatData(byte[] logData) throws Exception;
}
