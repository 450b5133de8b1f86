/*
 * Extends the Kafka producer to group sends. Each data record adds to a message count and a byte
 * total. Once either reaches its limit, the producer flushes, resets both and reports
 * WRITE_COMMIT_NOTIFY instead of WRITE_SUCCESS. Flush times are bucketed into static counters
 * shared by every instance, which getDelay turns into a JSON report. The constructor also hashes
 * its settings for reloadProducer and, through reflection, swaps the accumulator's
 * incomplete-batch set for a list-backed one. close marks the instance so KafkaProducerController
 * can replace it.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.metrics.MessageMetrics;
import com.zoho.logs.common.util.JSONUtil;
import com.zoho.logs.common.util.ReflectionUtil;
import com.zoho.logs.logclient.v2.target.KafkaTarget;
import com.zoho.logs.logclient.v2.target.ProducerCallBackV2;
import com.zoho.logs.manager.writer.LogWriter;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.KafkaProducer;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.ProducerRecord;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.RecordMetadata;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.internals.ProducerBatch;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.internals.RecordAccumulator;
import com.zoho.logs.shaded.org.apache.kafka.common.serialization.Serializer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogKafkaProducer<K, V> extends KafkaProducer<K, V> {

    private static final Logger LOGGER = Logger.getLogger(LogKafkaProducer.class.getName());


    /**
     * Shared by all producers in the JVM; totalSend counts flushes measured by markDelay, not
     * records.
     */
    static AtomicLong totalSend = new AtomicLong();
    
    static AtomicLong minTime = new AtomicLong();
    static AtomicLong maxTime = new AtomicLong();

    /**
     * Each bucket counts flushes whose whole-millisecond duration is at most its bound and above
     * the previous bound; above1Sec takes the rest.
     */
    static AtomicLong below5Millis = new AtomicLong();
    static AtomicLong below25Millis = new AtomicLong();
    static AtomicLong below50Millis = new AtomicLong();
    static AtomicLong below100Millis = new AtomicLong();
    static AtomicLong below250Millis = new AtomicLong();
    static AtomicLong below500Millis = new AtomicLong();
    static AtomicLong below750Millis = new AtomicLong();
    static AtomicLong below1Sec = new AtomicLong();
    static AtomicLong above1Sec = new AtomicLong();

    /**
     * Messages and bytes added since the last flush; only byte[] payloads are counted, and reset
     * returns both to zero.
     */
    private long totalMsg = 0;
    private long totalSize = 0;
    /**
     * Changed only by package callers through incrementCount and decrementCount, and shown in
     * toString; sending never reads it.
     */
    private int count = 0;
    private String producerName;

    public final int batchSize;
    private boolean isClosed = false;
    private int producerConfHash;

    public LogKafkaProducer(String producerName, int batchSize,Map<String, Object> producerConfMap, Serializer<K> keySerializer, Serializer<V> valueSerializer) throws Exception {
        super(producerConfMap, keySerializer, valueSerializer);
        this.producerConfHash = KafkaConfUtil.getProducerConfHash(producerConfMap);
        this.producerName = producerName;
        this.batchSize = batchSize;
        LOGGER.log(Level.INFO, "Kafka Producer name: {0} created with batch size: {1}", new Object[] {producerName,batchSize});
        changeIncompleteSet(this);
    }

    /**
     * Reaches private fields through reflection: the producer's accumulator, its incomplete
     * holder, and that holder's incomplete field, which is then replaced by an empty
     * ArrayListAsSet. Any failure, such as a field not being found, is logged as a warning, and
     * the producer stays usable with its own set.
     */
    private static void changeIncompleteSet(KafkaProducer producer) throws Exception {
        try {
            RecordAccumulator accumulator = (RecordAccumulator) ReflectionUtil.getPrivateFieldValue(producer,KafkaProducer.class, "accumulator");
            Object incomplete = ReflectionUtil.getPrivateFieldValue(accumulator, "incomplete");
            Field incompleteSetField = incomplete.getClass().getDeclaredField("incomplete");
            Set<ProducerBatch> newValue = new ArrayListAsSet<>();
            ReflectionUtil.setPrivateFinalField(incomplete,incompleteSetField,newValue);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING,"Exception while setting incomplete Set to kafka",e);
        }
    }

    /**
     * A Set view over ArrayList: add never checks for duplicates, and contains and remove scan the
     * list.
     */
    private static class ArrayListAsSet<E> extends ArrayList<E> implements Set<E> {
    }

    /**
     * Chooses the callback by what is given: a writer gets ProducerCallback, and otherwise a
     * target gets ProducerCallBackV2. With neither, or for ping data, the call waits for the
     * broker's answer. Ping data is flushed at once and never counted toward the batch.
     */
    public int sendData(LogWriter writer, KafkaTarget target, String topic,K key, V message, boolean isPingData, boolean isSyslog)throws Exception {

            ProducerRecord<K, V> record = new ProducerRecord<>(topic, key, message);
            Future<RecordMetadata> future;
            if (writer != null && !isPingData) {
                future = this.send(record,new ProducerCallback(record, writer, target,isSyslog));
            } else if(target != null && !isPingData){
                future = this.send(record,new ProducerCallBackV2(record, writer, target,isSyslog));
            }else {
                future = this.send(record);
                // Reading topic forces the result: get throws TimeoutException after 30 seconds,
                // or ExecutionException if the send failed.
                future.get(30, TimeUnit.SECONDS).topic();

            }
            if (isPingData) {
                flush();
                return KafkaConfUtil.WRITE_COMMIT_NOTIFY;
            } else {
                // Other value types are still sent, but they add to neither total.
                if (message instanceof byte[]) {
                    totalMsg++;
                    totalSize += ((byte[]) message).length;
                }
                return validateAndSend(true, future);
            }
    }

    /**
     * The finally block records the delay and resets the totals even when flush throws, so a
     * failed flush still starts a new batch.
     */
    private int validateAndSend(boolean validate, Future<RecordMetadata> future) {

        if (isReadyForSend(validate)) {
            long start = DateUtil.getCurrentTimeNanos();
            try {
                flush();
            } finally {
                long timeTaken = DateUtil.getCurrentTimeNanos() - start;
                MessageMetrics.markProducerDelay(timeTaken);
                markDelay(timeTaken);
                reset();
            }
            return KafkaConfUtil.WRITE_COMMIT_NOTIFY;
        }
        return KafkaConfUtil.WRITE_SUCCESS;
    }

    /**
     * Example: with batchSize 100 and a 1048576-byte limit, 40 messages totalling 1200000 bytes
     * are ready by size. With validate false, any pending message is enough.
     */
    private boolean isReadyForSend(boolean validate) {
        if (totalMsg >= batchSize || (totalMsg > 0 && !validate))
            return true;

        if (totalSize >= CommonMMOrServerConf.confObj.getKafkaProducerMaxSizePerBatch())
            return true;

        return false;
    }

    private void reset() {
        LOGGER.log(Level.FINER,"Kafka send success stats. msgList size:{0} [out of {1}], total Size:{2} [out of {3}]",
                new Object[] {
                        totalMsg,
                        batchSize,
                        totalSize,
                        CommonMMOrServerConf.confObj.getKafkaProducerMaxSizePerBatch() });

        totalMsg = 0;
        totalSize = 0;
    }

    /**
     * Negative elapsed times are ignored. The nanosecond value is truncated to whole milliseconds,
     * so 5.9 ms falls in the 5 ms bucket. Each bucket is atomic on its own. Min, max and total
     * change under the class lock, so the first measurement seeds min without racing another
     * producer.
     */
    private void markDelay(long timeTaken) {
        
        if (timeTaken < 0)
            return;
        
        timeTaken = TimeUnit.MILLISECONDS.convert(timeTaken, TimeUnit.NANOSECONDS);
        if (timeTaken <= 5) {
            below5Millis.incrementAndGet();
        } else if (timeTaken <= 25) {
            below25Millis.incrementAndGet();
        } else if (timeTaken <= 50) {
            below50Millis.incrementAndGet();
        } else if (timeTaken <= 100) {
            below100Millis.incrementAndGet();
        } else if (timeTaken <= 250) {
            below250Millis.incrementAndGet();
        } else if (timeTaken <= 500) {
            below500Millis.incrementAndGet();
        } else if (timeTaken <= 750) {
            below750Millis.incrementAndGet();
        } else if (timeTaken <= 1000) {
            below1Sec.incrementAndGet();
        } else {
            above1Sec.incrementAndGet();
        }
        
        synchronized (LogKafkaProducer.class) {
        // Max
        if (maxTime.get() < timeTaken) {
        	maxTime.set(timeTaken);
        }
        // Min (the first measurement seeds it)
        if (totalSend.get() == 0 || minTime.get() > timeTaken) {
        	minTime.set(timeTaken);
        }

        // Increment total
        totalSend.incrementAndGet();
        }
    }

    /**
     * Each counter is read separately, so a report taken during sends may not add up exactly.
     * Percentages divide by total as floats; with no flushes yet, total is 0 and each ratio is NaN
     * before JSONUtil.sanitize sees it.
     */
    public static JSONObject getDelay()
    {
        JSONObject jsonObject = new JSONObject();
        long below5 = below5Millis.get();
        long below25 = below25Millis.get();
        long below50 = below50Millis.get();
        long below100 = below100Millis.get();
        long below250 = below250Millis.get();
        long below500 = below500Millis.get();
        long below750 = below750Millis.get();
        long below1Sec = LogKafkaProducer.below1Sec.get();
        long above1Sec = LogKafkaProducer.above1Sec.get();
        long total = totalSend.get();
        long minTime = LogKafkaProducer.minTime.get();
        long maxTime = LogKafkaProducer.maxTime.get();
        jsonObject.put("min_time", minTime);
        jsonObject.put("max_time", maxTime);
        jsonObject.put("below_5ms", below5);
        jsonObject.put("below_25ms", below25);
        jsonObject.put("below_50ms", below50);
        jsonObject.put("below_100ms", below100);
        jsonObject.put("below_250ms", below250);
        jsonObject.put("below_500ms", below500);
        jsonObject.put("below_750ms", below750);
        jsonObject.put("below_1s", below1Sec);
        jsonObject.put("above_1s", above1Sec);
        jsonObject.put("below_5ms_percent", JSONUtil.sanitize((float) below5 / total * 100));
        jsonObject.put("below_25ms_percent", JSONUtil.sanitize((float) below25 / total * 100));
        jsonObject.put("below_50ms_percent", JSONUtil.sanitize((float) below50 / total * 100));
        jsonObject.put("below_100ms_percent", JSONUtil.sanitize((float) below100 / total * 100));
        jsonObject.put("below_250ms_percent", JSONUtil.sanitize((float) below250 / total * 100));
        jsonObject.put("below_500ms_percent", JSONUtil.sanitize((float) below500 / total * 100));
        jsonObject.put("below_750ms_percent", JSONUtil.sanitize((float) below750 / total * 100));
        jsonObject.put("below_1s_percent", JSONUtil.sanitize((float) below1Sec / total * 100));
        jsonObject.put("above_1s_percent", JSONUtil.sanitize((float) above1Sec / total * 100));
        jsonObject.put("total", totalSend);
        return jsonObject;
    }

    int getCount() {
        return count;
    }
    
    void incrementCount() {
    	count++;
    }
    
    void decrementCount() {
    	count--;
    }
    
    /**
     * isClosed is set only after super.close returns, and getProducer relies on it to build a
     * replacement.
     */
    @Override
    public void close() {
    	super.close();
    	isClosed = true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        sb.append('"').append("Name").append('"').append(':').append('"').append(producerName).append("->")
                .append(producerName).append('"').append(',');
        sb.append('"').append("Count").append('"').append(':').append('"').append(count).append('"');
        sb.append('}');
        return sb.toString();
    }

	public boolean isClosed() {
		return isClosed;
	}

	/**
	 * The hash of the settings this producer was built with; reloadProducer closes the producer
	 * when it no longer matches a freshly built configuration.
	 */
	public int getProducerConfHash()
	{
		return producerConfHash;
	}
}
