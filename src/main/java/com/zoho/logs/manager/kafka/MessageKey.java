/*
 * Encodes a message's routing fields into one binary key and reads them back. The layout is a
 * version byte, org ID, log type, source, service ID and message format, followed by
 * length-prefixed account and IP strings and optional length-prefixed extra metadata. setData
 * writes this layout into the internal array. The two init methods compute where the
 * variable-length parts start, either from known lengths or by reading the length prefixes.
 * Getters decode fields lazily from the array and cache them until resetKeyComponents clears the
 * caches. A separate in-memory map holds metadata that is never written into the bytes.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.common.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageKey {

	private static final Logger LOGGER = Logger.getLogger(MessageKey.class.getName());
	
	/**
	 * Fixed offsets are VER 0, ORG 1, LT 9, SRC 17, SER 19 and MSG_FORMAT 27, so the account
	 * length prefix starts at 29. KNOWN_LEN is 37: 29 bytes of fixed fields plus the two 4-byte
	 * length prefixes for account and IP.
	 */
	private static final int B = 1, S = 2, I = 4, L = 8, KNOWN_LEN = B + (3 * L) + (2 * S) + (2 * I), VER_LOC = 0, ORG_LOC = VER_LOC + B, LT_LOC = ORG_LOC + L, SRC_LOC = LT_LOC + L, SER_LOC = SRC_LOC + S, MSG_FORMAT_LOC = SER_LOC + L;;
	private int accLoc, ipLoc, othLoc;

	private static final byte OLDVERSION = 1;
	private static final byte NEWVERSION = 2;
	private byte[] key;
	private Integer partId = 0;

	private long lastUsedtime  = DateUtil.getCurrentTimeMillis(); 
	private Long logTypeID;
	private Integer msgFormat;
	private Integer source;
	private Long serviceID;
	private Long orgID;
	private String orgIDAsString;
	private String account;
	private String ip;
	private JSONObject otherMetaJson;
	
	public static final String PARSERID = "parserid";
	public static final String STOREIP = "storeip";
	public static final String DATACENTER = "datacenter";
	
	public static final String DELIMITER = "delimiter";
	
	private OrgServiceLogType oslCacheKey = null;

	private Map<String, Object> nonSerializableMeta;
	
	public MessageKey(){}

	/**
	 * For example, with an account length of 2 and an IP length of 7, ipLoc = 29+4+2 = 35 and
	 * othLoc = 35+4+7 = 46.
	 */
	private void init(int accountLen, int ipLen, boolean resetNonSerializableMeta) {
		accLoc = MSG_FORMAT_LOC + S;
		ipLoc = accLoc + I + accountLen;
		othLoc = ipLoc + I + ipLen;
		resetKeyComponents(resetNonSerializableMeta);
	}
	
	public MessageKey(long orgID, long logtype, short messageFormat, short source, long serviceId) throws LogException {
		// Account and IP default to "*", and no extra metadata is written.
		this(NEWVERSION, orgID, logtype, messageFormat, source, serviceId, "*", "*", null);
	}
	
	public MessageKey(long orgID, long  logtype, short messageFormat, short source, long serviceId, String account, String ip, JSONObject otherMeta) throws LogException {
		this(NEWVERSION, orgID, logtype, messageFormat, source, serviceId, account, ip, otherMeta);
	}
	
	private MessageKey(byte version, long orgID, long  logtype, short messageFormat, short source, long serviceId, String account, String ip, JSONObject otherMeta) throws LogException {
		setData(version, orgID, logtype, messageFormat, source, serviceId, account, ip, otherMeta);
	}

	public MessageKey setData(long orgID, long  logtype, short messageFormat, short source, long serviceId, String account, String ip) throws LogException {
		return setData(NEWVERSION, orgID, logtype, messageFormat, source, serviceId, account, ip, null);
	}
	
	private MessageKey setData(int version, long orgID, long  logtype, short messageFormat, short source, long serviceId, String account, String ip, JSONObject otherMeta) throws LogException {

		// The metadata is serialized up front so its size can be included in the total length.
		byte[] otherMetaByteArr = otherMeta == null ? null : otherMeta.toByteArray();
		int accountLen = StringUtil.length(account), ipLen = StringUtil.length(ip);
		// With the example lengths of 2 and 7, len = 37+2+7 = 46; extra metadata adds 4 plus its
		// byte count.
		int len  = KNOWN_LEN + accountLen + ipLen + (otherMetaByteArr != null ? I + otherMetaByteArr.length : 0);
		LOGGER.log(Level.FINE,"Key length: {0} Source: {1}", new Object[]{len, source});
		
		// Keys over 1048576 bytes are rejected before any array is allocated.
		if(len > 1048576){
			throw new LogException(LogException.LogErrorCodes.SIZE_IS_GREATER_THAN_ALLOWED_VALUE, "Key length (" + len + ") is greater than allowed value ("+1048576+").");
		}

		// The array is reused only when the size matches exactly. A byte array obtained earlier
		// from toBytes is then overwritten in place.
		if(key == null || key.length != len) {
		key = new byte[len];

		}

		int pos = 0;
		// The write order must match the *_LOC constants: source comes before service ID, and
		// message format closes the fixed part.
		pos = ByteUtil.putByte(key, pos, (byte) version);
		pos = ByteUtil.putLong(key, pos, orgID);
		pos = ByteUtil.putLong(key, pos, logtype);
		pos = ByteUtil.putShort(key, pos, source);
		pos = ByteUtil.putLong(key, pos, serviceId);
		pos = ByteUtil.putShort(key, pos, messageFormat);
		pos = ByteUtil.putStringWithLength(key, pos, account);
		pos = ByteUtil.putStringWithLength(key, pos, ip);
		if(otherMetaByteArr != null) {
			pos = ByteUtil.putByteArrayWithLength(key, pos, otherMetaByteArr);
		}
		init(StringUtil.length(account), StringUtil.length(ip), Boolean.TRUE);
		return this;
	}
	
	/**
	 * On a server, the account and IP length prefixes are read to locate the IP and the metadata.
	 * Elsewhere, only othLoc is set, to the array end, which makes hasOtherMeta false.
	 */
	private void init(boolean resetNonSerializableMeta) {
		accLoc = MSG_FORMAT_LOC + S;
		if(CommonMMOrServerConf.confObj.isServer()){
			int aLen = ByteUtil.getInt(key, accLoc);
			ipLoc = accLoc + I + aLen;
			int iLen = ByteUtil.getInt(key, ipLoc);
			othLoc = ipLoc + I + iLen;
		}
		else{
			othLoc = key.length;
		}
		resetKeyComponents(resetNonSerializableMeta);
	}
	
	public MessageKey(byte[] data){
		setData(data, Boolean.TRUE);
	}
	
	public MessageKey setData(byte[] data, boolean resetNonSerializableMeta){
		// The caller's array is adopted by reference, not copied, so later changes through
		// setLogTypeID are visible to the caller.
		key = data;
		init(resetNonSerializableMeta);
		return this;
	}
	
	public byte getVersion(){
		return  key[VER_LOC];
	}
	
	public void setPartId(Integer partId) {
		this.partId = partId;
	}
	
	public Integer getPartId() {
		return partId;
	}
	
	public Long getOrgID(){
		if(orgID == null){
			orgID = ByteUtil.getLong(key, ORG_LOC);
		}
		return orgID;
	}
	
	public void setOrgIDString(String orgIdString) {
		this.orgIDAsString = orgIdString;
	}
	
	public String getOrgIDAsString() {
		if(orgIDAsString == null) {
			orgIDAsString = getOrgID().toString();
		}
		return orgIDAsString;
	}
	
	/**
	 * Updates both the cached value and the bytes at LT_LOC, so toBytes reflects the change.
	 */
	public void setLogTypeID(Long logTypeID) {
		this.logTypeID = logTypeID;
		ByteUtil.putLong(key, LT_LOC  , logTypeID);
	}
	
	public Long getLogTypeID(){
		if(logTypeID == null){
			logTypeID = ByteUtil.getLong(key, LT_LOC);
		}
		return logTypeID;
	}
	
	public Integer getMsgFormat() {
		//msgFormat here is of short type
		if(msgFormat == null)	{
			msgFormat = (int) ByteUtil.getShort(key, MSG_FORMAT_LOC);
		}
		return msgFormat;
	}
	
	public Integer getSource(){
		if(source == null){
			source = (int) ByteUtil.getShort(key, SRC_LOC);
		}
		return source;
	}
	
	public Long getServiceID(){
		if(serviceID == null){
			serviceID = ByteUtil.getLong(key, SER_LOC);
		}
		return serviceID;
	}
	
	/**
	 * Decode failures leave the field null, so the next call tries again.
	 */
	public String getAccount() {
		if(account == null) {
			try {
 				account = ByteUtil.getStringStartingWithLength(key, accLoc);
			}
			catch (Exception e) {
				}
		}
		return account;
	}
	
	/**
	 * Only the cached value changes; the encoded bytes keep the original account. setMsgFormat
	 * behaves the same way.
	 */
	public void setAccount(String account) {
		this.account = account;
	}
	
	public String getIP(){
		if(ip == null){
			try{
				ip = ByteUtil.getStringStartingWithLength(key, ipLoc);
			}
			catch(Exception e){}
		}
		return ip;
	}
	
	public byte[] otherMeta(){
		return otherMeta(true);
	}
	
	private byte[] otherMeta(boolean throwException){
		try{
			// An offset past the array end means there is no metadata section, and null is
			// returned without logging.
			if(othLoc > key.length){ return null;}
			return ByteUtil.getByteArrayStartingWithLength(key, othLoc);
		}catch(Exception e){
			if(throwException){
				LOGGER.log(Level.INFO, "Exception while getting other meta, so returning null.", e);
			}
		}
		return null;
	}
	
	/**
	 * True only when bytes remain after the IP string.
	 */
	public boolean hasOtherMeta(){
		return othLoc < key.length;
	}

	public byte[] toBytes() {
		return key;
	}
	
	@Override
	public String toString() {
		return new JSONObject(this).toString();
	}

	public long getLastUsedtime() {
		return lastUsedtime;
	}

	public void setLastUsedtime(long lastUsedtime) {
		this.lastUsedtime = lastUsedtime;
	}

	public JSONObject getOtherMetaJson() {
		return otherMetaJson;
	}

	public void setOtherMetaJson(JSONObject otherMetaJson) {
		this.otherMetaJson = otherMetaJson;
	}

	/**
	 * Built on first use from the decoded org, service and log type, and dropped by
	 * resetKeyComponents.
	 */
	public OrgServiceLogType getOrgServiceLogTypeCacheKey() throws Exception{
		if(oslCacheKey == null) {
			oslCacheKey = new OrgServiceLogType(getOrgIDAsString(), getServiceID(), getLogTypeID());
		}
		return oslCacheKey;
	}
	
	/**
	 * Passing false keeps the non-serializable map, so metadata attached to a reused key survives
	 * setData(bytes, false).
	 */
	private void resetKeyComponents(boolean resetNonSerializableMeta) {
		logTypeID = null;
		msgFormat = null;
		source = null;
		serviceID = null;
		orgID = null;
		orgIDAsString = null;
		account = null;
		ip = null;
		otherMetaJson = null;
		oslCacheKey = null;
		if(resetNonSerializableMeta) {
			nonSerializableMeta = null;
		}
 	}

	public void setMsgFormat(int msgFormat) {
		this.msgFormat = msgFormat;
	}

	public void addNonSerializableMeta(String key, Object value) {
		if(nonSerializableMeta == null) {
			nonSerializableMeta = new HashMap<>();
		}
		nonSerializableMeta.put(key, value);
	}

	public boolean hasNonSerializableMeta(String key) {
		return nonSerializableMeta != null && nonSerializableMeta.containsKey(key);
	}
	
	public Object getNonSerializableMeta(String key) {
		if(nonSerializableMeta != null) {
			return nonSerializableMeta.get(key);
		}
		return null;
	}
}
