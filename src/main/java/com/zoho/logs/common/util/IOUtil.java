/*
 * Static helpers for closing sockets, selectors, streams, readers, writers and Kafka producers,
 * for loading properties, text, bytes and YAML from files or streams, and for listing, filtering,
 * renaming and deleting files and directories. Most close helpers accept null and log any
 * exception at SEVERE instead of rethrowing it, so read methods call them from finally blocks.
 * Byte reads go through getAsBytes and write, which copy in 4 KB chunks. Keyed YAML parsing uses
 * the nested FileNameConstructor to tag every mapping that holds the key with the source file
 * name.
 */
package com.zoho.logs.common.util;

import com.csvreader.CsvReader;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.KafkaProducer;
import com.zoho.logs.shaded.org.yaml.snakeyaml.LoaderOptions;
import com.zoho.logs.shaded.org.yaml.snakeyaml.Yaml;
import com.zoho.logs.shaded.org.yaml.snakeyaml.constructor.Constructor;
import com.zoho.logs.shaded.org.yaml.snakeyaml.nodes.MappingNode;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

public class IOUtil {

	private static final Logger LOGGER = Logger.getLogger(IOUtil.class.getName());

	/**
	 * Result codes returned by renameFile: 0 when the directory is missing, 1 on success, 2 when
	 * renameTo fails.
	 */
	private static final int RENAME_FILE_NOT_EXIST = 0;
	private static final int RENAME_FILE_SUCCESSFUL = 1;
	private static final int RENAME_FILE_FAILURE = 2;
	private static final int DEFAULT_MAX_ALIAS_FOR_REST = 100;
	/**
	 * Read from a fresh LoaderOptions, so unkeyed YAML parses keep the library's default alias
	 * limit, while keyed parses use the fixed limit of 100 below.
	 */
	private static final int DEFAULT_MAX_ALIAS_FOR_COLLECTIONS = new LoaderOptions().getMaxAliasesForCollections();
	private static final int MAX_ALIAS_FOR_COLLECTIONS = 100;
	public static final String FILE_SEP = File.separator;

	/**
	 * A null socket is ignored; a failure while closing is logged with keyStr so the caller can
	 * tell which connection it was.
	 */
	public static void closeSocket(Socket sock, final String keyStr) {
		if (sock == null) {
			return;
		}
		try {
			sock.close();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while closing the socket for " + keyStr, e);
		}
	}

	/**
	 * A null or already closed selector is a no-op; an exception from selector.close is logged
	 * under keyStr and not rethrown.
	 */
	public static void closeChannelAndSelector(Selector selector, final String keyStr) {
		if (selector == null || !selector.isOpen()) {
			return;
		}
		try {
			// closes the channel of every registered key, then the selector
			for (SelectionKey key : new ArrayList<>(selector.keys())) {
				// Each channel is closed on its own, so one failure does not stop the others or the selector.
				if (key != null) {
					closeSilently(key.channel());
				}
			}
			selector.close();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while closing the socket for " + keyStr, e);
		}
	}

	/**
	 * Null-tolerant; SelectionKey.cancel declares no checked exception, so no catch is needed.
	 */
	public static void cancelSelectionKey(SelectionKey sk) {
		if (sk == null) {
			return;
		}
		sk.cancel();
	}

	/**
	 * Null is a no-op and close failures are only logged, which lets finally blocks close several
	 * wrappers in a row without one failure skipping the rest.
	 */
	public static void closeStream(InputStream is) {
		if (is == null) {
			return;
		}
		try {
			is.close();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while closing the input stream", e);
		}
	}

	public static void closeStream(OutputStream os) {
		try {
			if (os == null) {
				return;
			}
			os.close();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while closing the output stream", e);
		}
	}

	public static void closeReader(CsvReader reader) {
		try {
			if (reader == null) {
				return;
			}
			reader.close();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while closing the csv reader", e);
		}
	}

	public static void closeReader(Reader reader) {
		try {
			if (reader == null) {
				return;
			}
			reader.close();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while closing the reader", e);
		}
	}

	public static void closeWriter(Writer writer) {
		try {
			if (writer == null) {
				return;
			}
			writer.close();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while closing the writer", e);
		}
	}

	/**
	 * Unlike the closeX helpers, this and the Closeable overload let the IOException reach the
	 * caller; only null is tolerated.
	 */
	public static void close(Selector selector) throws IOException {
		if (selector != null) {
			selector.close();
		}
	}

	public static void close(Closeable closeable) throws IOException {
		if (closeable != null) {
			closeable.close();
		}
	}
	
	/**
	 * Routes through close(Closeable) for the null check and logs the closeable's toString with
	 * the exception.
	 */
	public static void closeSilently(Closeable closeable) {
		try {
			close(closeable);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while closing " + closeable, e);
		}
	}
	
	/**
	 * Delegates to KafkaProducer.close, which waits for previously sent records to complete before
	 * returning.
	 */
	public static void closeProducer(KafkaProducer<?,?> producer) {
		producer.close();
	}

	/**
	 * The raw cast copies the Properties entries into a HashMap; Properties.load only stores
	 * strings, so keys and values are String.
	 */
	public static Map<String, String> getLoadedPropertiesMap(String fileName) throws Exception {
		return new HashMap<>((Map) IOUtil.getLoadedProperties(fileName));
	}

	public static Properties getLoadedProperties(String fileName) throws IOException {
		return getLoadedProperties(new File(fileName));
	}

	public static Properties getLoadedProperties(File propFile) throws IOException {
		Properties props = new Properties();
		getLoadedProperties(props, propFile);
		return props;
	}

	/**
	 * The stream is closed in finally, so it is released even when load throws, and that exception
	 * still reaches the caller.
	 */
	private static void getLoadedProperties(Properties prop, File propFile) throws IOException {
		InputStream propStream = null;
		try {
			propStream = new FileInputStream(propFile);
			prop.load(propStream);
		} finally {
			closeStream(propStream);
		}
	}

	/**
	 * Takes ownership of the passed stream: it is closed here whether or not loading succeeds.
	 */
	public static Map<String, String> getLoadedPropertiesMap(InputStream propStream) throws Exception {
		Properties props = new Properties();
		try {
			props.load(propStream);
		} finally {
			closeStream(propStream);
		}
		return new HashMap<>((Map) props);
	}

	/**
	 * Only this String overload runs validateFilePath; the File overload opens the file without
	 * that check.
	 */
	public static List readFileAsList(String filePath) throws Exception {
		validateFilePath(filePath);
		return readFileAsList(new File(filePath));
	}
	
	/**
	 * Example: "logs/../etc" splits into [logs, .., etc] and is rejected; "logs/a..b" passes
	 * because no segment equals "..". Rejection throws LogException with INVALID_PATH.
	 */
	private static void validateFilePath(String filePath) throws Exception {
		// Rejects any ".." path segment, with either separator, and the percent-encoded ".." in
		// either case.
		if (Arrays.asList(filePath.split("[/\\\\]")).contains("..")
				|| filePath.toUpperCase(Locale.ROOT).contains("%2E%2E")) {
			String errorMsg =  "Invalid file path is provided as input. This leads to path traversal. Path: " + filePath;
			throw new LogException(LogException.LogErrorCodes.INVALID_PATH,errorMsg);
		}
	}

	/**
	 * The stream is closed both here and inside readFileAsList(InputStream); the finally here
	 * covers the case where the stream constructor succeeds but reading fails early.
	 */
	public static List readFileAsList(File file) throws Exception {
		InputStream iStream = null;
		try {
			iStream = new FileInputStream(file);
			return readFileAsList(iStream);
		} finally {
			closeStream(iStream);
		}
	}

	public static boolean deleteDir(String dirName) {
		return deleteDir(new File(dirName));
	}
	
	/**
	 * Depth-first: children are deleted before the directory itself, and the first failing child
	 * returns false at once, leaving later children and the parent in place. A plain file skips
	 * the loop and is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Sums plain file lengths through all subdirectories; an argument that is not a directory
	 * yields 0.
	 */
	public static long getFolderSize(File directory) {
		long length = 0;
		if (directory.isDirectory()) {
			for (File file : directory.listFiles()) {
				if (file.isFile()) {
					length += file.length();
				} else {
					length += getFolderSize(file);
				}
			}
		}
		return length;
	}

	/**
	 * @return Usage percentage of the disk, where Home dir exists
	 */
	public static int getDiskUsagePercentage() {
		return getDiskUsagePercentage(new File(System.getProperty("user.home")));
	}

	public static int getDiskUsagePercentage(String dir) {
		return getDiskUsagePercentage(new File(dir));
	}

	/**
	 * A missing directory is only logged; the sizes are still read from it.
	 */
	private static int getDiskUsagePercentage(File home) {
		if (!home.exists()) {
			LOGGER.log(Level.INFO, "Directory does not exists {0}", home.getAbsolutePath());
		}
		// Both sizes are cast to whole GB before the ratio is taken.
		int totalSpace = (int) SizeUtil.covertBytesToGB(home.getTotalSpace());
		int freeSpace = (int) SizeUtil.covertBytesToGB(home.getFreeSpace());
		// Example: total 500, free 123 gives 24.6, truncated to 24, so usage is 100 - 24 = 76;
		// truncating the free share makes the usage round up.
		float availablePercentage = (float) freeSpace / totalSpace * 100;
		int usagePercentage = 100 - (int) availablePercentage;
		LOGGER.log(Level.INFO, "Dir : {0} Total Disk Size = {1}GB Free Disk Size = {2}GB Disk Usage = {3}%",
				new Object[] { home, totalSpace, freeSpace, usagePercentage });
		return usagePercentage;
	}

	/**
	 * Bytes are decoded with the platform default charset. Both the caller's stream and the
	 * wrapper are closed; getAsBytes is called with false, so a read failure propagates.
	 */
	public static String getContentFromStream(InputStream is) throws Exception {
		DataInputStream dis = null;
		try {
			// The stream is read until its end, whatever available() reports.
			dis = new DataInputStream(is);
			byte[] dataBytes = getAsBytes(dis, false);
			String fileContent = new String(dataBytes);
			return fileContent;
		} finally {
			closeStream(is);
			closeStream(dis);
		}
	}

	/**
	 * Lines are decoded with the platform default charset; only lines whose first character is '#'
	 * are dropped, so an indented "  #x" is kept. The caller's stream is closed here along with
	 * both readers.
	 */
	public static List readFileAsList(InputStream is) throws Exception {
		List list = new ArrayList(10);
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			String str = null;
			while ((str = br.readLine()) != null) {
				if (str.startsWith("#")) {
					continue;
				}
				list.add(str);
			}
			LOGGER.log(Level.FINER, "List to be returned is {0}", list);
			return list;
		} finally {
			closeReader(br);
			closeReader(isr);
			closeStream(is);
		}
	}

	/**
	 * Validates the path first; the File overload below does not.
	 */
	public static Properties readFileAsProp(String file) throws Exception {
		validateFilePath(file);
		return readFileAsProp(new File(file));
	}

	public static Properties readFileAsProp(File file) throws Exception {
		FileInputStream fis = null;
		try {
			Properties prop = new Properties();
			fis = new FileInputStream(file);
			prop.load(fis);
			return prop;
		} finally {
			closeStream(fis);
		}
	}

	public static String readFileAsStr(String filePath) throws IOException {
		return readFileAsStr(new File(filePath));
	}
	
	/**
	 * Decodes with the platform default charset.
	 */
	public static String readFileAsStr(File file) throws IOException {
		byte[] byteArr = readFile(file);
		return new String(byteArr);
	}
	
	/**
	 * File.lastModified returns 0 for a missing file, so such paths compare as oldest.
	 */
	public static Long lastModifiedTime(String filePath) {
		return new File(filePath).lastModified();
	}

	/**
	 * The buffer is sized from file.length() before reading; readFully throws EOFException if the
	 * file has shrunk since, and bytes appended after sizing are not read.
	 */
	public static byte[] readFile(File file) throws IOException {
		LOGGER.log(Level.FINER, "Reading file {0}.", new Object[] {file});
		DataInputStream dis = null;
		BufferedInputStream bis = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			dis = new DataInputStream(bis);
			byte[] dataBytes = new byte[(int) file.length()];
			dis.readFully(dataBytes);
			return dataBytes;
		} finally {
			closeStream(fis);
			closeStream(bis);
			closeStream(dis);
		}

	}

	public static void writeFile(String fileName, String fileContent) throws IOException {
		writeFile(new File(fileName), false, fileContent);
	}

	public static void writeFile(File file, String fileContent) throws IOException {
		writeFile(file, false, fileContent);
	}

	/**
	 * Unlike createDirAndWriteFile, this does not create missing parent directories, so FileWriter
	 * fails if the parent is absent.
	 */
	public static void writeFile(File file, boolean isAppend, String fileContent) throws IOException {
		createDirAndWriteFile(file, isAppend, fileContent, false);
	}

	public static void createDirAndWriteFile(File file, String fileContent) throws IOException {
		createDirAndWriteFile(file, false, fileContent, true);
	}

	public static void createDirAndWriteFile(File file, boolean isAppend, String fileContent) throws IOException {
		createDirAndWriteFile(file, isAppend, fileContent, true);
	}

	/**
	 * FileWriter uses the platform default charset; isAppend false truncates an existing file. The
	 * parent directory is created only when createDir is true.
	 */
	public static void createDirAndWriteFile(File file, boolean isAppend, String fileContent, boolean createDir) throws IOException {
		if (createDir) {
			File parentFile = file.getParentFile();
			createDirIfNotExists(parentFile.getAbsolutePath());
		}
		FileWriter writer = null;
		try {
			writer = new FileWriter(file, isAppend);
			writer.write(fileContent);
		} finally {
			closeWriter(writer);
		}
	}
	
	public static void createDir(String dirPath) {
		File logDir = new File(dirPath);
		logDir.mkdirs();
	}

	/**
	 * exists() is true for a plain file too, so a file at dirPath blocks directory creation and is
	 * only logged.
	 */
	public static void createDirIfNotExists(String dirPath) {
		File logDir = new File(dirPath);
		if (logDir.exists()) {
			LOGGER.log(Level.INFO, "Directory {0} already exists", dirPath);
		} else {
			LOGGER.log(Level.INFO, "Creating Directory {0} ", dirPath);
			logDir.mkdirs();
		}
	}

	/**
	 * Example: with num 5 and children "3", "5", "7" and "tmp", entries 3 and 5 are deleted, 7 is
	 * kept and tmp is skipped. Each match goes through deleteDir, so numbered directories are
	 * removed with their contents.
	 */
	public static void deleteDirLessthanGivenNum(File dir, int num) {
		if (!dir.exists()) {
			return;
		}
		File[] containFiles = dir.listFiles();
		if (containFiles == null) {
			return;
		}
		for (File file : containFiles) {
			// Child names that do not parse as an integer are skipped. Entries
			// numbered up to and including num are removed.
			int fileNum;
			try {
				fileNum = Integer.parseInt(file.getName());
			} catch (NumberFormatException e) {
				continue;
			}
			if (fileNum <= num) {
				deleteDir(file);
				LOGGER.log(Level.INFO, "Old file {0} deleted successfully", file.getPath());
			}
		}
	}

	/**
	 * Used to filter all the files which are modified time is less than dateinmillis
	 */
	public static File[] filterFilesLastModifiedTime(File dir, final long dateinmillis) {
		// A missing directory yields null, not an empty array; deleteFiles treats null as a skip
		// and returns false.
		if (!dir.exists()) {
			LOGGER.log(Level.INFO, "File path {0} does not exists.", dir.getName());
			return null;
		}
		// The full path is rebuilt from the parent and name to read its timestamp; only entries
		// strictly older than dateinmillis pass, so equal times are excluded.
		FilenameFilter filter = (dir1, name) -> {
			String file = dir1 + FILE_SEP + name;
			return (IOUtil.lastModifiedTime(file) < dateinmillis);
		};
		return dir.listFiles(filter);
	}

	public static File[] filterFilesStartsWith(File dir, String logType) {
		if (!dir.exists()) {
			LOGGER.log(Level.INFO, "File path {0} does not exists.", dir.getName());
			return null;
		}
		// Case-sensitive prefix match on the entry name, covering files and subdirectories alike.
		FilenameFilter filter = (dir1, name) -> name.startsWith(logType);
		return dir.listFiles(filter);
	}

	public static File[] filterFilesNotStartsWith(File dir, String logType) {
		if (!dir.exists()) {
			LOGGER.log(Level.INFO, "File path {0} does not exists.", dir.getName());
			return null;
		}
		FilenameFilter filter = (dir1, name) -> !name.startsWith(logType);
		return dir.listFiles(filter);
	}

	/**
	 * An entry is excluded if its name starts with any prefix; with no prefixes every entry is
	 * returned. A call with exactly one String binds to the single-prefix overload above, not to
	 * this varargs one.
	 */
	public static File[] filterFilesNotStartsWith(File dir, String... prefixes) {
		if (!dir.exists()) {
			LOGGER.log(Level.INFO, "File path {0} does not exists.", dir.getName());
			return null;
		}
		return Arrays.stream(dir.listFiles()).filter(file -> {
			for (String prefix : prefixes) {
				if (file.getName().startsWith(prefix)) {
					return false;
				}
			}
			return true;
		}).toArray(File[]::new);
	}

	/**
	 * Used to delete all files in the specified directory file
	 */
	public static boolean deleteFiles(File[] files) {
		// Logs every successful removal.
		boolean status = deleteFiles(files, true);
		return status;
	}
	/**
	 * Used to delete all files in the specified directory file list . Status is
	 * true if all files are deleted successfully
	 */
	public static boolean deleteFiles(File[] files, boolean log) {
		// Null, as the filter methods return for a missing directory, gives false. Deletion stops
		// at the first failure, so earlier files are already gone and later ones remain; an empty
		// array returns true.
		if (files == null) {
			LOGGER.log(Level.INFO, "Skipped Removing files, Getting empty file list.");
			return false;
		}
		for (File file : files) {
			if (!file.delete()) {
				LOGGER.log(Level.INFO, "old file {0} deletion failed", file.getName());
				return false;
			}
			if (log) {
				LOGGER.log(Level.INFO, "old file {0} removed successfully", file.getName());
			}
		}
		return true;
	}

	/**
	 * Keyed parse: alias limit fixed at 100, and every mapping holding key is tagged with the file
	 * name.
	 */
	public static Map parseYAMLAndAssignFileKey(String fileName, String key) throws Exception {
		return parseYAML(new File(fileName), key, MAX_ALIAS_FOR_COLLECTIONS);
	}
	
	/**
	 * Returns the map of parsed content from YAML file
	 */
	public static Map parseYAML(String fileName) throws Exception {
		return parseYAML(new File(fileName), null, DEFAULT_MAX_ALIAS_FOR_COLLECTIONS);
	}

	/**
	 * Returns the map of parsed content from YAML file
	 */
	public static Map parseYAML(File fileName) throws Exception {
		return parseYAML(fileName, null, DEFAULT_MAX_ALIAS_FOR_COLLECTIONS);
	}
	
	/**
	 * Lets the caller raise or lower the alias limit for a single parse.
	 */
	public static Map parseYAML(String fileName, int maxAliasesForCollections) throws Exception {
		return parseYAML(new File(fileName), null, maxAliasesForCollections);
	} 
	
	/**
	 * A null key uses a plain Yaml with the given limit; otherwise a new FileNameConstructor
	 * carries the same options and tags mappings during load.
	 */
	private static Map parseYAML(File fileName, String key, int maxAliasesForCollections) throws Exception {
		LoaderOptions opt = new LoaderOptions();
		opt.setMaxAliasesForCollections(maxAliasesForCollections);
		Yaml parser;
		FileNameConstructor constructor = null;
		if(key == null) {
			parser = new Yaml(opt);
		}
		else {
			constructor = new FileNameConstructor(fileName.toString(), key, opt);
			parser = new Yaml(constructor);
		}
		// The whole file is read into memory with the default charset before parsing.
		String fileContent = IOUtil.readFileAsStr(fileName);
		Map map = parser.load(fileContent);
		// The flag belongs to this parse's FileNameConstructor, which sets it during parser.load,
		// so each keyed parse starts with the flag false.
		if(constructor != null && constructor.fileKeyFound) {
			map.put("_dev_fileKeyExists",true);
		}
		// An empty YAML document loads as null and is returned as an immutable empty map.
		return map == null ? Collections.emptyMap() : map;
	}
	
	/**
	 * Returns the map of parsed content from YAML stream
	 */
	public static Map parseYAML(InputStream io) {
		// Uses default loader options and, unlike the file variant, returns null for an empty
		// document. The caller's stream is always closed.
		try {
			Yaml parser = new Yaml();
			Map map = parser.load(io);
			return map;
		} finally {
			closeStream(io);
		}
	}

	/**
	 * The first byte becomes the low byte and the second the high byte, matching GZIP_MAGIC's
	 * little-endian value. A file shorter than two bytes reads -1, giving 0xffff, so the result is
	 * false; any read error leaves magic at 0, also false.
	 */
	public static boolean isGZipped(String path) {
		int magic = 0;
		try {
			RandomAccessFile raf = new RandomAccessFile(path, "r");
			magic = raf.read() & 0xff | ((raf.read() << 8) & 0xff00);
			raf.close();
		} catch (Exception e) {
			LOGGER.log(Level.FINEST, "Error in reading first 2 bytes {0}", path);
		}
		return magic == GZIPInputStream.GZIP_MAGIC;
	}

	/**
	 * Example: ("logs", "app", "app.1", ".log") renames logs/app.log to logs/app.1.log. Only the
	 * directory is checked first, so a missing source file ends as RENAME_FILE_FAILURE.
	 */
	public static int renameFile(String logDirectoryPath, String oldFileName, String newFileName, String suffix) {
		File dir = new File(logDirectoryPath);
		File oldFile = new File(dir, oldFileName + suffix);
		if (!dir.exists()) {
			LOGGER.log(Level.INFO, "file path {0} doesnt exists .", dir.getName());
			return RENAME_FILE_NOT_EXIST;
		}
		File newFileNameWithSuffix = new File(dir, newFileName + suffix);
		LOGGER.log(Level.INFO, "new file to rename is {0}", newFileNameWithSuffix);
		boolean renameSuccessful = oldFile.renameTo(newFileNameWithSuffix);
		if (renameSuccessful) {
			LOGGER.log(Level.INFO, "old file {0} renamed successfully", oldFile.getName());
			return RENAME_FILE_SUCCESSFUL;
		} else {
			LOGGER.log(Level.SEVERE, "Problem in rotating the old file {0}", oldFile.getName());
			return RENAME_FILE_FAILURE;
		}
	}
	
	/**
	 * With needExceptionHandling true, a mid-stream IOException is logged and the bytes read so
	 * far are returned; with false it propagates. The input stream is not closed here.
	 */
	public static byte[] getAsBytes(InputStream in, boolean needExceptionHandling) throws IOException {
		ByteArrayOutputStream bout = null;
		try {
			bout = new ByteArrayOutputStream();
			write(in, bout, needExceptionHandling);
			byte[] array = bout.toByteArray();
			return array;
		} finally {
			closeStream(bout);
		}
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1 and flushes; neither stream is closed, so
	 * the caller keeps ownership of both.
	 */
	public static void write(InputStream in, OutputStream out, boolean needExceptionHandling) throws IOException {
		try {
			byte[] array = new byte[4096];
			int bytesRead;
			while ((bytesRead = in.read(array)) != -1) {
				out.write(array, 0, bytesRead);
			}
			out.flush();
		} catch (IOException e) {
			if (!needExceptionHandling) throw e;
			LOGGER.log(Level.WARNING, "Exception while writing data ", e);
			// flush the partial data written so far.
			out.flush();
		}
	}

	/**
	 * Lists only immediate subdirectory names; a missing or unreadable path gives an empty list.
	 */
	public static List<String> getContainsDirectory(String path) {
		List<String> dirlist = new ArrayList<>();
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					dirlist.add(files[i].getName());
				}
			}
		}
		return dirlist;
	}

	/**
	 * String.matches requires the whole name to match, e.g. "app\\.log\\.\\d+" matches "app.log.3"
	 * but not "app.log"; isFile selects plain files, otherwise directories. A missing path gives
	 * an empty list.
	 */
	private static List<String> getFilteredFileOrDirectoryList(String path, final String patternRegex, boolean isFile) {
		List<String> filelist = new ArrayList<>();
		File file = new File(path);
		FilenameFilter filter = (dir, name) -> name.matches(patternRegex);
		File[] files = file.listFiles(filter);
		if (files == null) {
			return filelist;
		}
		for (int i = 0; i < files.length; i++) {
			if (isFile && files[i].isFile()
					|| !isFile && files[i].isDirectory()) {
				filelist.add(files[i].getName());
			}
		}
		return filelist;
	}

	public static List<String> getFilteredFileList(String path, final String patternRegex) {
		return getFilteredFileOrDirectoryList(path, patternRegex, true);
	}
	public static List<String> getFilteredDirectoryList(String path, final String patternRegex) {
		return getFilteredFileOrDirectoryList(path, patternRegex, false);
	}

	/**
	 * Same whole-name match as above with the pattern compiled once, returning plain file names as
	 * a JSONArray.
	 */
	public static JSONArray getFilteredFileArray(String path, final String patternRegex) {
		Pattern filterPattern = Pattern.compile(patternRegex);
		JSONArray filelist = new JSONArray();
		File[] files = new File(path).listFiles();
		if(files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile() && filterPattern.matcher(files[i].getName()).matches()) {
					filelist.put(files[i].getName());
				}
			}
		}
		return filelist;
	}

	public static String[] filterFilesNames(String directory, final String... suffixes) {
		return filterFileNames(new File(directory), suffixes);
	}

	/**
	 * Used to filter the files based on specified file suffixes.
	 */
	private static String[] filterFileNames(File directory, String... suffixes) {
		// File.list returns null when the directory is missing; a name is kept if it ends with any
		// suffix, and no suffixes keeps nothing.
		String[] fileNames = directory.list((dir,name) -> {
			for (String suffix : suffixes) {
				if (name.endsWith(suffix)) {
					return true;
				}
			}
			return false;
		});
		return fileNames;
	}

	/**
	 * Used to filter the files based on specified file suffixes.
	 */
	public static File[] filterFiles(String directory, final String... suffixes) {
		return filterFile(new File(directory), suffixes);
	}

	/**
	 * Used to filter the files based on specified file suffixes.
	 */
	private static File[] filterFile(File directory, String... suffixes) {
		// Same suffix rule as filterFileNames, returning File objects; null for a missing
		// directory.
		File[] fileNames = directory.listFiles((dir,name) -> {
			for (String suffix : suffixes) {
				if (name.endsWith(suffix)) {
					return true;
				}
			}
			return false;
		});
		return fileNames;
	}

	/**
	 * Files.walk includes the root and every directory, and endsWith applies to the full path
	 * string, so a directory whose path ends with the suffix is returned too. A missing root
	 * throws NoSuchFileException; try-with-resources closes the walk.
	 */
	public static List<String> filterFileRecursively(String directory, String suffixes) throws Exception {
		try(Stream<Path> walk = Files.walk(Paths.get(directory))){
			List<String> result = walk.map(x -> x.toString())
		          .filter(f -> f.endsWith(suffixes)).collect(Collectors.toList());
			return result;
		}
	}

	/**
	 * The regex must match the entire path string, separators included, so a bare file-name
	 * pattern needs a leading ".*".
	 */
	public static List<String> filterFileUsingRegexRecursively(String directory, String regex) throws Exception {
		try (Stream<Path> walk = Files.walk(Paths.get(directory))) {
			List<String> result = walk.map(x -> x.toString())
					.filter(f -> f.matches(regex)).collect(Collectors.toList());
			return result;
		}
	}

	/**
	 * Records are separated by the quoted token in eol rather than by newlines; the header is
	 * taken with nextLine, which ignores that delimiter. Any exception, including an empty file
	 * failing nextLine, is logged and the records gathered so far are returned.
	 */
	public static List readDevelopmentLogFileAsList(File file) {
		List list = new ArrayList();
		FileInputStream file_input_stream = null;
		String eol = "\"-#-EOL-#-\"";
		try {
			file_input_stream = new FileInputStream(file);
			Scanner scan = new Scanner(file_input_stream).useDelimiter(eol);
			String firstLine= scan.nextLine();
			LOGGER.log(Level.FINER, "Header : {0}",firstLine);
			addToList(list, firstLine);
			while (scan.hasNext()) {
				String str = scan.next();
				addToList(list, str);
				LOGGER.log(Level.FINER, "Log record : {0}",str);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while reading file as List", e);
		} finally {
			closeStream(file_input_stream);
		}
		return list;
	}

	/**
	 * Drops null and empty records and strips one leading newline left behind by the delimiter; a
	 * record starting with '#' after trimming is split line by line instead of added whole.
	 */
	private static void addToList(List list,String line) {
		if(line == null || ("").equals(line)){
			return;
		}
		if('\n' == line.charAt(0)){
			line = line.substring(1);
		}
		if(line.trim().startsWith("#")) {
			addIfNotCommentToList(list, line);
			return;
		}
		list.add(line);
	}

	/**
	 * Walks newline positions by index; when no newline is left, start is set past the end to stop
	 * the loop. Example: "#c\nx\n\ny" adds "x" and "y", skipping the comment and the blank line.
	 */
	private static void addIfNotCommentToList(List list, String line) {
		int start = 0;
		int end = line.indexOf("\n");
		int length = line.length();
		while(start <= length) {
			String currentLine;
			if(end == -1) {
				currentLine = line.substring(start,length);
				start = length+1;
			}
			else {
				currentLine = line.substring(start,end);
				start = end+1;
			}
			end = line.indexOf("\n",start);
			if(currentLine.trim().startsWith("#") || ("").equals(currentLine)) {
				continue;
			}
			list.add(currentLine);
		}
	}

	/**
	 * Null is a no-op; flush failures propagate.
	 */
	public static void flush(OutputStream out) throws IOException {
		if (out == null) {
			return;
		}
		out.flush();
	}

	/**
	 * Replaces every literal "${user.home}" with the value from CommonUtil.getUserHomeDir; other
	 * placeholders are left as they are.
	 */
	public static String replaceUserHome(String input) {
		String userhome = CommonUtil.getUserHomeDir();
		return input.replace("${user.home}", userhome);
	}

	public static JSONObject readFileAsJson(String filePath) throws Exception {
		return new JSONObject(new File(filePath));
	}

	public static JSONArray readFileAsJSONArray(String filePath) throws Exception {
		return new JSONArray(new File(filePath));
	}

	/**
	 * Custom SnakeYAML constructor that, after each mapping is built, adds a "_dev_file" entry
	 * holding fileName to any mapping whose key entry is non-null, nested mappings included. If
	 * such a mapping already had "_dev_file", fileKeyFound is set and the value is overwritten.
	 * Example: with key "logtype", {logtype: x} becomes {logtype: x, _dev_file: fileName}.
	 */
	static class FileNameConstructor extends Constructor {
		private String fileName;
		private String key;
		/**
		 * Starts false for each new constructor and is read by parseYAML after load to add the
		 * "_dev_fileKeyExists" marker.
		 */
		private boolean fileKeyFound;
		public FileNameConstructor(String fileName, String key, LoaderOptions opt) {
			super(opt);
			this.fileName = fileName;
			this.key = key;
		}
		/**
		 * The parent step runs first so the mapping is fully populated before the key lookup; a
		 * missing key or a null value leaves the mapping untouched.
		 */
		@Override
		public void constructMapping2ndStep(MappingNode node, Map<Object, Object> mapping) {
			super.constructMapping2ndStep(node, mapping);
			Object obj = mapping.get(key);
			if(obj == null) {
				return;
			}
			if(mapping.containsKey("_dev_file")) {
				fileKeyFound = true;
			}
			mapping.put("_dev_file", fileName);
		}
	}

	public static boolean isFileExist(String zipFileSrcLoc) {
		File file = new File(zipFileSrcLoc);
		return file.exists();
	}

	/**
	 * Each path is attempted; a failed delete is only logged and the loop continues, and the
	 * method returns true once the loop ends.
	 */
	public static boolean deleteFile(Collection<String> files) {
		if(files.size() >=0) {
			for (String filepath : files) {
				File file = new File(filepath);
				if(!file.delete()) {
					LOGGER.log(Level.INFO, "File deletion failed ({0})", file.getName());
				}
			}
			return true;
		}
		LOGGER.log(Level.INFO, "Skipping deletion, passed empty map");
		return false;
	}

	/**
	 * Keeps the latestNoOfDirToKeep most recently modified entries and deletes the rest with
	 * deleteDir, files included. Example: five entries with keep 2 deletes the three oldest; keep
	 * 0 deletes all; keep at or above the count deletes none.
	 */
	public static void deleteOldDirs(File dir, int latestNoOfDirToKeep) {
		if (dir == null || !dir.exists() || dir.isFile()) {
			return ;
		}
		File[] containFiles = dir.listFiles();
		if (containFiles.length == 0) {
			return ;
		}
		// Arrays.asList wraps the array, so sorting reorders containFiles in place.
		List<File> sortedFiles = Arrays.asList(containFiles);
		Collections.sort(sortedFiles, new Comparator<File>() {
			@Override
			public int compare(final File f1, final File f2) {
				// Comparing f2 to f1 sorts newest first, so index 0 is the latest entry.
				return new Long(f2.lastModified()).compareTo(new Long(f1.lastModified()));
			}
		});
		File currentProcessingFile = null;
		for (int i = latestNoOfDirToKeep; i < sortedFiles.size(); i++)
		{
			try {
				currentProcessingFile = sortedFiles.get(i);
				deleteDir(currentProcessingFile);
				LOGGER.log(Level.INFO, "Old Dir {0} deleted successfully", currentProcessingFile);
			} catch (Exception e) {
				// Each entry is deleted in its own try, so one failure is logged and the loop goes
				// on to the next.
				String errorMsg = "Error while deleting file "+currentProcessingFile.getPath();
				LOGGER.log(Level.INFO, errorMsg, e);
			}
		}
	}
	
}
