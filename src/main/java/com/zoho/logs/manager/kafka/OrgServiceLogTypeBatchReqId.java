/*
 * Extends the org, service and log-type key with a batch request ID, so the same three IDs with
 * different batch requests become distinct keys; hash, equal and toString each add that fourth
 * field to the inherited three.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.util.HashUtil;

public class OrgServiceLogTypeBatchReqId extends OrgServiceLogType {

	private long batchReqID;

	public OrgServiceLogTypeBatchReqId(String orgID, long serviceID, long logTypeID, long batchReqID) {
		super(orgID, serviceID, logTypeID);
		this.batchReqID = batchReqID;
	}

	public long getBatchReqID() {
		return batchReqID;
	}

	@Override
	public String toString() {
		return "[orgID:" + orgID + ", serviceID:" + serviceID + ", logTypeID:" + logTypeID + ", batchReqID:" + batchReqID
				+ "]";
	}

	@Override
	public int hash() {
		return HashUtil.hash(orgID, serviceID, logTypeID, batchReqID);
	}

	@Override
	public boolean equal(Object obj) {
		// Only another instance of this subclass can match; a plain OrgServiceLogType fails this
		// check even when its three shared IDs agree.
		if (obj instanceof OrgServiceLogTypeBatchReqId) {
			OrgServiceLogTypeBatchReqId o = (OrgServiceLogTypeBatchReqId) obj;
			return orgID.equals(o.getOrgID()) && serviceID == o.getServiceID() && logTypeID == o.getLogTypeID()
					&& batchReqID == o.getBatchReqID();
		}
		return false;
	}
}
