package com.proxy.base.monitor;

import android.net.TrafficStats;

import com.common.lib.AppLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TrafficMonitor {
    private static ScheduledExecutorService timer;
    private static long rx;
    private static long tx;

    public static synchronized void start() {
        stop();
        rx = TrafficStats.getTotalRxBytes();
        tx = TrafficStats.getTotalTxBytes();
        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(() -> {
            long r = TrafficStats.getTotalRxBytes();
            long t = TrafficStats.getTotalTxBytes();
            AppLog.info("TrafficMonitor", "down " + (r - rx) + " B/s, up " + (t - tx) + " B/s");
            rx = r;
            tx = t;
        }, 1, 1, TimeUnit.SECONDS);
    }

    public static synchronized void stop() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
    }
}
