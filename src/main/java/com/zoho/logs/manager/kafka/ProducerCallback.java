/*
 * Kafka send-completion callback that keeps the record it was created for, plus the writer and the
 * syslog flag, and acts only when the send failed. Non-syslog payloads go back to a KafkaWriter
 * through addFailedData, syslog failures are only logged, and a successful send does nothing.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.util.logging.LoggerUtil;
import com.zoho.logs.logclient.v2.target.KafkaTarget;
import com.zoho.logs.manager.writer.KafkaWriter;
import com.zoho.logs.manager.writer.LogWriter;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.Callback;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.ProducerRecord;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.RecordMetadata;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ProducerCallback implements Callback {

    private static final Logger LOGGER = Logger.getLogger(ProducerCallback.class.getName());

    protected ProducerRecord record;
    protected LogWriter writer;
    protected KafkaTarget target;
    protected boolean isSyslog;

    public ProducerCallback(ProducerRecord record, LogWriter writer, KafkaTarget target,boolean isSyslog) {
        this.record = record;
        this.writer = writer;
        this.target = target;
        this.isSyslog = isSyslog;
    }

    @Override
    public void onCompletion(RecordMetadata recordMetaData, Exception exception) {
        if (exception != null) {
            try {
                // Recovery is tried only for a KafkaWriter; with any other writer, or none, the
                // failure is just logged below.
                if (writer != null && writer instanceof KafkaWriter) {
                    if (isSyslog) {
                        LoggerUtil.logPerMinute(LOGGER, Level.SEVERE, "unable to send syslog data to kafaka", exception,
                            ((MessageKey) record.key()).getServiceID() + "_" + ((MessageKey) record.key()).getLogTypeID());
                    // Returning here skips the general failure log, so a syslog failure is logged
                    // once, under a serviceID_logTypeID key, and its bytes are not handed back to
                    // the writer.
                    return;
                    }
                    
                    // The value is cast to byte[], so records given to this callback must carry a
                    // byte-array payload; the catch below relies on the same cast.
                    byte[] value = (byte[]) record.value();
                    writer.addFailedData(value);
                }
            } catch (Exception e) {
                // If handing the bytes back fails, the payload is decoded with the platform
                // default charset and logged with the cause, and control still reaches the general
                // log below.
                LOGGER.log(Level.SEVERE, "unable to write data " + new String((byte[]) record.value()) + " due to ", e);
            }
            LoggerUtil.logPerMinute(LOGGER, Level.SEVERE, "unable to send to kafaka", exception, ((MessageKey) record.key()).getServiceID().toString());
        }
    }
}
