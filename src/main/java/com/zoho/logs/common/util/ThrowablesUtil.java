/*
 * Finds the application frame that called into a logging layer, formats exception traces, and
 * classifies exceptions. At class load it tries to get a JavaLangAccess object through
 * SharedSecrets, plus two of its methods. When the object and both methods are found,
 * lazyStackTrace exposes a throwable's frames as a List whose get and size call those methods
 * reflectively; otherwise it wraps getStackTrace(). The caller-finding and depth lookups all read
 * frames through that List, while the other methods work on their arguments alone.
 */
package com.zoho.logs.common.util;

import com.adventnet.persistence.DataAccessException;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.shaded.com.google.common.base.Preconditions;
import com.zoho.logs.shaded.com.google.common.base.Throwables;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class ThrowablesUtil {
	
	private static final Logger LOGGER = Logger.getLogger(ThrowablesUtil.class.getName());
	private static final String JAVA_LANG_ACCESS_CLASSNAME = "sun.misc.JavaLangAccess";
	static final String SHARED_SECRETS_CLASSNAME = "sun.misc.SharedSecrets";

	/**
	 * Must stay declared above the two Method fields: static initializers run in text order and
	 * both test JLA, so moving it below would leave it null there and force the eager fallback.
	 */
	private static final Object JLA = getJLA();
	private static final Method GET_STACK_TRACE_ELEMENT_METHOD = (JLA == null) ? null : getGetMethod();
	private static final Method GET_STACK_TRACE_DEPTH_METHOD = (JLA == null) ? null : getSizeMethod();
	private static final String DUPLICATE_ENTRY = "duplicate entry";
	private ThrowablesUtil() {
	}

	public static StackTraceElement getCurrentStackTraceElement(Throwable throwable) {
		return getCurrentStackTraceElement(throwable, false);
	}

	/**
	 * Two-phase scan: frames before the first logging frame are skipped, then logging and
	 * reflection frames are skipped and the first other frame is returned. Example: [app.A.run,
	 * java.util.logging.Logger.log, a sun.reflect frame, app.B.call] skips app.A.run, marks the
	 * Logger frame, skips the reflection frame and returns app.B.call. With isSQLLogger,
	 * LogPersistenceAPI frames count as logging frames and org.slf4j frames do not. Returns null
	 * when no frame qualifies.
	 */
	public static StackTraceElement getCurrentStackTraceElement(Throwable throwable, boolean isSQLLogger) {
		List<StackTraceElement> x = lazyStackTrace(throwable);
		if(x == null)
		{
			return null;
		}
		int depth = x.size();

		boolean lookingForLogger = true;
		for (int ix = 0; ix < depth; ix++) {
			StackTraceElement frame = x.get(ix);
			String cname = frame.getClassName();
			boolean isLoggerImpl = isSQLLogger ? isSQLLoggerImplFrame(cname) : isLoggerImplFrame(cname);
			if (lookingForLogger) {
				if (isLoggerImpl) {
					lookingForLogger = false;
				}
			} else {
				if (!isLoggerImpl && !cname.startsWith("java.lang.reflect.") && !cname.startsWith("sun.reflect.")) {
					return frame;
				}
			}
		}
		return null;
	}

	public static Object[] getCurrentStackTraceElement(Throwable throwable, boolean isSQLLogger, LogRecord lc) {
		List<StackTraceElement> x = lazyStackTrace(throwable);
		if(x == null)
		{
			return null;
		}
		int depth = x.size();
		boolean isplog = false;
		boolean lookingForLogger = true;
		for (int ix = 0; ix < depth; ix++) {
			StackTraceElement frame = x.get(ix);
			String cname = frame.getClassName();
			isplog = isPlog(frame);
			boolean isLoggerImpl = isplog?isplog:(isSQLLogger ? isSQLLoggerImplFrame(cname) : isLoggerImplFrame(cname));
			if (isplog) {
				break;
			}
			
			if (lookingForLogger) {
				if (isLoggerImpl) {
					lookingForLogger = false;
				}
			} else {
				if (!isLoggerImpl && !cname.startsWith("java.lang.reflect.") && !cname.startsWith("sun.reflect.")) {
					return new Object[]{frame.getClassName(), frame.getMethodName(), frame.getLineNumber()};
				}
			}
		}
		return new Object[]{lc.getSourceClassName(), lc.getSourceMethodName(), 0};
	}
	
	/**
	 * Walks the cause chain starting at ex's direct cause and returns the first LogException met;
	 * ex itself is not tested. Without one it returns the deepest cause, or ex when it has no
	 * cause.
	 */
	public static Throwable getExceptionCause(Throwable ex){
		Throwable nextCause = ex.getCause();
		Throwable rootCause = ex;
		while(nextCause != null){
			if(nextCause instanceof LogException) {
				return nextCause;
			}
			rootCause = nextCause;
			nextCause = nextCause.getCause();
		}
		return rootCause;
	}
	
	/**
	 * Prints every throwable in the cause chain with all its frames, none elided. The set ends the
	 * walk at the first throwable seen twice (by equals and hashCode) and marks it circular. An
	 * exception while building is logged and the text built so far is returned.
	 */
	public static String getFullStackExceptionPrint(Throwable exception){
		StringBuffer sb = new StringBuffer();
		try {
			sb.append(exception.toString());
			StackTraceElement[] elements = exception.getStackTrace();
			for (int i = 0; i < elements.length; i++) {
				sb.append("\n\tat " + elements[i].toString());
			}

			Set<Throwable> throwableSet = new HashSet<Throwable>();
			throwableSet.add(exception);
			Throwable cause = exception.getCause();
			while (cause != null) {
				if (throwableSet.contains(cause)) {
					sb.append("\n[CIRCULAR REFERENCE: " + cause + "]");
					break;
				}
				throwableSet.add(cause);
				sb.append("\nCaused by: " + cause);
				elements = cause.getStackTrace();
				for (int i = 0; i < elements.length; i++) {
					sb.append("\n\tat " + elements[i].toString());
				}
				cause = cause.getCause();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception ocurred during printFullException() while tring to print throwable {0}", exception);
			LOGGER.log(Level.SEVERE, "Exception while printFullException()", e);
		}
		return sb.toString();
	}

	/**
	 * Returns the frame at zero-based index depth, or null when depth is at or past the end,
	 * exactly as getStackTraceElement does.
	 */
	public static StackTraceElement getNextStackTraceElement(Throwable throwable, int depth) {
		List<StackTraceElement> x = lazyStackTrace(throwable);
		if(x == null)
		{
			return null;
		}
		int stackDepth = x.size();
		if (depth < stackDepth) {
			return x.get(depth);
		}
		return null;
	}

	public static StackTraceElement getStackTraceElement(Throwable throwable, int depth) {
		List<StackTraceElement> x = lazyStackTrace(throwable);
		if(x == null)
		{
			return null;
		}
		int stackDepth = x.size();
		if (depth < stackDepth) {
			return x.get(depth);
		}
		return null;
	}

	/**
	 * Keeps a head and a tail of the trace lines and drops the middle. The head takes lines from
	 * the start, each followed by delimiter, until the next does not fit; the fit test allows one
	 * character for the delimiter. The tail then takes lines from the end, inserting each at the
	 * front so order is kept. Example: five 10-char lines, delimiter "|", size 25: head "L0|L1|"
	 * (L2 would need 33), tail "L3|L4|", L2 dropped. If every line fits the head, the tail stays
	 * null; an empty array gives two nulls.
	 */
	public static String[] getTopAndBottomOfExceptionTrace(Object[] exceptionArray, String delimiter, int size) {
		final StringBuilder builder = new StringBuilder(size);
		String[] topBottomStringArray = new String[2];
		int topBottomStringArrayIndex = 0;
		int topLastIndex = -1;
		int increment = 1;
		int lineNumber = 0;
		int insertLoc = 0;
		if (exceptionArray.length == 0) {
			return topBottomStringArray;
		}
		do {
			String line = exceptionArray[lineNumber].toString();
			final int newLength = builder.length() + line.length();
			if (newLength + 1 > size) {// adding delimiter
																// length also in
																// this loop since
																// last delimiter
																// is not appended
																// to given array
				topBottomStringArray[topBottomStringArrayIndex] = builder.toString();
				if (topBottomStringArrayIndex == 1) {
					return topBottomStringArray;
				} else {
					// Index of the last head line; the tail walk stops on reaching it so no line
					// lands in both strings.
					topLastIndex = lineNumber - 1;
					topBottomStringArrayIndex = 1;
					builder.setLength(0);
					increment = -1;
					lineNumber = exceptionArray.length - 1;
				}
			} else {
				if (topBottomStringArrayIndex == 1) {
					builder.insert(insertLoc, line);
					builder.insert(insertLoc + line.length(), delimiter);
				} else {
					builder.append(line);
					builder.append(delimiter);
				}
				lineNumber += increment;
			}
		} while ((topLastIndex == -1 || topLastIndex != lineNumber)
				&& lineNumber < exceptionArray.length);
		topBottomStringArray[topBottomStringArrayIndex] = builder.toString();
		return topBottomStringArray;
	}

    /**
     * The lazy List is used when lazyStackTraceIsLazy is true; otherwise getStackTrace() is called
     * once and wrapped as a fixed-size List.
     */
    public static List<StackTraceElement> lazyStackTrace(Throwable throwable) {
        return lazyStackTraceIsLazy()
            ? jlaStackTrace(throwable)
            : Arrays.asList(throwable.getStackTrace());
    }

    public static boolean lazyStackTraceIsLazy() {
        return GET_STACK_TRACE_ELEMENT_METHOD != null && GET_STACK_TRACE_DEPTH_METHOD != null ;
    }
	
    private static Method getGetMethod() {
    	return getJlaMethod("getStackTraceElement", Throwable.class, int.class);
    }

    /**
     * Passing a null loader means the bootstrap loader; if SharedSecrets or its method cannot be
     * found or called, null is returned and every stack read uses the getStackTrace fallback.
     */
    private static Object getJLA(){
	    try {
	      Class<?> sharedSecrets = Class.forName(SHARED_SECRETS_CLASSNAME, false, null);
	      Method langAccess = sharedSecrets.getMethod("getJavaLangAccess");
	      return langAccess.invoke(null);
	    } catch (NoSuchMethodException | SecurityException | ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
	      return null;
	    }
 	}
    
	private static Method getJlaMethod(String name, Class<?>... parameterTypes) {
	    try {
	      return Class.forName(JAVA_LANG_ACCESS_CLASSNAME, false, null).getMethod(name, parameterTypes);
	    }catch (NoSuchMethodException | SecurityException | ClassNotFoundException e) {
	      return null;
	    }
    }

	/**
	 * The method is invoked once on a fresh Throwable as a probe, so a runtime that exposes it but
	 * fails when calling it yields null here instead of failing on later stack reads.
	 */
	private static Method getSizeMethod() {
    	try {
      Method getStackTraceDepth = getJlaMethod("getStackTraceDepth", Throwable.class);
      if (getStackTraceDepth == null) {
        return null;
      }
      getStackTraceDepth.invoke(getJLA(), new Throwable());
      return getStackTraceDepth;
    	}catch (UnsupportedOperationException | IllegalAccessException | InvocationTargetException e) {
      return null;
    	}
    }

    /**
     * IllegalAccessException becomes a RuntimeException; an exception from the target is unwrapped
     * and rethrown by Guava's propagate, which passes unchecked ones through and wraps checked
     * ones.
     */
    private static Object invokeAccessibleNonThrowingMethod(Method method, Object receiver, Object... params) {
    		try {
    			return method.invoke(receiver, params);
    		}catch (IllegalAccessException e) {
    			throw new RuntimeException(e);
    		}catch (InvocationTargetException e) {
        	throw Throwables.propagate(e.getCause());
    		}
    }
	private static boolean isLoggerImplFrame(String cname) {
		return (cname.equals("java.util.logging.Logger") || cname.startsWith("java.util.logging.LoggingProxyImpl")
				|| cname.startsWith("sun.util.logging.") || cname.startsWith("com.zoho.logs.common.util.logging.")
				|| cname.startsWith("org.slf4j"));
	}

	private static boolean isPlog(StackTraceElement se) {
		return (se.getClassName().equals("java.util.logging.Logger") && se.getMethodName().equals("plog"));
	}

	private static boolean isSQLLoggerImplFrame(String cname) {
		return (cname.equals("java.util.logging.Logger") || cname.startsWith("java.util.logging.LoggingProxyImpl")
				|| cname.startsWith("sun.util.logging.") || cname.startsWith("com.zoho.logs.common.util.logging.")
				|| cname.startsWith("com.zoho.logs.fw.persistence.LogPersistenceAPI"));
	}
	
	/**
	 * The list stores no frames: each get and size call asks JLA about t reflectively, so frames
	 * are fetched one at a time as the scan loops reach them.
	 */
	private static List<StackTraceElement> jlaStackTrace(final Throwable t) {
	    Preconditions.checkNotNull(t);
	    return new AbstractList<StackTraceElement>() {
	      @Override
	      public StackTraceElement get(int n) {
	        return (StackTraceElement)
	          invokeAccessibleNonThrowingMethod(GET_STACK_TRACE_ELEMENT_METHOD, JLA, t, n);
	      }

	      @Override
	      public int size() {
	        return (Integer) invokeAccessibleNonThrowingMethod(GET_STACK_TRACE_DEPTH_METHOD, JLA, t);
	      }
	    };
	  }
	
	/**
	 * True only for a DataAccessException whose lower-cased message contains "duplicate entry";
	 * for other types the message is never read.
	 */
	public static boolean isDuplicateEntryException(Exception e)
	{
		 if(e instanceof DataAccessException && e.getMessage().toLowerCase().contains(DUPLICATE_ENTRY))
		 {
			 return true;
		 }
		 return false;
	}
}
