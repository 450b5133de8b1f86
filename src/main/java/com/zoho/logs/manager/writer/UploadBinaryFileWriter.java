/*
 * Binary file writer whose files are marked for upload, and whose rotation switches to minutes
 * when a rotation interval is configured.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.manager.LogManager;

public class UploadBinaryFileWriter extends BinaryFileWriter{

	public UploadBinaryFileWriter(LogManager logManager, WriterConf writerConf) throws Exception {
		super(logManager, writerConf);
		Integer rotationInterval = logManager.getLogManagerProperties().getRotationIntervalInMinutes();
		// A null or 0 interval keeps the existing rotation; 15 gives a rotation every 15 minutes.
		if(rotationInterval != null && rotationInterval !=0){
			writerConf.getConfMap().put("rotate_time", rotationInterval);
			writerConf.getConfMap().put("rotate_unit", "minute");
		}
		writerConf.getConfMap().put("register_file_for_upload", true);
	}

}
