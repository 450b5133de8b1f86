/*
 * Enumerates log ingestion sources, each paired with a fixed numeric id. Lookups go by that id
 * rather than by ordinal, because ids are not in declaration order.
 */
package com.zoho.logs.common.util;

public enum LogSource {
	    
    HTTP(1),                                             
        
    LOGS_KAFKA(2),
    
    UDP(3),
        
    MQ_KAFKA(4),
    
    UPLOAD(5),
    
    IMPORTED(7),
    
    WEBSOCKET(8),
    
    CATALYST_KAFKA(6),
    
    ZQ_KAFKA(10),
    
    MM_TCP(11),
    
    ALL_SOURCE(9),
    
    SCHEDULE_VIEW(12),
    
    RSYSLOG_FILE(13),
    
    RSYSLOG_UDP(14),
    
    RSYSLOG_UNIXSOCK(15),
    
    SYSLOG(16),
    
    CORRELATION(17);
    
    /**
     * Ids run from 1 to 17 with no 18 or higher. Note that 6 and 9 are declared after larger ids.
     */
    private int id;
    
    private LogSource(int id) {
        this.id = id;
    }
    
    /**
     * Linear scan over all constants. An id with no match, such as 0 or 18, returns null.
     */
    public static LogSource getLogSourceForId(int id) {
        
        for(LogSource logsource : LogSource.values()) {
            if(id==logsource.getNumber()) {
                return logsource;
            }
        }
        
        return null;
    }
    

    public String getName() {
        return this.name();
    }
    
    public int getNumber() {
        return id;
    }
    
    /**
     * Returns the constant name for an id, for example 13 gives "RSYSLOG_FILE", or null when no
     * source has that id.
     */
    public static String getLogSourceNameForId(int loguer_id) {
        LogSource logSOurce1 = getLogSourceForId(loguer_id);
        if( logSOurce1 != null) {
            return logSOurce1.getName();
        }
        return null;
    }
    
}
