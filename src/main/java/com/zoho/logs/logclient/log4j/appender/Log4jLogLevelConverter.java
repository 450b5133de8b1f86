/*
 * Translates levels between log4j 1.x and java.util.logging using two lookup maps built once at
 * class load from one ordered pair list. Both maps are read-only after the static block. Each
 * lookup method returns a fixed default for a level that has no entry.
 */
package com.zoho.logs.logclient.log4j.appender;

import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.shaded.com.google.common.collect.ImmutableMap;
import com.zoho.logs.shaded.com.google.common.collect.Lists;
import com.zoho.logs.shaded.com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class Log4jLogLevelConverter {

	/**
	 * Keyed by the log4j side of each pair. TRACE appears twice, so the later FINEST pair
	 * overwrites FINER and toJUL(TRACE) yields FINEST.
	 */
	private static final Map<org.apache.log4j.Level, Level> LOG4J_VS_JUL;
	/**
	 * Keyed by the JUL side. SEVERE is paired with both FATAL and ERROR, so SEVERE maps to ERROR
	 * and toLog4j never returns FATAL.
	 */
	private static final Map<Level, org.apache.log4j.Level> JUL_VS_LOG4J;

	static {
			
		//====================================================================================
		//		This is the list that handles the mapping of JUL levels to log4j levels.
		//		Where a level appears twice, the later entry wins in the built map.
		//====================================================================================
		List<Tuple<Level, org.apache.log4j.Level>> julVsLog4jTemp = Lists.newArrayList();
		julVsLog4jTemp.add(Tuple.newTuple(Level.OFF, org.apache.log4j.Level.OFF));
		julVsLog4jTemp.add(Tuple.newTuple(Level.SEVERE,org.apache.log4j.Level.FATAL));
		julVsLog4jTemp.add(Tuple.newTuple(Level.SEVERE,org.apache.log4j.Level.ERROR));
		julVsLog4jTemp.add(Tuple.newTuple(Level.WARNING, org.apache.log4j.Level.WARN));
		julVsLog4jTemp.add(Tuple.newTuple(Level.INFO, org.apache.log4j.Level.INFO));
		julVsLog4jTemp.add(Tuple.newTuple(Level.FINE, org.apache.log4j.Level.DEBUG));
		julVsLog4jTemp.add(Tuple.newTuple(Level.FINER, org.apache.log4j.Level.TRACE));
		julVsLog4jTemp.add(Tuple.newTuple(Level.FINEST, org.apache.log4j.Level.TRACE));
		julVsLog4jTemp.add(Tuple.newTuple(Level.ALL, org.apache.log4j.Level.ALL));
		

		Map<org.apache.log4j.Level, Level> vsJULTemp = Maps.newHashMapWithExpectedSize(julVsLog4jTemp.size());
		julVsLog4jTemp.forEach(entry -> vsJULTemp.put(entry.t2, entry.t1));
		LOG4J_VS_JUL = ImmutableMap.copyOf(vsJULTemp);

		Map<Level, org.apache.log4j.Level> JULVsTemp = Maps.newHashMapWithExpectedSize(julVsLog4jTemp.size());
		julVsLog4jTemp.forEach(entry -> JULVsTemp.put(entry.t1, entry.t2));
		JUL_VS_LOG4J = ImmutableMap.copyOf(JULVsTemp);
	}
	
	static Level toJUL(org.apache.log4j.Level log4jLevel)
	{
		return LOG4J_VS_JUL.getOrDefault(log4jLevel, Level.FINE);	// Unmapped levels fall back to FINE
	}
	
	static org.apache.log4j.Level toLog4j(Level julLevel)
	{
		// Levels absent from the pair list, such as JUL CONFIG, fall back to DEBUG.
		return JUL_VS_LOG4J.getOrDefault(julLevel, org.apache.log4j.Level.DEBUG);
	}
	
}
