/*
 * Checks configuration files packed inside archives and returns a JSON verdict with isValid,
 * message and level keys. The input JSON maps each archive path to file kinds, and each kind to
 * entry paths inside that archive. validate opens each archive as a zip file system and reads
 * every listed entry. Each logging.properties entry that registers the application log handler
 * must build an AgentConfig. Error texts are concatenated into one message, and isValid never
 * returns to true once a check fails. The static initializers build an XPath and a DocumentBuilder
 * with external entities and DTD loading switched off, which the XML helpers use to read web.xml
 * filter nodes.
 */
package com.zoho.logs.logclient.validator;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.logclient.filter.AccessLogFilter;
import com.zoho.logs.logclient.logger.ApplicationLogHandler;
import com.zoho.logs.logclient.v2.config.AgentConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AgentConfigurationValidator 
{
	/**
	 * Keys looked up in a parsed logging.properties map, and the handler class name searched for
	 * in their values.
	 */
	static class LoggingPropertiesConfigurations {

		public static final String ROOTHANDLER_KEY = ".handlers";
		public static final String HANDLER_DECLARATION_KEY = "handlers";
		public static final String APPLICATION_LOG_HANDLER_CLASS = ApplicationLogHandler.class.getName();
	}

	private enum Configuration{
		LOGGING_PROPERTIES("logging.properties"), WEB_XML("web.xml");
		
		private String fileName;
		Configuration(String name)
		{
			this.fileName=name;
		}
		/**
		 * Match is exact and case-sensitive; any other key, such as "app.properties", falls back
		 * to LOGGING_PROPERTIES, so its entries are checked as logging.properties files.
		 */
		public static Configuration getConfType(String type)
		{
			for(Configuration conf:values())
			{
				if(conf.fileName.equals(type))
				{
					return conf;
				}
			}
			return LOGGING_PROPERTIES;
		}
	}

	private static XPath xpath = XPathFactory.newInstance().newXPath();
	private static DocumentBuilder builder;
	static {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		// Keep external entities and DTDs from being resolved while parsing
		try
		{
			// If the parser rejects one of these features, the remaining setFeature calls in this
			// block are skipped and the exception is swallowed, but entity expansion is still
			// turned off below.
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e)
		{
		}
		builderFactory.setExpandEntityReferences(false);
		try 
		{
			builder = builderFactory.newDocumentBuilder();
		} 
		catch (ParserConfigurationException e) 
		{
			// should not happen
		}
	}

	/**
	 * Allowed init-param names for the access log filter; validateXml reports every other name.
	 */
	private static ArrayList<String> validInitParams;
	static{
		validInitParams=new ArrayList<String>();
		validInitParams.add("headersAsField");
	}
	public static void main(String[] args) throws Exception
	{
		// Both paths are required, so a missing output path fails before any file is read.
		if(args.length<2)
		{
			throw new Exception("Two arguments required. Argument 1: File Path for list of configuration file. Argument 2: File Path to write response");
		}
		JSONObject content=validate(args[0]);
		IOUtil.writeFile(args[1], content.toString());
	}
	
	/**
	 * Sample List of Json object
	 * 
	 * <p>{"/path/to/app.zip":{"logging.properties":["WEB-INF/classes/logging.properties"],"web.xml":["WEB-INF/web.xml"]}}
	 * @param configurationFilesList Json Object that contains list of files with location
	 * @return Json Object that contains validation status
	 */
	public static JSONObject validate(String configurationFilesList)
	{

		// Starts true, and any failed check or exception sets it false for the rest of the run.
		boolean isValid=true;
		String message="";
		try 
		{
			JSONObject configurationFilesAndLocation=IOUtil.readFileAsJson(configurationFilesList);
			Iterator<String> zipLocations=configurationFilesAndLocation.keys();
			while(zipLocations.hasNext())
			{
				FileSystem fs = null;
				try
				{	
					String zipFile=zipLocations.next();
					JSONObject fileLocation=configurationFilesAndLocation.getJSONObject(zipFile);
					Iterator<String> configurationFiles=fileLocation.keys();
					Path zipfile=Paths.get(zipFile);
					// The archive's file system is closed in the finally block even when reading
					// an entry throws; such an exception still ends processing of all later
					// archives through the outer catch.
					fs = FileSystems.newFileSystem(zipfile, null);
					while(configurationFiles.hasNext())
					{
					
						String configurationFile=configurationFiles.next();
						Configuration conf=Configuration.getConfType(configurationFile);
						JSONArray filePaths=fileLocation.getJSONArray(configurationFile);
						for(int i=0;i<filePaths.length();i++)
						{
							String filePath=filePaths.getString(i);
							Path entry=fs.getPath(filePath);
							InputStream is=Files.newInputStream(entry);
							// Only LOGGING_PROPERTIES entries are checked; web.xml entries fall to
							// default and add nothing to the message.
							switch(conf)
							{

								case LOGGING_PROPERTIES:
									String loggingPropertiesValidation = validateLoggingProperties(IOUtil.getLoadedPropertiesMap(is));								
									if(loggingPropertiesValidation !=null) {
										isValid=false;
										// Messages are appended with no separator, so two failing
										// files give their texts run together.
										message+=loggingPropertiesValidation;
									}
									break;
							default:
								break;
							}

						}
					}
				
				}
				finally
				{
					IOUtil.close(fs);
				}
			}
			// With no failures the message is replaced by a fixed success text; otherwise a
			// pointer to the logging.properties manual is appended once at the end.
			if(StringUtil.isEmpty(message)) {
				message="Configuration is Valid";
			}
			else {
				message+=" Check this manual for complete info on our new logging.properties configuration https://manual.example/logagent/article/logging-properties";
			}
		}
		catch(Exception e)
		{
			// The exception text follows any messages already gathered, and the manual pointer is
			// not added on this path.
			isValid=false;
			// e.g. a listed archive or entry that does not exist
			message+=e;
		}
		JSONObject response=new JSONObject();
		response.put("isValid", isValid);
		response.put("message", message);
		response.put("level", "INFO");
		return response;
	}

	/**
	 * Returns null when the file is valid or does not register the application log handler, either
	 * as a named handler or under ".handlers"; otherwise returns the AgentConfig construction
	 * error message, or the exception text when it has no message.
	 */
	private static String validateLoggingProperties(Map<String, String> content) 
	{
		String handlerMapping = content.get(LoggingPropertiesConfigurations.HANDLER_DECLARATION_KEY);
		String rootHandlerMapping = content.get(LoggingPropertiesConfigurations.ROOTHANDLER_KEY);
		// contains is a substring test, so a comma-separated handler list that includes the class
		// name anywhere matches.
		if ((handlerMapping!=null && handlerMapping.contains(LoggingPropertiesConfigurations.APPLICATION_LOG_HANDLER_CLASS)) 
				|| (rootHandlerMapping!=null && rootHandlerMapping.contains(LoggingPropertiesConfigurations.APPLICATION_LOG_HANDLER_CLASS)))
		{
			try
			{
				// Building the config is the check itself; the object is discarded and only its
				// exception matters.
				new AgentConfig(content);
			}
			catch(Exception e)
			{
				return e.getMessage() != null ? e.getMessage() : e.toString();
			}
		}
		return null;
	}

	/**
	 * Returns (true, []) unless an access log filter declares an unlisted init-param; for params
	 * headersAsField and foo it returns (false, ["foo"]). An exception ends the walk early and
	 * returns what was collected so far.
	 */
	private static Tuple<Boolean, List<String>> validateXml(NodeList filters)
	{
		List<String> unSupportedParams=new ArrayList<String>();
		boolean isValid=true;
		try 
		{

			for(int i=0;i<filters.getLength();i++)
			{
				// Text and comment nodes in the list are skipped; only elements can hold a
				// filter-class.
				if(filters.item(i) instanceof Element)
				{
					Element node=(Element)filters.item(i);
					if(AccessLogFilter.class.getName().equals(getTagValue("filter-class", node)))
					{
						NodeList initParams=(node).getElementsByTagName("init-param");
						for(int j=0;j<initParams.getLength();j++)
						{
							Element initParam=(Element) (initParams.item(j));
							String key=getTagValue("param-name", initParam);
							if(!validInitParams.contains(key))
							{
								unSupportedParams.add(key);
								isValid=false;
							}
						}
					}
				}
			}
		} 
		catch (Exception e)
		{
		}
		return new Tuple<Boolean, List<String>>(isValid, unSupportedParams);
	}
	
	private static String getTagValue(String tag, Element element) 
	{
		// Finds the first descendant with this tag at any depth and returns its first child's
		// value, for example "headersAsField" from a param-name element holding that text; a
		// missing tag gives null.
		Node tagNode = element.getElementsByTagName(tag).item(0);
		if (tagNode == null) 
		{
			return null;
		}
		NodeList nodeList = tagNode.getChildNodes();
		Node node = (Node) nodeList.item(0);
		return node.getNodeValue();
	}

	public static Node createNodeFromXMLString(String xml) throws SAXException, IOException
	{
		// The string is parsed as characters, so no byte encoding is applied to it.
		return builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();

	}

}
