/*
 * Upload writer that gzip-compresses its binary files and names them with the .bin.gz suffix.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.manager.LogManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class UploadCompressedBinaryFileWriter extends UploadBinaryFileWriter{
	
	public UploadCompressedBinaryFileWriter(LogManager logManager, WriterConf writerConf) throws Exception {
		super(logManager, writerConf);
		writerConf.getConfMap().put("suffix", ".bin.gz");
	}
	
	@Override
	protected void setWriter() throws Exception {
		// The chain runs DataOutputStream, a 128000-byte buffer, gzip, a file buffer, then the
		// current file; the outer buffer batches small writes before deflating, and the gzip
		// trailer is only written when the outer stream is closed.
		OutputStream outPutStream = new BufferedOutputStream(new FileOutputStream(getCurrentFile()));
		GZIPOutputStream gzip = new GZIPOutputStream(outPutStream);
		setWriter(new DataOutputStream(new BufferedOutputStream(gzip, 128000))); 
	}
}
