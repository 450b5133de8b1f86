/*
 * Process-wide holder for one configuration JSONObject, set through setCommonConfJson and read by
 * static getters for Kafka producer and cache manager settings. Until a non-null object is set,
 * each getter returns a built-in default. Once set, each getter reads its key from the object on
 * every call, so replacing the object takes effect on the next read.
 */
package com.zoho.logs.common.kafka;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.org.apache.kafka.common.record.CompressionType;

public class CommonConf
{
    private static JSONObject commonConf = null;
    public static void setCommonConfJson(JSONObject commonConf)
    {
        CommonConf.commonConf =commonConf;
    }

    public static int getKafkaProducerMaxSizePerBatch()
    {
        // The default is 512*1024 = 524288 bytes.
        if (commonConf == null)
        {
            // default value in bytes
            return 512*1024;
        }
        return commonConf.getInt("kafka_producer_max_size_per_batch");
    }
    public static int getKafkaProducerMaxRequestSize()
    {
        // The default is 2048*1024 = 2097152 bytes.
        if (commonConf == null)
        {
            // default value in bytes
            return 2048*1024;
        }
        return commonConf.getInt("kafka_producer_max_request_size");
    }

    public static String getKafkaProducerCompressionType(){
        if (commonConf == null){
            // CompressionType.NONE.name is Kafka's "none" compression setting.
            return CompressionType.NONE.name;
        }
        return commonConf.getString("kafka_producer_compression_type");
    }


    public static int getKafkaProducerNumMsgPerBatch(){
        // The default is 1000 messages.
        if (commonConf == null){
            // default value
            return 1000;
        }
        return commonConf.getInt("kafka_producer_num_msg_per_batch");
    }

    public static boolean isCacheManagerTrackEnabled(){
        if(commonConf==null){
            return true;
        }
        return commonConf.getBoolean("cacheManagerTrack");
    }

    public static boolean isCacheManagerRecordStatsEnabled(){
        if(commonConf==null){
            return true;
        }
        return commonConf.getBoolean("cacheManagerRecordStats");
    }

    /**
     * Returns null while nothing has been set.
     */
    public static JSONObject getCommonConf(){
        return commonConf;
    }
}
