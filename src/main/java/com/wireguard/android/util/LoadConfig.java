/*
 * Helpers for the WireGuard side: a fixed set of package names, a request that fetches a tunnel
 * configuration from a server, and a latency probe. loadRefreshConfig builds a JSON body from a
 * persisted per-install ID, the package name, install time, version code and a shifted timestamp,
 * encrypts it with CipherUtil, posts it to port 10808 and decrypts the reply. Every method catches
 * its exceptions and returns an empty value, null or -1 instead of throwing.
 */
package com.wireguard.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import common.app.base.http.HttpUtils;
import common.vpn.client.util.CipherUtil;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class LoadConfig {
    private static final String TAG = "LoadConfig";

    /**
     * Builds a new mutable set on each call by splitting one fixed comma-separated string, so
     * callers may modify the result.
     */
    public static Set<String> getDisallowApps(Context context) {
        String dis = "com.utorrent.client,hu.tagsoft.ttorrent.lite,com.fgrouptech.kickasstorrents,megabyte.dm,com.vuze.torrent.downloader,dwleee.torrentsearch,com.oidapps.bittorrent,com.delphicoder.flud,com.indris.yifytorrents,com.AndroidA.DroiDownloader,com.bittorrent.client,com.utorrent.client.pro,com.mobilityflow.torrent,com.bittorrent.client.pro,megabyte.tdm,com.teeonsoft.ztorrent,com.delphicoder.flud.paid,com.paolod.torrentsearch2,com.utorrent.web,com.akingi.torrent,com.vuze.android.remote,com.frostwire.android,com.gabordemko.torrnado,com.mobilityflow.tvp,org.transdroid.lite,bitking.torrent.downloader,com.DroiDownloader,tv.bitx.media,com.nebula.swift,com.brute.torrentolite,com.mobilityflow.torrent.prof,hu.bute.daai.amorg.drtorrent,com.epic.app.iTorrent,com.xunlei.downloadprovider";
        return new HashSet<>(Arrays.asList(dis.split(",")));
    }

    /**
     * @return { it, vc }
     */
    private static long[] getInstallTimeAndVersionCode(Context context) {
        // Both stay 0 if the package lookup fails, so callers receive {0, 0} rather than an
        // exception.
        long it = 0, vc = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            it = pi.firstInstallTime;

            if (Build.VERSION.SDK_INT >= 28) {
                vc = pi.getLongVersionCode();
            } else {
                vc = pi.versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new long[]{it, vc};
    }

    /**
     * Returns an ID kept in a hidden file under the app's files directory, writing a 32-character
     * dashless UUID on first use. The result is empty if the directory is missing or creation
     * fails, and null if an existing file is empty, since readLine returns null at end of stream.
     */
    private static String getUID(Context context) {
        String uuid = "";
        File file = context.getFilesDir();

        if (file != null) {
            file = new File(file, ".android");

            try {
                if (file.exists()) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                    uuid = reader.readLine();
                    reader.close();
                } else {
                    // Only the call that actually created the file writes an ID; if createNewFile
                    // returns false the result stays empty.
                    if (file.createNewFile()) {
                        uuid = UUID.randomUUID().toString().replace("-","");

                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        fileOutputStream.write(uuid.getBytes());
                        fileOutputStream.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return uuid;
    }

    /**
     * On a device at UTC+2 with no DST, the subtracted term is -(7200000 - 28800000) = +21600000
     * ms, so the clock moves six hours forward before 172800000 ms is added.
     */
    private static long getUTCTime() {
        Calendar cal = Calendar.getInstance();
        // 转换为东八区时间
        cal.add(Calendar.MILLISECOND, -(cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET) - 28800000));
        return cal.getTimeInMillis() + 172800000L; //两天后
    }

    public static String loadRefreshConfig(Context context, String wgServer) {
        try {
            Log.d(TAG, "从" + wgServer + "获取新wireguard配置");

            // Sent as the rt field, so the server receives the shifted, two-days-ahead value, not
            // the current time.
            long expireTime = getUTCTime();
            String path = String.format("http://%s:10808/config", wgServer);
            long[] its = getInstallTimeAndVersionCode(context);
            JSONObject postData = new JSONObject();
            postData.put("uid", getUID(context));       // uuid 唯一ID，没有就生成一个
            postData.put("pn", context.getPackageName());   // 包名
            postData.put("it", its[0]);                     // 安装时间
            postData.put("vc", its[1]);                     // 版本号
            postData.put("rt", expireTime);                // request time
            String data = CipherUtil.encrypt(postData.toString());
            String response = HttpUtils.HttpClient.post(path, null, data);
            if (response != null) {
                Log.d(TAG, "从" + wgServer + "获取新wireguard配置成功");
                // Any exception thrown while decrypting ends in the catch below and yields null.
                return CipherUtil.decrypt(response);
            }
            Log.e(TAG, "从" + wgServer + "获取新wireguard配置失败");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Times only the wait for the status code after connect, in milliseconds, and returns it when
     * the probe answers 204 or an empty 200. Any other status, an unfollowed redirect, or a
     * 3-second connect or read timeout gives -1.
     */
    public static long testConnection() {
        HttpURLConnection conn = null;
        try {
            long delayed = -1;
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL("https", "www.google.com", "/generate_204").openConnection());
            conn.setRequestProperty("Connection", "close");
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);

            conn.connect();
            long startTime = SystemClock.elapsedRealtime();
            int code = conn.getResponseCode();
            delayed = SystemClock.elapsedRealtime() - startTime;

            if (code == 204 || (code == 200 && conn.getContentLength() == 0)) {
                Log.d("ESA", "timeout -> " + delayed + "ms");
                return delayed;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return -1;
    }
}
