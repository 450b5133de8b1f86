/*
 * Runs as a background thread that, every five seconds, scans each entry under the queue base
 * directory and deletes files ending in DELETE_SUFFIX from that entry's TO_DELETE_FOLDER
 * subfolder. The base directory is fetched from QueueManager on every pass. The loop ends only
 * when an exception, such as an interrupt during sleep, reaches the outer catch.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.manager.queue.QueueManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMapCleaner extends Thread {
    private static final Logger LOGGER = Logger.getLogger(MMapCleaner.class.getName());
    
    @Override
    public void run() 
    {
        try 
        {
            LOGGER.log(Level.INFO, "MMapCleaner thread Initiated ..");
            // Files renamed with CORRUPTED_SUFFIX by markFileForDeletionOrCorruption do not match,
            // so they are kept.
            FilenameFilter fileNameFilter = (dir, name) -> 
            {
            	return name.endsWith(MMapQueueConstants.DELETE_SUFFIX);
            };
            while (true) 
            {
            	String baseDir = QueueManager.getQueueDir();
                File baseFile;
                if (baseDir != null && (baseFile = new File(baseDir)).exists()) 
                {
                	// listFiles returns null if the base path is not a readable directory, which
                	// the loop below treats as an empty listing.
                	File[] queueDirs = baseFile.listFiles();
                	for(File queueDir : queueDirs != null ? queueDirs : new File[0]) 
                	{
                		// An entry without this subfolder, such as a plain file, makes listFiles
                		// return null and is skipped.
                		String mmapFilesDir = baseDir + File.separator + queueDir.getName() + File.separator + MMapQueueConstants.TO_DELETE_FOLDER;
	                    File[] mmapFiles = new File(mmapFilesDir).listFiles(fileNameFilter);
	                    if (mmapFiles != null) 
	                    {
		                    for (File mmapFile : mmapFiles) 
		                    {
		                    	LOGGER.log(Level.FINE, "Deleting file : {0}" , mmapFile.getName());
		                        try 
		                        {
		                            // The boolean result is not checked; a file that could not be
		                            // removed is tried again on the next pass.
		                            mmapFile.delete();
		                        }
		                        catch (Exception e) {
		                            LOGGER.log(Level.INFO, "Exception while deleting MMapFile "+mmapFile.getName() + " due to " , e);
		                        }
		                    }
		                }
                	}
                } 
                else 
                {
                    LOGGER.log(Level.FINER, "MMapQueue base dir is null");
                }
                Thread.sleep(5000L);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while deleting MMap Files due to " , e);
        }
    }
}
