package example;

import com.zoho.logs.manager.kafka.MessageKey;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.ConsumerRecords;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.KafkaConsumer;
import com.zoho.logs.shaded.org.apache.kafka.common.TopicPartition;
import com.zoho.logs.shaded.org.apache.kafka.common.serialization.ByteArrayDeserializer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Prints the records of Kafka topics from their start: partition, offset, the MessageKey (org, log type, service
 * and format ids) and the value (the event's JSON; "(ping)" for the agent's empty pings).
 * Arguments: bootstrap servers, then topics.
 */
public class KafkaRecords {

	public static void main(String[] args) {
		try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(Collections.singletonMap("bootstrap.servers", args[0]),
				new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
			for (int i = 1; i < args.length; i++) {
				String topic = args[i];
				List<TopicPartition> partitions = consumer.partitionsFor(topic).stream()
						.map(p -> new TopicPartition(topic, p.partition())).collect(Collectors.toList());
				consumer.assign(partitions);
				consumer.seekToBeginning(partitions);
				ConsumerRecords<byte[], byte[]> records;
				while (!(records = consumer.poll(Duration.ofSeconds(2))).isEmpty()) {
					for (ConsumerRecord<byte[], byte[]> record : records) {
						MessageKey key = new MessageKey(record.key());
						System.out.printf("%s-%d@%d org=%d logType=%d service=%d format=%d %s%n", topic, record.partition(), record.offset(),
								key.getOrgID(), key.getLogTypeID(), key.getServiceID(), key.getMsgFormat(),
								record.value().length == 0 ? "(ping)" : new String(record.value(), StandardCharsets.UTF_8));
					}
				}
			}
		}
	}
}
