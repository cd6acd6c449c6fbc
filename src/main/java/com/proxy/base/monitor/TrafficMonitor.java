/*
 * Logs the device-wide cumulative received and sent byte counts once per second on its own
 * scheduler thread, the first line one second after start.
 */
package com.proxy.base.monitor;

import android.net.TrafficStats;

import com.common.lib.AppLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TrafficMonitor {
    private static ScheduledExecutorService timer;

    public static synchronized void start() {
        // Stopping first means repeated starts, such as one per connect, leave exactly one running
        // schedule; synchronized keeps start and stop from interleaving the swap.
        stop();
        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(() -> AppLog.info("TrafficMonitor", "received " + TrafficStats.getTotalRxBytes()
                + " B, sent " + TrafficStats.getTotalTxBytes() + " B"), 1, 1, TimeUnit.SECONDS);
    }

    public static synchronized void stop() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
    }
}
