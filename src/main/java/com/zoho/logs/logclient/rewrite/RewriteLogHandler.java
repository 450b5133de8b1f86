/*
 * Forwards each java.util.logging record to LogAPI under "rewrite" as a map of its timestamp,
 * message and rewrite id. flush and close do nothing because the handler keeps no state of its
 * own.
 */
package com.zoho.logs.logclient.rewrite;

import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.json.ZLMap;

import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class RewriteLogHandler extends Handler {

    @Override
    public void publish(LogRecord record) {
        // The reset runs before the map is built, so the rewrite_id read in getMessageAsZLMap is
        // the value after the reset.
        LogClientThreadLocal.resetReWriteID();
        try {
            LogAPI.log("rewrite", getMessageAsZLMap(record));
        }catch(IOException e){
            //no handling
        }
    }


    public ZLMap getMessageAsZLMap(LogRecord record){

        ZLMap appMsg = new ZLMap();

        appMsg.put("_zl_timestamp", record.getMillis());
        // getMessage returns the raw message, so any {0}-style parameters are sent unsubstituted.
        appMsg.put("message", record.getMessage());
        appMsg.put("rewrite_id", LogClientThreadLocal.getReWriteID());

        return appMsg;

    }

    @Override
    public void flush() {

    }

    @Override
    public void close() throws SecurityException {

    }
}
