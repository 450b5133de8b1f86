/*
 * Unchecked counterpart of the log exceptions: it keeps an ErrorCode and an optional data object,
 * which is null until setData, and builds toString through LogException.prepareThrowableString
 * with that code.
 */
package com.zoho.logs.common.exception;

public class RuntimeLogException extends RuntimeException {
	private Object data = null;
	private ErrorCode errCode;
	
	public RuntimeLogException(ErrorCode errCode, String message) {
		super(message);
		this.errCode = errCode;
	}

	public RuntimeLogException(ErrorCode errCode, String message, Throwable cause) {
		super(message, cause);
		this.errCode = errCode;
	}

	public Object getData() {
		return data;
	}
	
	public ErrorCode getErrorCode()
    {
    	return errCode;
    }
    
    public void setData(Object obj) 
	{ 
		data = obj;
	}
    
    @Override
    public String toString() {
    	return LogException.prepareThrowableString(this, getErrorCode());
    }
}
