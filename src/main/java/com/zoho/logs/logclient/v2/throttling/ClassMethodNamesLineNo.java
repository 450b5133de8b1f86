/*
 * Identifies one logging call site by class name, method name and line number so that per-site
 * counters and drop decisions can be kept in maps and caches. Both hash and equal use all three
 * fields, so two instances built from the same values act as the same key.
 */
package com.zoho.logs.logclient.v2.throttling;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;

public class ClassMethodNamesLineNo extends KeyBase {

    private final String className;
	private final String methodName;
	private final int lineNo;
    
	public ClassMethodNamesLineNo(String className, String methodName, int lineNo) {
		this.className = className;
		this.methodName = methodName;
		this.lineNo = lineNo;
	}
	
    public String getClassName() {
        return className;
    }

    public int getLineNo() {
        return lineNo;
    }

    @Override
    public String toString() {
    	return "[className:"+className+", methodName:"+methodName+", lineNo:"+lineNo+"]";
    }

	@Override
	public int hash() {
		return HashUtil.hash(className, methodName, lineNo);
	}

	@Override
	public boolean equal(Object obj) {
		if(obj instanceof ClassMethodNamesLineNo) {
			ClassMethodNamesLineNo o = (ClassMethodNamesLineNo)obj;
			// Checks the same three fields that hash combines, so keys that are equal here also
			// share a hash.
			return className.equals(o.getClassName()) && methodName.equals(o.getMethodName()) && lineNo == o.getLineNo();
		}
		return false;
	}
	
	public String getMethodName() {
		return methodName;
	}
}
