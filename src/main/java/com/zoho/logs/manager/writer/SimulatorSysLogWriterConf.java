/*
 * Reads syslog writer settings from the writer parameter map and derives the syslog priority from
 * the facility and severity levels.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.manager.LogManager;

import java.util.Map;

public class SimulatorSysLogWriterConf extends WriterConf
{
    public SimulatorSysLogWriterConf(LogManager logManager, Map sysLogWriterConf)
    {
        super(logManager, sysLogWriterConf);
    }

    @Override
    public Map getDefaultValues()
    {
        final Map defaultValues =  super.getDefaultValues();

        return defaultValues;

    }

    public String getParamValue(String key)
    {
        // A missing key yields the string "null" rather than null.
        return String.valueOf(writerParams.get(key));
    }

    @Override
    public String getHost()
    {
        return String.valueOf(writerParams.get("host"));
    }

    public int getPort()
    {
        // Port, facility and severity must be stored as Integer. A missing value fails on
        // unboxing, and a value of another type fails the cast.
        return (Integer) writerParams.get("port");
    }

    public int getFacilityLevel()
    {
        return (Integer) writerParams.get("facility");
    }

    public int getSeverityLevel()
    {
        return (Integer) writerParams.get("severity");
    }

    public boolean isProto()
    {
        // proto defaults to true when absent.
        return StringUtil.isTrue(writerParams, "proto", Boolean.TRUE);
    }

    /**
     * priority value = (facility level * 8 + severity level)
     * @return priority value
     */
    public String getPriorityValue()
    {
        final int facilityLevel = getFacilityLevel();
        final int severityLevel = getSeverityLevel();

        // Example: facility 4 and severity 6 give 4 * 8 + 6 = 38.
        final int priorityValue = (facilityLevel * 8) + severityLevel;

        return String.valueOf(priorityValue);
    }
    
    public String getTimeStampFormat(){
        Object object = writerParams.get("timestamp_format");
        // Returns null when unset, which leaves the writer without a timestamp.
        return object == null ? null : String.valueOf(object);
    }
}
