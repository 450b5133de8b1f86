/*
 * Key made of an org ID, a service ID and a log type ID, plugged into KeyBase through its hash and
 * equal hooks; both hooks use exactly the same three fields, so keys that are equal also hash
 * alike.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;

public class OrgServiceLogType extends KeyBase {

	protected String orgID;
	protected long serviceID;
	protected long logTypeID;

	public OrgServiceLogType(String orgID, long serviceID, long logTypeID) {
		this.orgID = orgID;
		this.serviceID = serviceID;
		this.logTypeID = logTypeID;
	}

	public String getOrgID() {
		return orgID;
	}

	public long getServiceID() {
		return serviceID;
	}

	public long getLogTypeID() {
		return logTypeID;
	}

	@Override
	public String toString() {
		return "[orgID:" + orgID + ", serviceID:" + serviceID + ", logTypeID:" + logTypeID + "]";
	}

	@Override
	public int hash() {
		return HashUtil.hash(orgID, serviceID, logTypeID);
	}

	@Override
	public boolean equal(Object obj) {
		if (obj instanceof OrgServiceLogType) {
			OrgServiceLogType o = (OrgServiceLogType) obj;
			// orgID is dereferenced on this side, so it must be non-null here; an instance of a
			// subclass also passes the instanceof test and is compared on these three fields only.
			return orgID.equals(o.getOrgID()) && serviceID == o.getServiceID() && logTypeID == o.getLogTypeID();
		}
		return false;
	}

}
