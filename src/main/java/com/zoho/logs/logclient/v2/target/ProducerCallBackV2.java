/*
 * Kafka send callback that, on a failed send, hands the record's value back to its KafkaTarget
 * through handleAsyncFailure; successful sends need no action.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.manager.kafka.ProducerCallback;
import com.zoho.logs.manager.writer.LogWriter;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.ProducerRecord;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.RecordMetadata;

public class ProducerCallBackV2 extends ProducerCallback {

    public ProducerCallBackV2(ProducerRecord producerRecord,LogWriter writer, KafkaTarget target, boolean isSysLog) {
       super(producerRecord,writer,target,isSysLog);
    }

    public void onCompletion(RecordMetadata recordMetaData, Exception e) {
        // Nothing happens when there is no exception or no target to notify.
        if(e != null && target != null){
            try {
                target.handleAsyncFailure((byte[]) record.value());
            }catch (Exception e1){
                //swallow
            }
        }
    }

}
