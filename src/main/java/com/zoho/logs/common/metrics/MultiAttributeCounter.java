package com.zoho.logs.common.metrics;

import com.zoho.logs.shaded.com.codahale.metrics.Counter;

import java.util.List;

/**
 * One LogCounter per attribute, registered in a metric registry as a single Counter. Counter i
 * belongs to attribute i.
 */
public class MultiAttributeCounter extends Counter {

    private final List<String> attributes;
    private final LogCounter[] counters;

    public MultiAttributeCounter(List<String> attributes) {
        this.attributes = attributes;
        this.counters = new LogCounter[attributes.size()];
        for (int i = 0; i < counters.length; i++) {
            counters[i] = new LogCounter();
        }
    }

    /**
     * Adds counts[i] to the counter of attribute i.
     */
    public void inc(long... counts) {
        for (int i = 0; i < counts.length; i++) {
            counters[i].inc(counts[i]);
        }
    }

    public List<String> getAttributes() {
        return attributes;
    }

    public LogCounter[] getCounters() {
        return counters;
    }
}
