/*
 * Groups the log types all, access and application as enum constants, each able to hold its own
 * volatile timer task. When a LocalLogTimerTask fires, it calls back into the synchronized
 * processRequest of the constant it was built for, so every request for one type runs under that
 * constant's monitor.
 */
package com.zoho.logs.logclient.valve;

import com.zoho.logs.common.util.CancellableTimerTask;

import java.util.function.Consumer;
import java.util.logging.Logger;

public class LocalLoggingManager {

    private static final Logger LOGGER = Logger.getLogger(LocalLoggingManager.class.getName());

    private enum LocalLoggingLogTypes {
        all,
        access,
        application,
        ;

        private volatile LocalLogTimerTask timerTask;

        @SafeVarargs
        private LocalLoggingLogTypes(Consumer<Boolean>... switchFn) {
        }


        private synchronized void processRequest(int tenMinuteUnits, LocalLogTimerTask timerTask) {
        }

        private static class LocalLogTimerTask extends CancellableTimerTask {

            private final LocalLoggingLogTypes type;

            private LocalLogTimerTask(LocalLoggingLogTypes type) {
                this.type = type;
            }

            @Override
            public void run() {
                // A firing timer passes zero tenMinuteUnits and itself, going through the same
                // synchronized entry point as any other request.
                type.processRequest(0, this);
            }
        }
    }
}
