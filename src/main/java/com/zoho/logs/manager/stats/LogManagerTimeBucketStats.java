/*
 * Latency histogram of nine AtomicLong counters, bucketed by endTime minus startTime with
 * inclusive upper bounds of 5, 25, 50, 100, 250, 500, 750 and 1000, plus one bucket for anything
 * larger. getTimeBucketStats exports each bucket twice in a JSON object: once as the raw count and
 * once through StringUtil.humanReadableNumber under the same key with a leading underscore.
 */
package com.zoho.logs.manager.stats;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.StringUtil;

import java.util.concurrent.atomic.AtomicLong;

public class LogManagerTimeBucketStats {

    /**
     * Despite the "below" names, each bound is inclusive: a time of exactly 5 counts here, and 6
     * goes to below25Millis.
     */
    public AtomicLong below5Millis   = new AtomicLong();
    public AtomicLong below25Millis  = new AtomicLong();
    public AtomicLong below50Millis  = new AtomicLong();
    public AtomicLong below100Millis = new AtomicLong();
    public AtomicLong below250Millis = new AtomicLong();
    public AtomicLong below500Millis = new AtomicLong();
    public AtomicLong below750Millis = new AtomicLong();
    public AtomicLong below1Sec      = new AtomicLong();
    public AtomicLong above1Sec      = new AtomicLong();

    public void updateTimeBuckets(long startTime,long endTime)
    {
        // Units follow the caller's timestamps; the labels assume milliseconds. A negative
        // difference, with end before start, passes the first test and counts under below5Millis.
        long timeTaken = endTime-startTime;
        // The tests run in ascending order, so the first bound that holds wins: 30 fails 5 and 25,
        // passes 50, and goes to below50Millis.
        if(timeTaken <= 5)
        {
            below5Millis.incrementAndGet();
        }
        else if(timeTaken <= 25)
        {
            below25Millis.incrementAndGet();
        }
        else if(timeTaken <= 50)
        {
            below50Millis.incrementAndGet();
        }
        else if(timeTaken <= 100)
        {
            below100Millis.incrementAndGet();
        }
        else if(timeTaken <= 250)
        {
            below250Millis.incrementAndGet();
        }
        else if(timeTaken <= 500)
        {
            below500Millis.incrementAndGet();
        }
        else if(timeTaken <= 750)
        {
            below750Millis.incrementAndGet();
        }
        else if(timeTaken <= 1000)
        {
            below1Sec.incrementAndGet();
        }
        else
        {
            // Any time over 1000, for example 1001, lands here.
            above1Sec.incrementAndGet();
        }
    }

    /**
     * The whole batch shares one elapsed time: num = 10 over 120 adds 10 to below250Millis.
     */
    public void updateTimeBuckets(int num,long startTime,long endTime)
    {
        long timeTaken = endTime - startTime;
        if(timeTaken <= 5)
        {
            below5Millis.addAndGet(num);
        }
        else if(timeTaken <= 25)
        {
            below25Millis.addAndGet(num);
        }
        else if(timeTaken <= 50)
        {
            below50Millis.addAndGet(num);
        }
        else if(timeTaken <= 100)
        {
            below100Millis.addAndGet(num);
        }
        else if(timeTaken <= 250)
        {
            below250Millis.addAndGet(num);
        }
        else if(timeTaken <= 500)
        {
            below500Millis.addAndGet(num);
        }
        else if(timeTaken <= 750)
        {
            below750Millis.addAndGet(num);
        }
        else if(timeTaken <= 1000)
        {
            below1Sec.addAndGet(num);
        }
        else
        {
            above1Sec.addAndGet(num);
        }
    }

    /**
     * Each counter is read on its own, so under concurrent updates the values are not a
     * single-instant snapshot.
     */
    public JSONObject getTimeBucketStats()
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("<5ms",below5Millis.get());
        jsonObject.put("_<5ms", StringUtil.humanReadableNumber(below5Millis.get()));
        jsonObject.put("<25ms",below25Millis.get());
        jsonObject.put("_<25ms",StringUtil.humanReadableNumber(below25Millis.get()));
        jsonObject.put("<50ms",below50Millis.get());
        jsonObject.put("_<50ms",StringUtil.humanReadableNumber(below50Millis.get()));
        jsonObject.put("<100ms",below100Millis.get());
        jsonObject.put("_<100ms",StringUtil.humanReadableNumber(below100Millis.get()));
        jsonObject.put("<250ms",below250Millis.get());
        jsonObject.put("_<250ms",StringUtil.humanReadableNumber(below250Millis.get()));
        jsonObject.put("<500ms",below500Millis.get());
        jsonObject.put("_<500ms",StringUtil.humanReadableNumber(below500Millis.get()));
        jsonObject.put("<750ms",below750Millis.get());
        jsonObject.put("_<750ms",StringUtil.humanReadableNumber(below750Millis.get()));
        jsonObject.put("<1s",below1Sec.get());
        jsonObject.put("_<1s",StringUtil.humanReadableNumber(below1Sec.get()));
        jsonObject.put(">1s",above1Sec.get());
        jsonObject.put("_>1s",StringUtil.humanReadableNumber(above1Sec.get()));
        return jsonObject;

    }
}
