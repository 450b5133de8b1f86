/*
 * Shared sizes, offsets and names for the memory-mapped queue. Each data page is 32 MiB
 * (33,554,432 bytes), and the meta file holds five ints at offsets 0, 4, 8, 12 and 16, so
 * META_DATA_MAX_SIZE is 20 bytes. The folder and suffix names are the targets that MMapQueueUtil
 * renames files to and that MMapCleaner deletes.
 */
package com.zoho.logs.manager.queue.mmap;

public class MMapQueueConstants 
{
	
	public static final int PAGE_SIZE = 32 * 1024 * 1024;
	
	public static final int INITIAL_POS = 0;
	public static final int WRITE_FILE_NUMBER_POS = 4;
	public static final int WRITE_POS = 8;
	public static final int READ_FILE_NUMBER_POS = 12;
	public static final int READ_POS = 16;
	
	public static final int META_DATA_MAX_SIZE = 20;

	public static final int EOF = -1;
	
	public static final String TO_DELETE_FOLDER = "deleted";
	public static final String DATA_SUFFIX = ".bin";
	public static final String META_SUFFIX = ".meta";
	public static final String DELETE_SUFFIX = ".del";
	public static final String CORRUPTED_SUFFIX = ".corrupted";
	
	public static final int UPDATE_FILE_META_ONLY = 1;
	public static final int UPDATE_INMEMORY_META_ONLY = 2;
	public static final int UPDATE_ALL_META = 3;
	
	public static final int RESET_META_FROM_FILE = 4;
}
