package com.zoho.logs.common.metrics;

public class MetricUnitsAndTypes {

    /**
     * What a metric measures. MessageMetrics keeps a Timer for DELAY and a LogMeter for the others.
     */
    public enum Unit {
        SIZE, COUNT, DELAY
    }
}
