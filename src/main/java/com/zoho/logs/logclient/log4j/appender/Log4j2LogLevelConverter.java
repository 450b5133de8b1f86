package com.zoho.logs.logclient.log4j.appender;

import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.shaded.com.google.common.collect.ImmutableMap;
import com.zoho.logs.shaded.com.google.common.collect.Lists;
import com.zoho.logs.shaded.com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * This converter covers the nearest Log4j2 Levels for Java util Logging Framework
 *
 * <pre>
 * JUL loggers -> Log4j2 Loggers
 * OFF         -> OFF
 * SEVERE      -> ERROR
 * WARNING     -> WARN
 * INFO        -> INFO
 * CONFIG      -> DEBUG
 * FINE        -> DEBUG
 * FINER       -> TRACE
 * FINEST      -> TRACE
 * ALL         -> ALL
 *
 *
 * Log4j2 loggers -> JUL Loggers
 * OFF            -> OFF
 * FATAL          -> SEVERE
 * ERROR          -> SEVERE
 * WARN           -> WARNING
 * INFO           -> INFO
 * DEBUG          -> FINE
 * TRACE          -> FINEST
 * ALL            -> ALL
 *
 * </pre>
 *
 */
public class Log4j2LogLevelConverter {
    private static final Map<org.apache.logging.log4j.Level, Level> LOG4J2_VS_JUL;
    private static final Map<Level, org.apache.logging.log4j.Level> JUL_VS_LOG4J2;

    static {
        // A list of pairs, not a map, so that when two pairs share a key the one added later wins
        // in each map built below.
        List<Tuple<Level, org.apache.logging.log4j.Level>> julVsLog4j2Temp = Lists.newArrayList();
        julVsLog4j2Temp.add(Tuple.newTuple(Level.OFF, org.apache.logging.log4j.Level.OFF));
        // SEVERE is paired twice. In the JUL-to-log4j2 map ERROR is added later and wins, so
        // SEVERE maps to ERROR, while both FATAL and ERROR map back to SEVERE.
        julVsLog4j2Temp.add(Tuple.newTuple(Level.SEVERE, org.apache.logging.log4j.Level.FATAL));
        julVsLog4j2Temp.add(Tuple.newTuple(Level.SEVERE, org.apache.logging.log4j.Level.ERROR));
        julVsLog4j2Temp.add(Tuple.newTuple(Level.WARNING, org.apache.logging.log4j.Level.WARN));
        julVsLog4j2Temp.add(Tuple.newTuple(Level.INFO, org.apache.logging.log4j.Level.INFO));
        julVsLog4j2Temp.add(Tuple.newTuple(Level.FINE, org.apache.logging.log4j.Level.DEBUG));
        // TRACE is paired twice. FINEST is added later, so TRACE maps to FINEST, while FINER and
        // FINEST both map to TRACE.
        julVsLog4j2Temp.add(Tuple.newTuple(Level.FINER, org.apache.logging.log4j.Level.TRACE));
        julVsLog4j2Temp.add(Tuple.newTuple(Level.FINEST, org.apache.logging.log4j.Level.TRACE));
        julVsLog4j2Temp.add(Tuple.newTuple(Level.ALL, org.apache.logging.log4j.Level.ALL));

        Map<org.apache.logging.log4j.Level, Level> julVsLog4jTemp = Maps.newHashMapWithExpectedSize(julVsLog4j2Temp.size());
        julVsLog4j2Temp.forEach(entry -> julVsLog4jTemp.put(entry.t2, entry.t1));
        // Immutable copies, so the static maps are only read after class initialisation.
        LOG4J2_VS_JUL = ImmutableMap.copyOf(julVsLog4jTemp);

        Map<Level, org.apache.logging.log4j.Level> JULVsTemp = Maps.newHashMapWithExpectedSize(julVsLog4j2Temp.size());
        julVsLog4j2Temp.forEach(entry -> JULVsTemp.put(entry.t1, entry.t2));
        JUL_VS_LOG4J2 = ImmutableMap.copyOf(JULVsTemp);
    }

    static Level toJUL(org.apache.logging.log4j.Level log4jLevel) {
        // Log4j2 levels not in the table, custom ones included, fall back to FINE.
        return LOG4J2_VS_JUL.getOrDefault(log4jLevel, Level.FINE);
    }

    /**
     * JUL levels not in the table, such as CONFIG or custom levels, fall back to DEBUG.
     */
    static org.apache.logging.log4j.Level toLog4j2(Level julLevel) { return JUL_VS_LOG4J2.getOrDefault(julLevel, org.apache.logging.log4j.Level.DEBUG);}
}
