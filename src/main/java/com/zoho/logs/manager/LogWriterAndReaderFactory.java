package com.zoho.logs.manager;

import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.manager.reader.LogReader;
import com.zoho.logs.manager.reader.NIOSocketReader;
import com.zoho.logs.manager.reader.ReaderConf;
import com.zoho.logs.manager.reader.TailReader;
import com.zoho.logs.manager.util.ServerUtil;
import com.zoho.logs.manager.writer.BinaryFileWriter;
import com.zoho.logs.manager.writer.DiscardMessageWriter;
import com.zoho.logs.manager.writer.FileWriter;
import com.zoho.logs.manager.writer.FileWriterConf;
import com.zoho.logs.manager.writer.LogDataFormatter;
import com.zoho.logs.manager.writer.LogWriter;
import com.zoho.logs.manager.writer.MultiplexedSocketWriter;
import com.zoho.logs.manager.writer.SimulatorSysLogWriter;
import com.zoho.logs.manager.writer.SimulatorSysLogWriterConf;
import com.zoho.logs.manager.writer.SocketWriter;
import com.zoho.logs.manager.writer.SocketWriterConf;
import com.zoho.logs.manager.writer.UploadBinaryFileWriter;
import com.zoho.logs.manager.writer.UploadCompressedBinaryFileWriter;
import com.zoho.logs.manager.writer.WriterConf;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds log writers and readers from the entries of the log manager conf map. Writer entries are
 * keys starting with "writer", reader entries are keys starting with "reader", and each value must
 * be a Map. Some implementations are named only as strings and loaded by reflection, so they are
 * resolved at run time rather than when this class compiles.
 */
public class LogWriterAndReaderFactory {

	/*Get logger object.*/
	private static final Logger LOGGER = Logger.getLogger(LogWriterAndReaderFactory.class.getName());

	/* Writer and reader classes that are loaded by reflection.*/
	private static final String KAFKA_WRITER_CLASS = "com.zoho.logs.manager.writer.KafkaWriter";
	/**
	 * Loaded by name only when the "syslog" type is chosen; if the class is not on the classpath,
	 * Class.forName throws ClassNotFoundException at that point.
	 */
	private static final String SYSLOG_WRITER_CLASS = "com.zoho.logs.multimaster.udp.SyslogWriter";
	/**
	 * Loaded by name only for the "syslog5424" type, with the same run-time lookup as the syslog
	 * writer.
	 */
	private static final String SYSLOG5424_WRITER_CLASS = "com.zoho.logs.multimaster.udp.Syslog5424Writer";

	/**
	 * Loaded by name only for the "multi_socket" writer type and built with the base WriterConf.
	 */
	private static final String MULTISOCKET_WRITER_CLASS = "com.zoho.logs.tail.MultiSocketWriter";

	/**
	 * Loaded by name only for the "multi_socket_nio" reader type.
	 */
	private static final String MULTISOCKET_READER_NIO_CLASS = "com.zoho.logs.tail.MultiSocketReader";

	/**
	 * This method is used to get writer configuration based on logmanagerconf writer section.
	 * @param logConf
	 * @param logHeaderConf
	 * @return
	 */
	private static List<Map[]> getWriters(Map<Object, Object> logConf, LogHeaderConf logHeaderConf) {

		//STEP 1: initialize writer list with initial size.
		List<Map[]> writerList = new ArrayList<Map[]>(10);

		/*Holds writer name.*/
		String writerPrefix = "writer";

		/*Each log manager conf properties section will be loaded here.*/
		for (Map.Entry<Object, Object> entry : logConf.entrySet()) {

			// Keys are converted with toString, so non-string keys are allowed. Any key that
			// merely starts with "writer" is taken as a writer entry, and its value must be a Map
			// or the cast below throws ClassCastException.
			String propertyName = entry.getKey().toString();
			
			//Validate current property is writer or not.
			if (!propertyName.startsWith(writerPrefix)) {
				/*If conf is not for writer, then skip it and check next configuration.*/
				continue;
			}

			/*Initialize single configuration of writer; index 0 is the primary, 1..size are secondaries.*/
			Map[] writers = new Map[logConf.size() + 1];

			/*Get writer from properties.*/
			Map writerMap = (Map) entry.getValue();
			/*Get secondary writer map based on name.*/
			String secondaryWriterName = propertyName.replace(writerPrefix, "secondary");
			
			/*index 0 is primary writer..so assign primary conf to secondary map.*/
			writers[0] = writerMap;
			
			/*Look up secondary configurations for each index up to the conf size.
			 * For a writer configured as writer_1, secondary writer confs are
			 * configured using names like secondary_1_1, secondary_1_2 and so on.*/
			for (int i = 1; i <= logConf.size(); i++) {
				/*Add each secondary conf to writers..and validate writer conf has mentioned or not for each index.*/
				if (logConf.get(secondaryWriterName + "_" + i) != null) {
					// Secondary keys are derived by replacing every "writer" in the key with
					// "secondary", so writer_1 looks up secondary_1_1, secondary_1_2 and so on up
					// to logConf.size(). With 5 conf entries the array has 6 slots. Indexes
					// without a matching key stay null, so gaps are allowed and later code must
					// skip nulls.
					writers[i] = (Map) logConf.get(secondaryWriterName + "_" + i);
				}
			}
			
			
			/*Validate writer is to be enabled..*/
			if (StringUtil.isTrue(writers[0], "enabled", true) && validateService(writers[0], logHeaderConf.getServiceName())) {
				/*Valid writer is added to final container called writerlist.*/
				writerList.add(writers);
			} else {
				/*If any writer is not valid, then information has inserted here.*/
				LOGGER.log(Level.INFO, "{0} writer is not enabled in logmanager conf", writers[0]);
			}
		}
		// Order follows the conf map's iteration order. The list is empty when no writer entry is
		// enabled and valid for this service.
		return writerList;
	}

	
	
	/**
	 * This private method is to validate the service is test service or not.
	 * If it is test service, then validate the writer if test writer or not. 
	 * If both are test service and test writer, then only instatiate and write the log to writer.
	 * @param writerMap
	 * @param serviceName
	 * @return true or false
	 */
	private static boolean validateService(Map writerMap, String serviceName) {

		/*Validate property is available or not. If not, it will write the log for all services.
		 * If available, it should contain key with true as value.*/
		if(writerMap.containsKey("test_writer")) {

			/*The writer must be marked as test writer and the service must be a test service.*/
			if(StringUtil.isTrue(writerMap, "test_writer", false) && ServerUtil.isTestService(serviceName)) {
				// A writer marked "test_writer" is created only when both the flag is true and the
				// service is a test service.
				LOGGER.log(Level.INFO, "{0} is a test service, so creating the test writer", serviceName);
				return true;
			}
			// The key is present but the writer is not a usable test writer for this service, so
			// it is dropped even if "enabled" is true.
			return false;
			
		}else {
			// Without a "test_writer" key, the writer applies to every service.
			return true;
		}
	}

	/**
	 * This method returns list of writers based on availability of configuration.
	 * @param logManager
	 * @return
	 * @throws Exception
	 */
	static List<LogWriter> getWriters(LogManager logManager) throws Exception {

		//STEP 1: Initialize logwriter list.
		List<LogWriter> logWritersList = new ArrayList<LogWriter>();
		//STEP 2: Get writers from log manager configuration.
		List<Map[]> writerConfList = getWriters(logManager.getLogManagerConf().getLogManagerConfMap(), logManager.getLogHeaderConf());
		//STEP 3: Initialize and add writers to writers list based primary and secondary configuration.
		for (int i = 0; i < writerConfList.size(); i++) {
			//STEP 3.1: From writerConfList, it should get writers from each array and get logwriter based configured/available writers.
			Map[] writers = writerConfList.get(i);
			// Slot 0 is always the non-null primary map set in the private getWriters, so it is
			// built unconditionally.
			LogWriter logWriter = getLogWriter(writers[0], logManager);
			//STEP 3.2: From writers, it should validate each and ever secondary writer is configured or not.
			for (int j = 1; j < writers.length; j++) {
				// Null slots are the secondary indexes with no conf key, so they are skipped.
				if (writers[j] != null) {
					LogWriter secWriter = null;
					// The secondary is built before the host check, so constructor side effects
					// happen even when it is not attached.
					secWriter = getLogWriter(writers[j], logManager);
					// This is a substring test on "type", so a primary of "socket" matches a
					// secondary of "multiplex_socket". A missing "type" on either map throws
					// NullPointerException.
					if (writers[j].get("type").toString().contains(writers[0].get("type").toString())) {
						// A secondary of the same type family is attached only when
						// LogManagerUtil.isHostIp is false for its host.
						if (!LogManagerUtil.isHostIp(secWriter.getWriterConf().getHost())) {
							LOGGER.log(Level.INFO, "Secondary Writer {0} created successfully for {1}", new Object[] { secWriter.getUniqueKey(), logWriter.getUniqueKey() });
							logWriter.addSecondaryLogWriter(secWriter);
						}
					} else {
						// A secondary of a different type is attached without the host check.
						LOGGER.log(Level.INFO, "Secondary Writer {0} created successfully for {1}", new Object[] { secWriter.getUniqueKey(), logWriter.getUniqueKey() });
						logWriter.addSecondaryLogWriter(secWriter);
					}
				}
			}
			//STEP 3.3: Add created logwriter to logwriter list.
			logWritersList.add(logWriter);
		}
		//STEP 4: Return final logwriter list.
		return logWritersList;
	}
	/**
	 * This method is to instantiate LogWriter object based on the configured writer classes.
	 * @param writerConfMap
	 * @param logManager
	 * @return LogWriter
	 * @throws Exception
	 */
	public static LogWriter getLogWriter(Map writerConfMap, LogManager logManager) throws Exception {
		//STEP 1: Initialize logwriter.
		LogWriter writer = null;
		//STEP 2: Add common property into writerconf map.
		writerConfMap.putAll(logManager.getLogManagerProperties().getPropertiesMap());
		//STEP 3: Get values from writer configuration.
		String writerName = (String) writerConfMap.get("type");
		// Common manager properties were merged into this map just above with putAll. That changes
		// the caller's map, and a common key with the same name overwrites the writer's own value.
		// Resolution order is "class", then "file_class", then the built-in "type" names.
		String writerClass = (String) writerConfMap.get("class");
		// "file_class" is used only when "class" is empty, and it always gets a FileWriterConf.
		String fileWriterClass = (String) writerConfMap.get("file_class");
		// "conf_class" applies only on the "class" path; the built-in types choose their own conf
		// class.
		String writerConfClass = (String) writerConfMap.get("conf_class");
		//STEP 4: Get logwriter object based on writer name and class.
		if(StringUtil.isNotEmpty(writerClass)) {
			//STEP4.1: If writer class name is configured, then load the class using writer name.
			writer = getLogWriter(writerName, writerClass, logManager, writerConfMap, writerConfClass);
		}else if(StringUtil.isNotEmpty(fileWriterClass)) {
			//STEP4.2: If file writer class is configured, then load the class using writer name and loadit as file writer.
			writer = getFileWriter(writerName, fileWriterClass, logManager, writerConfMap);
		}else if("file".equalsIgnoreCase(writerName)) {
			// File-based writer types all share FileWriterConf.
			WriterConf writerConf = new FileWriterConf(logManager, writerConfMap);
			writer = new FileWriter(logManager, writerConf);
		}else if("file_binary".equalsIgnoreCase(writerName)) {
			WriterConf writerConf = new FileWriterConf(logManager, writerConfMap);
			writer = new BinaryFileWriter(logManager, writerConf);
		}else if ("upload_file".equalsIgnoreCase(writerName)) {
			WriterConf writerConf = new FileWriterConf(logManager, writerConfMap);
			writer = new UploadBinaryFileWriter(logManager, writerConf);
		}else if ("compressed_upload_file".equalsIgnoreCase(writerName)) {
			WriterConf writerConf = new FileWriterConf(logManager, writerConfMap);
			writer = new UploadCompressedBinaryFileWriter(logManager, writerConf);
		}else if("multiplex_socket".equalsIgnoreCase(writerName)){
			WriterConf writerConf = new SocketWriterConf(logManager, writerConfMap);
			writer = new MultiplexedSocketWriter(logManager, writerConf);
		}else if("socket".equalsIgnoreCase(writerName)){
			WriterConf writerConf = new SocketWriterConf(logManager, writerConfMap);
			writer = new SocketWriter(logManager, writerConf);
		}else if ("multi_socket".equalsIgnoreCase(writerName)) {
			// Reflection-loaded built-in types get the base WriterConf because no conf class is
			// passed.
			writer = getLogWriter(writerName, MULTISOCKET_WRITER_CLASS, logManager, writerConfMap);
		} else if ("kafka".equalsIgnoreCase(writerName)) {
			writer = getLogWriter(writerName, KAFKA_WRITER_CLASS, logManager, writerConfMap);
		} else if ("syslog".equalsIgnoreCase(writerName)) {
			writer = getLogWriter(writerName, SYSLOG_WRITER_CLASS, logManager, writerConfMap);
		} else if ("syslog5424".equalsIgnoreCase(writerName)) {
			writer = getLogWriter(writerName, SYSLOG5424_WRITER_CLASS, logManager, writerConfMap);
		
		}else if("syslog_simulator".equalsIgnoreCase(writerName)) {
			WriterConf writerConf = new SimulatorSysLogWriterConf(logManager, writerConfMap);
			writer = new SimulatorSysLogWriter(logManager, writerConf);
		}else if ("discardmessage".equalsIgnoreCase(writerName)) {
			WriterConf writerConf = new FileWriterConf(logManager, writerConfMap);
			writer = new DiscardMessageWriter(logManager, writerConf);
		}
		
		// The formatter is chosen from the created writer instance and set before return, so every
		// caller receives a writer that has a formatter.
		if (writer == null) {
			throw new IllegalArgumentException("No writer found for type " + writerName);
		}
		LogDataFormatter dataFormatter = LogManagerUtil.getLogDataFormatter(writer);
		writer.setDataFormatter(dataFormatter);
		return writer;
	}
    /**
     * This method is to load the logwriter based on configuration information.
     *
     */
	private static LogWriter getLogWriter(String writerName, String writerClassName, LogManager logManager, Map writerConfMap, String writerConfClassName) throws Exception {
		//STEP 1: Validate and load confobject and using that instantiate writerconf and logwriter.
		//STEP 1.1: Create writerconf object based on given configuration information.
		WriterConf writerConf;
		// The logged map includes the merged common properties.
		LOGGER.log(Level.INFO,"Writer {0} Loading Class {1} with WriterConf {2}",new Object [] { writerName, writerClassName, writerConfMap });
		// Without a conf class the base WriterConf is used.
		if (writerConfClassName == null) {
			writerConf = new WriterConf(logManager,writerConfMap);
		} else {
			LOGGER.log(Level.INFO,"Loading new class for WriterConf {0}", writerConfClassName);
			Class<?> writerConfObj = Class.forName(writerConfClassName);
			// getConstructor finds only a public (LogManager, Map) constructor; any other
			// signature throws NoSuchMethodException.
			Constructor<?> c = writerConfObj.getConstructor(LogManager.class, Map.class);
			// An exception thrown inside the constructor arrives wrapped in
			// InvocationTargetException.
			writerConf = (WriterConf) c.newInstance(logManager, writerConfMap);
		}
		LOGGER.log(Level.INFO,"Created WriterConf is {0}",writerConf);
		//STEP 1.2: Load the logwriter object based on configured class.
		return getLogWriter(writerClassName, logManager, writerConf);
	}
	/**
	 * Convenience overload that always uses the base WriterConf.
	 */
	private static LogWriter getLogWriter(String writerName, String writerClassName, LogManager logManager, Map writerConfMap) throws Exception {
		return getLogWriter(writerName, writerClassName, logManager, writerConfMap, null);
	}
	private static LogWriter getFileWriter(String writerName, String fileWriterClassName, LogManager logManager, Map writerConfMap) throws Exception {
		//STEP 1: Validate and load file conf object and using that instantiate writerconf and logwriter.
		//STEP 1.1: Create writerconf object based on given configuration information.
		LOGGER.log(Level.INFO,"Writer {0} Loading Class {1} with WriterConf {2}",new Object [] { writerName, fileWriterClassName, writerConfMap });
		// The conf type is fixed to FileWriterConf regardless of the loaded class.
		WriterConf writerConf = new FileWriterConf(logManager,writerConfMap);
		LOGGER.log(Level.INFO,"Created WriterConf is {0}",writerConf);
		//STEP 1.2: load the logwriter object based on configured class.
		return getLogWriter(fileWriterClassName, logManager, writerConf);
	}
	/**
	 * This method is to create the logwriter object using java reflection.
	 * @throws Exception
	 */
	public static LogWriter getLogWriter(String writerClassName, LogManager logManager, WriterConf writerConf) throws Exception {
		LogWriter writer;
		// The class must be on the classpath of this class's loader.
		Class<?> classObj = Class.forName(writerClassName);
		// The writer class needs a public (LogManager, WriterConf) constructor.
		Constructor<?> c = classObj.getConstructor(LogManager.class, WriterConf.class);
		// The cast fails with ClassCastException if the class does not extend LogWriter.
		writer = (LogWriter) c.newInstance(logManager, writerConf);
		return writer;
	}

	/**
	 * This method returns the readers specified in the LogManagerConf of the logManager
	 */
	static List<LogReader> getReaders(LogManager logManager) throws Exception {
		List<LogReader> logReadersList = new ArrayList<LogReader>();
		// Readers have no primary or secondary grouping; each conf map yields one reader.
		List readerConfList = getReaders(logManager.getLogManagerConf().getLogManagerConfMap());
		for (int i = 0; i < readerConfList.size(); i++) {
			// getLogReader returns null for an unknown type, and that null is still added to the
			// list.
			Map reader = (Map) readerConfList.get(i);
			LogReader logReader = getLogReader(reader, logManager);
			logReadersList.add(logReader);
		}
		return logReadersList;
	}

	/**
	 * This method is generated to get list of readers from logmanager conf.
	 * @param logManagerConf
	 * @return
	 */
	static List getReaders(Map<Object, Object> logManagerConf) {

		//STEP 1: Initialize reader list with initial size as 10.
		List readerList = new ArrayList(10);

		/*Holds reader name.*/
		String readerPrefix = "reader";

		/*Each log manager conf properties section will be loaded here.*/
		for (Map.Entry<Object, Object> entry : logManagerConf.entrySet()) {

			// The same prefix rule as for writers applies here; "enabled" defaults to true when
			// absent.
			String propertyName = entry.getKey().toString();
			//Validate current property is reader or not.
			if (propertyName.startsWith(readerPrefix)) {
				/*If valid reader conf available.*/
				Map reader = (Map) entry.getValue();

				/*To validate reader is enabled or not.*/
				if (StringUtil.isTrue(reader, "enabled", true)) {
					/*If enabled, then add it to reader list.*/
					readerList.add(reader);
				}
			}
		}
		return readerList;
	}

	/**
	 * This method is to get the single Log reader based on the configuration.
	 */
	private static LogReader getLogReader(Map readerConfMap, LogManager logManager) throws Exception {
		/*Initialize null value to reader.*/
		LogReader reader = null;
		ReaderConf readerConf = new ReaderConf(logManager, readerConfMap);

		// The reader conf is built before the type is checked, so a conf error surfaces even for
		// an unknown type.
		String readerName = (String) readerConfMap.get("type");

		if ("socket".equalsIgnoreCase(readerName)) {
			reader = new NIOSocketReader(logManager, readerConf);

		} else if ("tail".equalsIgnoreCase(readerName)) {
			reader = new TailReader(logManager, readerConf);

		}else if("multi_socket_nio".equalsIgnoreCase(readerName)) {
			reader = getLogReader(MULTISOCKET_READER_NIO_CLASS, readerConf, logManager);
		}

		// Returns null when "type" is missing or matches no known reader.
		return reader;
		
	}
	/**
	 * Needs a public (LogManager, ReaderConf) constructor and a class that extends LogReader.
	 */
	private static LogReader getLogReader(String readerClassName, ReaderConf readerConf, LogManager logManager) throws Exception {
		LogReader reader;
		Class<?> classObj = Class.forName(readerClassName);
		Constructor<?> c = classObj.getConstructor(LogManager.class, ReaderConf.class);
		reader = (LogReader) c.newInstance(logManager, readerConf);
		return reader;
	}
}
