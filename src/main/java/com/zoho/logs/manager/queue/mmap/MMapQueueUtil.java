/*
 * Static helpers for memory-mapped queues. They derive read and write file numbers from data file
 * names, move a file into the TO_DELETE_FOLDER with a suffix that MMapCleaner later acts on,
 * delete a queue directory and check a peeked key. They also log the meta file on disk beside the
 * in-memory MetaData for each queue held by QueueManager.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.manager.queue.QueueManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMapQueueUtil {
    private static final Logger LOGGER = Logger.getLogger(MMapQueueUtil.class.getName());

    /**
     * Strips each name from its last DATA_SUFFIX, splits on "_" and parses the last part. For
     * example, q_3.bin, q_7.bin and q_5.bin sort to 3, 5, 7 and return {3, 8}: the lowest as read
     * file and one past the highest as write file. An empty list, a name without DATA_SUFFIX or a
     * name without "_" throws.
     */
    static int[] getReadAndWriteFileNumberFromFileList(List<String> fileList) 
    {
       int[] readAndWriteFileNumber = new int[2];
       ArrayList<Integer> fileNos = new ArrayList<>();
       
       for(int index =0; index < fileList.size() ; index++) 
       {
          String[] fileparts = fileList.get(index).substring(0, fileList.get(index).lastIndexOf(MMapQueueConstants.DATA_SUFFIX)).split("_");
          int number = Integer.parseInt(fileparts[Math.max(1, fileparts.length - 1)]);
          fileNos.add(number);
       }
       
       Collections.sort(fileNos);
       // Holds the index of the largest number after sorting, not a file number.
       int readFile = fileNos.size() - 1;

       readAndWriteFileNumber[0]=fileNos.get(0);
       readAndWriteFileNumber[1]=fileNos.get(readFile);//actual file should be +1

       readAndWriteFileNumber[1]++;
       return readAndWriteFileNumber;
    }

     public static void markFileForDeletionOrCorruption(AbstractMMapQueue queue, String fileName,
              boolean isFileCorrupted) 
     {
         String srcFile = queue.getQueueBaseDir() + File.separator + queue.getName() + File.separator + fileName;
         // String.replace swaps every DATA_SUFFIX occurrence in the name. Only DELETE_SUFFIX files
         // are later removed by MMapCleaner; CORRUPTED_SUFFIX files stay in the folder and are
         // counted by MMapQueueStats.getCorruptedFiles.
         String suffix = isFileCorrupted ? MMapQueueConstants.CORRUPTED_SUFFIX : MMapQueueConstants.DELETE_SUFFIX;
         String dstFile = queue.getQueueBaseDir() + File.separator + queue.getName() + File.separator
                 + MMapQueueConstants.TO_DELETE_FOLDER + File.separator
                 + fileName.replace(MMapQueueConstants.DATA_SUFFIX, suffix);

         File srcFileObj = new File(srcFile);
         
         if (srcFileObj.exists()) 
         {
             // Move the file into the deleted folder with the new suffix
             boolean renamed = srcFileObj.renameTo(new File(dstFile));
             if (renamed) 
             {
            	 LOGGER.log(Level.FINE, "{0} renamed to {1}" ,new Object[] {srcFile, dstFile});
             }
             else 
             {
                LOGGER.log(Level.INFO, "{0} failed to rename as {1}" ,new Object[] {srcFile, dstFile});
             }
         } 
         else
         {
			LOGGER.log(Level.INFO, "{0} file does not exist. File is supposed to be marked as {1}" ,
					new Object[] { srcFile, suffix });
         }
     }

    public static boolean deleteQueue(AbstractMMapQueue queue)
    {
    	return IOUtil.deleteDir(queue.getQueueBaseDir()+"/"+queue.getName());
    }
    
    /**
     * Treats obj[1] as the key string: the key counts as corrupted when it neither matches
     * MMapQueue.UNIQUE_KEY nor equals "1".
     */
    public static boolean isKeyCorrupted(Object[] obj) 
    {
    	return !(MMapQueue.UNIQUE_KEY.matcher(((String)obj[1])).matches()) && !obj[1].equals("1");
    }

	public static void printMetaFromMetaFileAndInMemory() throws Exception{
		
		Iterator<Map.Entry<String, AbstractMMapQueue>> mmapQueueList = QueueManager.getMmapQueueMapAsIterator();				
		while(mmapQueueList.hasNext())
		{
			AbstractMMapQueue queue = (mmapQueueList.next()).getValue();
			LOGGER.log(Level.INFO, MMapQueueUtil.getMetaStatsFromMetaFileAndInMemory(queue));

			// The file listing is logged only when the queue lags by fewer than 100 files.
			if((queue.getWriteFileNumber() - queue.getReadFileNumber()) < 100) {
				LOGGER.log(Level.FINE, "File Contents for the queue {0} is {1}" , new Object[]{queue.getName(), MMapQueueUtil.getFileList(queue.getQueueBaseDir(), queue.getName()) });
			}
		}
	}
	
	/**
	 * Returns "" when QueueManager has no stats entry for the queue's name, and null when reading
	 * the meta file fails, after logging the error; the PageResource is closed in the finally
	 * block either way.
	 */
	public static String getMetaStatsFromMetaFileAndInMemory(AbstractMMapQueue queue) throws Exception{

		AbstractMMapQueue logsQueue = QueueManager.getMMapQueueForStats(queue.getName());
		if(logsQueue == null) {
		    return "";
		}
		
		String returnString = null;
		PageResource resource = null;
		try {
			resource = new PageResource(queue.getQueueBaseDir(), queue.getName(),queue.getName()+ ".meta");
			resource.initForRead(MMapQueueConstants.INITIAL_POS, MMapQueueConstants.META_DATA_MAX_SIZE, null);
			returnString = " MetaFile[queName=" + queue.getName() + ", writeFileNumber= " + resource.getInt(MMapQueueConstants.WRITE_FILE_NUMBER_POS)
			+ ", writePosition= " + resource.getInt(MMapQueueConstants.WRITE_POS)
			+ " , readFileNumber= " + resource.getInt(MMapQueueConstants.READ_FILE_NUMBER_POS)
			+ " , readPosition= " + resource.getInt(MMapQueueConstants.READ_POS) + " ]  " + queue.getMetaData().toString();
		}catch(Exception ex) {
			LOGGER.log(Level.WARNING, "Exception while getting stats ", ex);
		}finally{
			if(resource != null) {
				resource.close();
			}
		}

		return returnString;
	}
	
	public static String getMetaStatsFromMetaFileAndInMemory(String queueName) throws Exception{
		return getMetaStatsFromMetaFileAndInMemory(QueueManager.getMMapQueue(queueName));
	}
	
	public static Object getFileList(String queueBaseDir, String queueName) {
		return IOUtil.getFilteredFileList(queueBaseDir + "/" + queueName, ".*");
	}
    
}
