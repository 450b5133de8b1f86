/*
 * Base metric key holding a type, source number and unit. MessageMetrics uses it directly for
 * incoming and producer-delay metrics and through ExtendedMetricsName for the rest. hash combines
 * the three values, taking the enums by name. equal matches any MetricName, subclasses included,
 * whose three values match.
 */
package com.zoho.logs.common.metrics;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;
import com.zoho.logs.shaded.com.google.common.base.Joiner;

/**
 * <p>Description: key for metrics cache map </p>
 */
public class MetricName extends KeyBase {

    private MessageMetrics.Type metricsType;
    private int sourceType;
    private MetricUnitsAndTypes.Unit unit;
    /**
     * Built on the first toString and kept. The three fields have no setters, so the cached text
     * stays correct.
     */
    private String name = null;
    private static final Joiner JOIN_WITH_UNDERSCORE = Joiner.on("_");

    public MetricName(MessageMetrics.Type metricsType, int sourceType, MetricUnitsAndTypes.Unit unit) {
        this.metricsType = metricsType;
        this.sourceType = sourceType;
        this.unit = unit;
    }

    @Override
    public int hash() {
        return HashUtil.hash(metricsType.name(), sourceType, unit.name());
    }

    @Override
    public boolean equal(Object obj) {
        if(obj instanceof MetricName) {
            MetricName o = (MetricName) obj;
            return metricsType == o.metricsType && sourceType == o.sourceType && unit == o.unit;
        }
        return false;
    }

    public int getSource()
    {
        return sourceType;
    }

    public MessageMetrics.Type getMetricsType()
    {
        return metricsType;
    }

    public MetricUnitsAndTypes.Unit getUnit() {
        return unit;
    }

    @Override
    public String toString() {
        if(name == null)
        {
            // Joins the three values with underscores, e.g. type INCOMING and source 3 give text
            // starting INCOMING_3_.
            name = JOIN_WITH_UNDERSCORE.join(metricsType, sourceType, unit);
        }
        return name;
    }
}
