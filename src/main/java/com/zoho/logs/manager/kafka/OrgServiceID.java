/*
 * Pairs an org ID string with a service ID as a key, using KeyBase's hash and equal hooks in place
 * of hashCode and equals.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;

public class OrgServiceID extends KeyBase{
	private String orgID;
	private long serviceID;
	
	public OrgServiceID(String orgID, long serviceID) {
		this.orgID = orgID;
		this.serviceID = serviceID;
	}
	
	public String getOrgID() {
		return orgID;
	}
	
	public long getServiceID() {
		return serviceID;
	}

	@Override
	public int hash() {
		return HashUtil.hash(orgID, serviceID);
	}

	@Override
	public boolean equal(Object obj) {
		if(obj instanceof OrgServiceID){
			OrgServiceID o = (OrgServiceID) obj;
			// Org IDs are compared by string value, so this instance's orgID must not be null.
			return orgID.equals(o.getOrgID()) && serviceID == o.getServiceID();
		}
		return false;
	}

	

	@Override
	public String toString() {
		return "[orgID:"+orgID+", serviceID:"+serviceID+"]";
	}

	
}
