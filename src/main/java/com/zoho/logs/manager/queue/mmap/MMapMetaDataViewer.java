/*
 * Command-line tool that takes a queue directory, a queue name and a meta file name, opens that
 * file through PageResource and logs the five int fields of the metadata header. A missing
 * argument throws inside the try and is reported with the usage message.
 */
package com.zoho.logs.manager.queue.mmap;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MMapMetaDataViewer {

	private static final Logger LOGGER = Logger.getLogger(MMapMetaDataViewer.class.getName());

	public static void main(String[] args) {
		try {

			String queueDir = args[0];
			String queueName = args[1];
			String fileName = args[2];
			PageResource resource = new PageResource(queueDir, queueName, fileName);
			// Requests META_DATA_MAX_SIZE bytes from offset 0, which covers the five four-byte
			// fields read below.
			resource.initForRead(MMapQueueConstants.INITIAL_POS, MMapQueueConstants.META_DATA_MAX_SIZE, null);
			LOGGER.log(Level.INFO, "Version ---------------->{0}" , resource.getInt(MMapQueueConstants.INITIAL_POS));
			LOGGER.log(Level.INFO, "Write File Number ------>{0}" , resource.getInt(MMapQueueConstants.WRITE_FILE_NUMBER_POS));
			LOGGER.log(Level.INFO, "Write File Position----->{0}" , resource.getInt(MMapQueueConstants.WRITE_POS));
			LOGGER.log(Level.INFO, "ReadFile Number -------->{0}" , resource.getInt(MMapQueueConstants.READ_FILE_NUMBER_POS));
			LOGGER.log(Level.INFO, "Read File Position------>{0}" ,resource.getInt(MMapQueueConstants.READ_POS));
			resource.close();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "USAGE arg should be ---> queuedirectory queuename metafilename", e);
		}
	}

}
