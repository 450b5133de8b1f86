/*
 * Mutable topic and partition pair with an active flag. Equality, hashing and ordering use only
 * topic and partition, so two entries that differ only in isActive count as equal and collide in
 * hash-based collections.
 */
package com.zoho.logs.logclient.containers;

import java.util.Objects;

public class TopicAndPartition implements Comparable<TopicAndPartition> {
    public String topic;
    public int partition;
    public boolean isActive;

    @SuppressWarnings("unused")
    private TopicAndPartition() { }

    public TopicAndPartition(String topic, int partition, boolean isActive) {
        this.topic = topic;
        this.partition = partition;
        this.isActive = isActive;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.topic, this.partition);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TopicAndPartition) {
            TopicAndPartition o = (TopicAndPartition) obj;
            return topic.equals(o.topic) && partition == o.partition;
        }
        return false;
    }

    @Override
    public String toString() {
        return this.topic + "_" + this.partition;
    }

    @Override
    public int compareTo(TopicAndPartition o) {
        // Doubling the topic result makes the topic decide the sign whenever it differs, because
        // the partition term is only -1, 0 or 1. For example, "a" against "b" with partitions 5
        // and 3 gives -2 + 1 = -1, which is still negative.
        return this.topic.compareTo(o.topic) * 2 + Integer.compare(this.partition, o.partition);
    }
}
