/*
 * Writes log records to Kafka through a producer and message key that open0 creates lazily,
 * spreading records over the topic and partitions chosen round-robin for the log type. Failed
 * sends come back through handleAsyncFailure, which queues the record and marks the target failed
 * so that the next send0 throws. ping sends a dummy record to test whether the target works again
 * and clears that mark. A notification handler closes the producer when the producer config
 * overrides change, detected by comparing CRC32C hashes, and the next open0 builds a new producer
 * with the new settings.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.format.FormatAPI;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.LogSource;
import com.zoho.logs.common.util.SecureUtils;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.containers.TopicAndPartition;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.error.LogAgentErrorCodes;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.queue.LBQueue;
import com.zoho.logs.manager.kafka.KafkaKeySerializer;
import com.zoho.logs.manager.kafka.LogKafkaProducer;
import com.zoho.logs.manager.kafka.MessageKey;
import com.zoho.logs.shaded.org.apache.kafka.common.serialization.ByteArraySerializer;
import com.zoho.logs.shaded.org.apache.kafka.common.serialization.Serializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KafkaTarget extends Target {
    private static final Logger LOGGER = Logger.getLogger(KafkaTarget.class.getName());

    /**
     * One key is shared by every send, and its partition id is overwritten before each one. close
     * clears it so that open0 rebuilds it.
     */
    MessageKey key;
    LogKafkaProducer<MessageKey, byte[]> kafkaProducer;
    Serializer<MessageKey> keySerializer;
    Serializer<byte[]> valueSerializer;
    /**
     * Holds the values of records whose sends failed; its size argument is twice the producer's
     * per-batch record count.
     */
    LBQueue<byte[]> failedQueue;
    /**
     * CRC32C of the producer config overrides in effect when the current producer was built.
     */
    private byte[] crc32cProducerConfigHash;
    /**
     * Set by handleAsyncFailure while the target is open and cleared by a successful ping.
     */
    private boolean isFailed=false;

    public KafkaTarget(ProjectServiceLogTypeNames idKey,
                       AgentConfig agentConfig, long rotationTime, TimeUnit timeUnit) {
        this(idKey, agentConfig, timeUnit.toMillis(rotationTime));
    }
	
    public KafkaTarget(ProjectServiceLogTypeNames idKey,
                       AgentConfig agentConfig, long rotationTimeInMillis) {
        super(idKey, agentConfig, rotationTimeInMillis);
        subscribeForNotification();
        failedQueue =new LBQueue<>(idKey,true, (AgentConfigManager.getAgentDynamicConfig().kafkaProducerMaxNumRecordPerBatchCount*2));
    }

    protected void open0() throws IOException {
        try {
            // A missing key, or any of its ids equal to -1, forces a fresh key from the current
            // dynamic config.
            if (key == null
                    || key.getOrgID() == -1
                    || key.getServiceID() == -1
                    || key.getLogTypeID() == -1) {
                key = new MessageKey(AgentConfigManager.getAgentDynamicConfig().orgID
                        , AgentConfigManager.getAgentDynamicConfig().logTypeNameVsLogTypeInfo.get(idKey.logTypeName).logTypeID
                        , FormatAPI.FORMAT.JSON.formatType
                        , (short) LogSource.LOGS_KAFKA.getNumber()
                        , AgentConfigManager.getAgentDynamicConfig().serviceID
                        , CommonUtil.getHostAccount()
                        , CommonUtil.getHostIpAddress()
                        , null);

                LOGGER.log(Level.INFO, "Kafka Message Key Initialized for target {0}, idkey {1} with key {2}."
                        , new Object[]{toString(), idKey.toString(), key});
            }

            // A new producer is also built after close() or a config-change notification has
            // closed the old one.
            if (kafkaProducer == null || kafkaProducer.isClosed()) {
            	// Copies the overrides so that adding client.id leaves the shared config map
            	// unchanged.
            	Map<String, Object> clonedConfigMap = new HashMap<>(AgentConfigManager.getAgentDynamicConfig().kafkaProducerConfigOverrides);
                String warName = Util.getWarName();
                String clientID;
                // client.id is the idKey string, prefixed with the war name and a dash when a war
                // name is set.
                if(StringUtil.isEmpty(warName)){
                    clientID = idKey.toString();
                }else{
                    clientID = StringUtil.combineStrings("-", warName, idKey.toString());
                }
            	clonedConfigMap.put("client.id", clientID);
            	
                LOGGER.log(Level.INFO, "Creating kafka producer for target - {0}"
                        , toString());
                kafkaProducer = new LogKafkaProducer<>(idKey.toString(),
                		AgentConfigManager.getAgentDynamicConfig().kafkaProducerMaxNumRecordPerBatchCount, clonedConfigMap,
                				new KafkaKeySerializer(), new ByteArraySerializer());
                // Records the overrides' hash so that processNotification can detect later
                // changes.
                crc32cProducerConfigHash=SecureUtils.crc32c(AgentConfigManager.getAgentDynamicConfig().kafkaProducerConfigOverrides.toString());
            }

        }
        catch (Exception e) {
            // Any failure here, including a log type missing from the dynamic config, surfaces as
            // an IOException.
            throw new IOException(e);
        }
    }

    protected boolean ping() throws IOException{
        try{
            open0();
            TopicAndPartition topicPartition = AgentConfigManager.getAgentDynamicConfig().logTypeNameVsLogTypeInfo.get(idKey.logTypeName).loadRoundRobinListAndGet();
            key.setPartId(topicPartition.partition);
            // Sends ByteUtil.DUMMY_BYTE with the first boolean argument true, unlike send0; the
            // failed mark is cleared only if this call returns without throwing.
            kafkaProducer.sendData(null,null, topicPartition.topic
                    ,key, ByteUtil.DUMMY_BYTE, true,false);
            isFailed=false;
            return true;
        }
        catch (Exception e){
            throw new IOException(e);
        }
    }

    @Override
    protected boolean send0(byte[] bytes,
                            ZLMap log)
            throws IOException, LogException {

        try {
            TopicAndPartition topicPartition = AgentConfigManager.getAgentDynamicConfig().logTypeNameVsLogTypeInfo.get(idKey.logTypeName).loadRoundRobinListAndGet();
            key.setPartId(topicPartition.partition);
            kafkaProducer.sendData(null,this, topicPartition.topic
                                                        ,key, bytes, false,false);
            // A failure reported for an earlier record surfaces here, on a later send, as a
            // LogException, after the current record has already been handed to the producer.
            if(isFailed){
                throw new LogException(LogAgentErrorCodes.UNABLE_TO_SEND_TO_KAFKA,"Unable to send to Kafka");
            }
            return true;
        } catch(LogException e){
            throw e;
        }catch (Exception e) {
            throw new IOException(e);
        }
    }

    protected boolean rotate0()
            throws IOException {
        // Records go out as they are sent, so there is no batch to rotate.
        return true;
    }

    public void flush()
            throws IOException {

        if(kafkaProducer != null) {
            kafkaProducer.flush();
        }
    }

    public void close()
            throws IOException {

        if(kafkaProducer != null) {
            kafkaProducer.close();
        }

        key = null;

        // Marks the target closed, so later async failures no longer set isFailed.
        isOpen = false;
    }

    @Override
    protected boolean processNotification() {
        try {
            byte[] newProducerConfigHash=SecureUtils.crc32c(AgentConfigManager.getAgentDynamicConfig().kafkaProducerConfigOverrides.toString());
            // Only a changed hash closes the producer; the next open0 rebuilds it with the new
            // settings.
            if(!Arrays.equals(crc32cProducerConfigHash,newProducerConfigHash)) {
                if (kafkaProducer != null) {
                    synchronized (this) {
                        LOGGER.log(Level.INFO, "producer closed {0}", String.valueOf(key));
                        close();
                        // If no producer exists, the stored hash is left unchanged, and open0
                        // replaces it when it builds one.
                        crc32cProducerConfigHash=newProducerConfigHash;
                    }
                }
            }
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while process notification", e);
        }
        // Always reports true; errors are only logged.
        return true;
    }
    public void handleAsyncFailure(byte[] data) throws Exception {
        // The record value is queued first, and the failed mark is set only while the target is
        // open.
        failedQueue.offer(data);
        if(isOpen){
            isFailed=true;
        }
    }
}
