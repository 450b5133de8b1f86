/*
 * Attaches one listener to every garbage collector MXBean when the class is initialised, but only
 * if LogClientUtil.isRootContext() is true. Each collection then becomes a ZLMap record sent
 * through LogAPI.log under "gc". The record holds the collection type, id, cause and timing, plus
 * per-pool memory summed into total, young, old and "perm" buckets. The empty init() exists only
 * so that calling it forces the class to load and the static block to run. The context class
 * loader captured at load time is put on the notifying thread around the LogAPI call and restored
 * afterwards.
 */
package com.zoho.logs.logclient.logger;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;
import com.zoho.logs.logclient.LogClientUtil;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.json.ZLMap;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

public class GCLogHandler {

    private  static final Logger LOGGER = Logger.getLogger(GCLogHandler.class.getName());

    /**
     * GcInfo start times are milliseconds since JVM start, so adding this gives an epoch
     * timestamp: a JVM started at 1,700,000,000,000 with a collection starting at 5,000 logs
     * 1,700,000,005,000.
     */
    private static final long JVM_START_TIME = ManagementFactory.getRuntimeMXBean().getStartTime();

    /**
     * Captured on whichever thread first loads this class; that loader is later put on the
     * notifying thread around the logging call.
     */
    private static final ClassLoader CONTEXT_CLASS_LOADER = Thread.currentThread().getContextClassLoader();

    static {
        if(LogClientUtil.isRootContext()) {
            final NotificationListener listener = new GCNotificationListener();

            List<GarbageCollectorMXBean> gcMXBeans = ManagementFactory.getGarbageCollectorMXBeans();

            for(GarbageCollectorMXBean gcMXBean : gcMXBeans) {
                // The cast relies on each collector bean also being a NotificationEmitter; if one
                // is not, the ClassCastException aborts class initialisation.
                NotificationEmitter emitter = (NotificationEmitter) gcMXBean;
                // No filter and no handback are given, so every notification type reaches the
                // listener, which filters by type itself.
                emitter.addNotificationListener(listener, null, null);
            }

            LOGGER.log(Level.FINE, "GC Event listener attached.");
        }
    }

    private static class GCNotificationListener implements NotificationListener {

        public void handleNotification(Notification notification, Object handBack) {
            // Any other notification type is ignored and nothing is logged.
            if(notification.getType().equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) {

                GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from((CompositeData) notification.getUserData());

                GcInfo gcInfo = info.getGcInfo();

                ZLMap gcLog = new ZLMap();

                if(gcLog != null) {
                    gcLog.put("_zl_timestamp", JVM_START_TIME + gcInfo.getStartTime());
                    // An action string containing "minor" gives "minor"; any other action text is
                    // recorded as "major".
                    gcLog.put(Fields.GC_TYPE, info.getGcAction().contains("minor") ? "minor" : "major");
                    gcLog.put(Fields.GC_COUNT, gcInfo.getId());
                    gcLog.put(Fields.CAUSE, info.getGcCause());
                    gcLog.put(Fields.DURATION, gcInfo.getDuration());
                    // Start and end stay relative to JVM start, unlike _zl_timestamp.
                    gcLog.put(Fields.START_TIME, gcInfo.getStartTime());
                    gcLog.put(Fields.END_TIME, gcInfo.getEndTime());
                }

                long beforeTotUsedMem = 0l;
                long beforeYoungUsedMem = 0l;
                long beforeOldUsedMem = 0l;
                long beforePermUsedMem = 0l;
                long afterTotUsedMem = 0l;
                long afterYoungUsedMem = 0l;
                long afterOldUsedMem = 0l;
                long afterPermUsedMem = 0l;
                long maxTotMem = 0l;
                long maxYoungMem = 0l;
                long maxOldMem = 0l;
                long maxPermMem = 0l;
                long beforeUsedMem;
                long afterUsedMem;
                long maxMem;
                MemoryUsage beforeMemDetail;
                MemoryUsage afterMemDetail;

                Map<String, MemoryUsage> before = gcInfo.getMemoryUsageBeforeGc();
                Map<String, MemoryUsage> after = gcInfo.getMemoryUsageAfterGc();

                // The loop walks the after-GC pools and looks up the same pool name in the
                // before-GC map, adding used bytes before and after, and committed bytes after, to
                // the total and to exactly one bucket.
                for(Map.Entry<String, MemoryUsage> entry : after.entrySet()) {

                    String name = entry.getKey();

                    beforeMemDetail = before.get(name);
                    beforeUsedMem = beforeMemDetail.getUsed();

                    afterMemDetail = entry.getValue();
                    afterUsedMem = afterMemDetail.getUsed();
                    // The committed size after the collection, not MemoryUsage.getMax(), feeds
                    // every max_* field.
                    maxMem = afterMemDetail.getCommitted();

                    beforeTotUsedMem = beforeTotUsedMem + beforeUsedMem;
                    afterTotUsedMem = afterTotUsedMem + afterUsedMem;
                    maxTotMem = maxTotMem + maxMem;

                    // Pools are bucketed by name substring. "PS Eden Space" and "PS Survivor
                    // Space" are young, "PS Old Gen" is old, and anything else, such as
                    // "Metaspace", goes to perm. With Eden going from 100 to 0 and Survivor from
                    // 10 to 15, young before is 110 and after is 15.
                    if(name.contains("Eden") || name.contains("Survivor")) {
                        beforeYoungUsedMem = beforeYoungUsedMem + beforeUsedMem;
                        afterYoungUsedMem = afterYoungUsedMem + afterUsedMem;
                        maxYoungMem = maxYoungMem + maxMem;
                    }
                    else if(name.contains("Old")) {
                        beforeOldUsedMem = beforeOldUsedMem + beforeUsedMem;
                        afterOldUsedMem = afterOldUsedMem + afterUsedMem;
                        maxOldMem = maxOldMem + maxMem;
                    }
                    else {
                        beforePermUsedMem = beforePermUsedMem + beforeUsedMem;
                        afterPermUsedMem = afterPermUsedMem + afterUsedMem;
                        maxPermMem = maxPermMem + maxMem;
                    }
                }

                gcLog.put(Fields.BEFORE_TOTAL_MEM, beforeTotUsedMem);
                gcLog.put(Fields.AFTER_TOTAL_MEM, afterTotUsedMem);
                gcLog.put(Fields.MAX_TOTAL_MEM, maxTotMem);
                gcLog.put(Fields.BEFORE_YOUNG_MEM, beforeYoungUsedMem);
                gcLog.put(Fields.AFTER_YOUNG_MEM, afterYoungUsedMem);
                gcLog.put(Fields.MAX_YOUNG_MEM, maxYoungMem);
                gcLog.put(Fields.BEFORE_OLD_MEM, beforeOldUsedMem);
                gcLog.put(Fields.AFTER_OLD_MEM, afterOldUsedMem);
                gcLog.put(Fields.MAX_OLD_MEM, maxOldMem);
                gcLog.put(Fields.BEFORE_PERM_MEM, beforePermUsedMem);
                gcLog.put(Fields.AFTER_PERM_MEM, afterPermUsedMem);
                gcLog.put(Fields.MAX_PERM_MEM, maxPermMem);

                // The current loader is saved so that finally can restore it, leaving the
                // delivering thread as it was whether logging succeeds or throws.
                ClassLoader old = Thread.currentThread().getContextClassLoader();

                try {
                    Thread.currentThread().setContextClassLoader(CONTEXT_CLASS_LOADER);
                    gcLog.put(Fields.PID, Util.getProcessID());
                    LogAPI.log("gc", gcLog);
                }
                catch (Exception e) {
                    //No handling
                }
                finally {
                    Thread.currentThread().setContextClassLoader(old);
                }

            }
        }
    }

    // Dummy method to trigger class loading
    public static void init() {

    }

    /**
     * Key names for the fields of each "gc" record; public so that readers of the records can
     * refer to them.
     */
    public static class Fields {
        public static final String PID = "pid";
        public static final String GC_TYPE = "gc_type";
        public static final String GC_COUNT = "gc_count";
        public static final String CAUSE = "cause";
        public static final String DURATION = "duration";
        public static final String START_TIME = "start_time";
        public static final String END_TIME = "end_time";
        public static final String BEFORE_TOTAL_MEM = "before_total_mem";
        public static final String AFTER_TOTAL_MEM = "after_total_mem";
        public static final String MAX_TOTAL_MEM = "max_total_mem";
        public static final String BEFORE_YOUNG_MEM = "before_young_mem";
        public static final String AFTER_YOUNG_MEM = "after_young_mem";
        public static final String MAX_YOUNG_MEM = "max_young_mem";
        public static final String BEFORE_OLD_MEM = "before_old_mem";
        public static final String AFTER_OLD_MEM = "after_old_mem";
        public static final String MAX_OLD_MEM = "max_old_mem";
        public static final String BEFORE_PERM_MEM = "before_perm_mem";
        public static final String AFTER_PERM_MEM = "after_perm_mem";
        public static final String MAX_PERM_MEM = "max_perm_mem";
    }

}
