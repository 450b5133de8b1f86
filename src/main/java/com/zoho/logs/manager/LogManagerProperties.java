/*
 * Holds one log manager connection's settings: endpoints and ports, identity values, the reader,
 * writer and queue wiring, the TLS engine, key data and a running write status. Several getters
 * fall back to AgentConf when their own field is unset, so an instance can be filled sparsely and
 * leave the rest to the agent configuration. The reader and queue flags read as true until set.
 * getPropertiesMap collects the non-null values into a map, and toString prints that map.
 */
package com.zoho.logs.manager;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.manager.agent.AgentConf;
import com.zoho.logs.manager.communication.LogChannel;
import com.zoho.logs.manager.queue.LogQueue;
import com.zoho.logs.manager.reader.LogReader;
import com.zoho.logs.manager.writer.LogWriter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLEngine;

public class LogManagerProperties implements Cloneable {

	private String logManagerConfPath = null;
	private SSLEngine sslEngine = null;
	private LogChannel logChannel=null;
	private Boolean isReaderNeeded=null;
	/**
	 * Boxed so that null means "never set"; isReaderNeeded() and isQueueNeeded() turn null into
	 * true.
	 */
	private Boolean isQueueNeeded=null;
	private String host=null;
	/**
	 * Null means unset, and only then does getPort consult agentConf; once setPort is called the
	 * fallback is never used again.
	 */
	private Integer port=null;
	private String orgID=null;
	private String serviceName=null;
	private String logType=null;
	private Long serviceID=null;
	private Integer remotePort=null;
	/**
	 * getLocalPort unboxes this into an int, so calling it before setLocalPort throws
	 * NullPointerException.
	 */
	private Integer localPort=null;
	private Long connectionID=null;
	private Long logTypeConnectionID=null;
	private String header=null;
	private List<LogReader> readerList=null;
	private List<LogWriter> writerList=null;
	private boolean isAgentWriter = false;
	private LogQueue queue=null;
	/**
	 * When non-null, this is the source for the fallbacks of service name, log type, host, port
	 * and auth token, and it gates the static AgentConf lookups for account, IP address and org
	 * id.
	 */
	private AgentConf agentConf=null;
	private JSONObject keyJSON = null;
	private String account = null;
	private String ipAddress = null;
	/**
	 * Starts as an empty array rather than null, so getServerIPList returns a usable array until
	 * it is replaced.
	 */
	private JSONArray serverIPList = new JSONArray();
	private Integer rotationIntervalInMinutes=null;
	/**
	 * Running total of the deltas passed to updateWriteStatus, cleared each time getWriteStatus
	 * reads it.
	 */
	private int writeStatus =0;
	
	/**
	 * Keys under which getPropertiesMap stores each value.
	 */
	private static final String HOST="host";
	private static final String PORT="port";
	private static final String CHANNEL="channel";
	private static final String ACCOUNT="account";
	private static final String IP_ADDRESS="ip_address";
	private static final String LOG_TYPE="log_type";
	private static final String SERVICE_NAME="service_name";
	private static final String ORGID="orgId";
	private static final String ISREADERNEEDED="isReaderNeeded";
	private static final String ISQUEUENEEDED="isQueueNeeded";
	private static final String SERVICE_ID="service_id";
	private static final String REMOTE_PORT="remote_port";
	private static final String LOCAL_PORT="local_port";
	private static final String HEADER="header";
	private static final String READER_LIST="readersList";
	private static final String WRITER_LIST="writersList";
	
	public void setLogManagerConfPath(String confPath){
		this.logManagerConfPath = confPath;
	}
	
	public String getLogManagerConfPath(){
		return this.logManagerConfPath;
	}
	
	public void setAgentConf(AgentConf agentConf){
		this.agentConf=agentConf;
	}
	
	public AgentConf getAgentConf(){
		return this.agentConf;
	}
	
	public void setServiceName(String serviceName){
		this.serviceName=serviceName;
	}
	public String getServiceName(){
		if(serviceName ==null && agentConf!=null) {
			return agentConf.getServiceName();
		}
		return this.serviceName;
	}
	
	public void setServiceID(Long serviceID){
		this.serviceID=serviceID;
	}
	
	public Long getServiceID(){
		return this.serviceID;
	}
	
	public void setAccount(String account){
		this.account=account;
	}
	public String getAccount(){
		// The fallback value comes from a static AgentConf method, but it is used only when an
		// instance agentConf is set.
		if(account == null && agentConf !=null) {
			return AgentConf.getAccount();
		}
		return this.account;
	}
	
	public void setIpAddress(String ipAddress){
		this.ipAddress=ipAddress;
	}
	public String getIpAddress(){
		if(ipAddress == null && agentConf!=null) {
			return AgentConf.getIpAddress();
		}
		return this.ipAddress;
	}
	
	public void setLogType(String logType) {
		this.logType = logType;
	}
	
	public String getLogType() {
		if(logType == null && agentConf!=null) {
			return agentConf.getLogType();
		}
		return this.logType;
	}
	
	/**
	 * There is no null check and no fallback, so agentConf must be set before this is called.
	 */
	public String getAuthToken() {
		return agentConf.getToken();
	}
	
	public LogChannel getLogChannel(){
		return this.logChannel;
	}
	
	/**
	 * Reads the static AgentConf.globalConf, independent of this instance's agentConf.
	 */
	public String getKeyStoreFilePath() {
		return AgentConf.globalConf.getKeyStoreFilePath();
	}
	
	public void setLogChannel(LogChannel channel){
		this.logChannel=channel;
	}
	
	public void setOrgId(String orgID){
		this.orgID=orgID;
	}
	
	public String getOrgId(){
		if(orgID ==null && agentConf !=null){
			return AgentConf.getOrgId();
		}
		return this.orgID;
	}
	
	public void setHost(String host){
		this.host = host;
	}
	
	public String getHost(){
		// This uses StringUtil.isEmpty instead of the plain null test the other fallbacks use.
		if(StringUtil.isEmpty(host) && agentConf !=null){
			return agentConf.getHost();
		}
		return this.host;
	}
	
	public void setPort(int port){
		this.port = port;
	}
	
	public Integer getPort(){
		if(port == null && agentConf !=null ){
			return agentConf.getPort();
		}
		return this.port;
	}
	
	public void setHeader(String header){
		this.header= header;
	}
	
	public String getHeader(){
		return this.header;
	}
	
	public void setLocalPort(int localPort){
		this.localPort= localPort;
	}
	
	public int getLocalPort(){
		return this.localPort;
	}
	
	public void setRemotePort(int remotePort){
		this.remotePort= remotePort;
	}
	
	public Integer getRemotePort(){
		return this.remotePort;
	}
	
	public void setQueue(LogQueue queue){
		this.queue= queue;
	}
	
	public LogQueue getQueue(){
		return this.queue;
	}
	
	/**
	 * Returns Boolean rather than boolean, but the null case is replaced by true, so callers never
	 * see null from here.
	 */
	public Boolean isReaderNeeded(){
		if( this.isReaderNeeded == null ){
			return true;
		}
		return isReaderNeeded;
	}
	
	public void setIsReaderNeeded(Boolean isReaderNeeded){
		this.isReaderNeeded= isReaderNeeded;
	}
	
	public void setReadersList(List<LogReader> readerList){
		this.readerList= readerList;
	}
	
	public List<LogReader> getReadersList(){
		return this.readerList;
	}
	
	public List<LogWriter> getWritersList(){
		return this.writerList;
	}
	
	public void setWritersList(List<LogWriter> writerList){
		this.writerList=writerList;
	}
	
	public void setIsAgentWriter(boolean isAgentWriter){
		this.isAgentWriter = isAgentWriter;
	}
	
	public boolean isAgentWriter(){
		return this.isAgentWriter;
	}
	
	public void setIsQueueNeeded(Boolean isQueue){
		this.isQueueNeeded=isQueue;
	}
	
	public Boolean isQueueNeeded(){
		if( this.isQueueNeeded == null ){
			return true;
		}
		return isQueueNeeded;
	}
	
	public Long getConnectionID() {
		return connectionID;
	}

	public void setConnectionID(Long connectionID) {
		this.connectionID = connectionID;
	}
	
	
	public Long getLogTypeConnectionID() {
		return logTypeConnectionID;
	}

	public void setLogTypeConnectionID(Long logTypeConnectionID) {
		this.logTypeConnectionID = logTypeConnectionID;
	}
	
	public void setRotationIntervalInMinutes(Integer minutes){
		this.rotationIntervalInMinutes=minutes;
	}
	
	public Integer getRotationIntervalInMinutes(){
		return this.rotationIntervalInMinutes;
	}
	
	/**
	 * Object.clone makes a shallow copy, so the lists, queue, channel, SSLEngine and JSON objects
	 * are shared with the copy, and writeStatus carries its current total.
	 */
	@Override
	public LogManagerProperties clone() throws CloneNotSupportedException{
		return(LogManagerProperties) super.clone();
	}
	
	/**
	 * Host, port, account, IP address, log type and service name go through their getters, so they
	 * include agentConf fallbacks. The remaining entries read fields directly: org id is left out
	 * when only agentConf supplies it, and the two flags appear only when set explicitly, never as
	 * their defaulted true. For example, with only host "h" set and no agentConf, the map is
	 * {host=h}.
	 */
	public Map getPropertiesMap(){
		Map<Object,Object> map = new HashMap<Object,Object>();
		
		LogManagerProperties.putInPropertyMapIfValueNotNull(map,LogManagerProperties.HOST,this.getHost());
		LogManagerProperties.putInPropertyMapIfValueNotNull(map,LogManagerProperties.PORT,this.getPort());
		LogManagerProperties.putInPropertyMapIfValueNotNull(map,LogManagerProperties.ACCOUNT,this.getAccount());
		LogManagerProperties.putInPropertyMapIfValueNotNull(map,LogManagerProperties.IP_ADDRESS,this.getIpAddress());
		LogManagerProperties.putInPropertyMapIfValueNotNull(map,LogManagerProperties.LOG_TYPE,this.getLogType());
		LogManagerProperties.putInPropertyMapIfValueNotNull(map,LogManagerProperties.SERVICE_NAME,this.getServiceName());
		LogManagerProperties.putInPropertyMapIfValueNotNull(map,LogManagerProperties.ORGID,this.orgID );
		LogManagerProperties.putInPropertyMapIfValueNotNull(map,LogManagerProperties.HEADER,this.header);
		LogManagerProperties.putInPropertyMapIfValueNotNull(map,LogManagerProperties.CHANNEL,this.logChannel);
		LogManagerProperties.putInPropertyMapIfValueNotNull(map,LogManagerProperties.ISREADERNEEDED,this.isReaderNeeded);
		LogManagerProperties.putInPropertyMapIfValueNotNull(map,LogManagerProperties.ISQUEUENEEDED,this.isQueueNeeded);
		LogManagerProperties.putInPropertyMapIfValueNotNull(map,LogManagerProperties.SERVICE_ID,this.serviceID);
		LogManagerProperties.putInPropertyMapIfValueNotNull(map,LogManagerProperties.REMOTE_PORT,this.remotePort);
		LogManagerProperties.putInPropertyMapIfValueNotNull(map,LogManagerProperties.LOCAL_PORT,this.localPort);
		LogManagerProperties.putInPropertyMapIfValueNotNull(map,LogManagerProperties.READER_LIST,this.readerList);
		LogManagerProperties.putInPropertyMapIfValueNotNull(map,LogManagerProperties.WRITER_LIST,this.writerList);
		
		return map;
	}
	
	/**
	 * Skipping nulls means an unset property produces no key at all, rather than a key with a null
	 * value; the returned map is the same one passed in.
	 */
	private static Map putInPropertyMapIfValueNotNull(Map<Object,Object> map,Object key,Object value){
		if(value != null){
			map.put(key,value);
		}
		return map;
	}
	
	@Override
	public String toString(){
		// The map is rebuilt on every call, so the printed values reflect the current fields and
		// agentConf fallbacks.
		return "LogManagerProperties : "+getPropertiesMap();
	}
	
	public void setKeyJSON(JSONObject keyJSON) {
		this.keyJSON = keyJSON;
	}

	public JSONObject getKeyJSON() {
		return this.keyJSON;
	}
	
	public void setServerIPList(JSONArray serverIPList){
		this.serverIPList=serverIPList;
	}
	
	public JSONArray getServerIPList(){
		return serverIPList;
	}

	public SSLEngine getSslEngine() {
		return sslEngine;
	}

	public void setSslEngine(SSLEngine sslEngine) {
		this.sslEngine = sslEngine;
	}
	
	/**
	 * Adds a delta to the running total; for example, updates of 2 and -1 make the next
	 * getWriteStatus return 1, and the one after that return 0.
	 */
	public void updateWriteStatus(int status){
		writeStatus+=status;
	}
	
	/** Returns the accumulated write status and resets it to zero. */
	public int getWriteStatus(){
		int tmpStatus=writeStatus;
		writeStatus=0;
		return tmpStatus;
	}

	
}
