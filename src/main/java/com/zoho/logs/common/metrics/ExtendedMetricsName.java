/*
 * Metric key that narrows a base MetricName (type, source, unit) to one data center, org, service,
 * log type, Kafka topic and partition. This gives MessageMetrics a separate meter or timer for
 * each combination. hash folds in all nine values, taking the enums by name. equal matches only
 * another ExtendedMetricsName whose nine values all match, with the topic compared by content.
 */
package com.zoho.logs.common.metrics;

import com.zoho.logs.common.util.HashUtil;

public class ExtendedMetricsName extends MetricName {

    /**
     * All six fields are set by the constructor and have no setters, so a key's identity does not
     * change after creation.
     */
    private long orgId = 0;
    private long serviceId = 0;
    private long logTypeId = 0;
    private int partitionId = 0;
    private String topic = null;
    private long dcId = 0;

    public ExtendedMetricsName(MessageMetrics.Type type, long dcId, long orgId, long serviceId, long logTypeId, int sourceType, String topic, int partitionId, MetricUnitsAndTypes.Unit unit) {
        super(type, sourceType, unit);
        this.orgId = orgId;
        this.serviceId = serviceId;
        this.logTypeId = logTypeId;
        this.partitionId = partitionId;
        this.topic = topic;
        this.dcId = dcId;
    }

    @Override
    public int hash() {
        return HashUtil.hash(getMetricsType().name(), dcId, orgId, serviceId, logTypeId, getSource(), topic, partitionId, getUnit().name());
    }

    @Override
    public boolean equal(Object obj) {
        if(obj instanceof ExtendedMetricsName) {
            ExtendedMetricsName o = (ExtendedMetricsName) obj;
            return getMetricsType() == o.getMetricsType() && dcId == o.dcId && orgId == o.orgId && serviceId == o.serviceId && logTypeId == o.logTypeId && getSource() == o.getSource()  && topic.equals(o.topic) && partitionId == o.partitionId && getUnit() == o.getUnit();
        }
        return false;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getServiceId() {
        return serviceId;
    }

    public long getLogTypeId() {
        return logTypeId;
    }

    public String getTopic() {
        return topic;
    }

    public int getPartitionId() {
        return partitionId;
    }

    public long getDcId() { return dcId; }

    @Override
    public String toString() {
        // The source type and unit are left out of this text, so keys differing only in those
        // print alike.
        return "[orgId:"+orgId+", serviceId:"+serviceId+", logTypeId:"+logTypeId+", partitionId:"+partitionId+", topic:"+topic + ", dcId:" + dcId + ", MetricsType:"+getMetricsType()+"]";
    }
}
