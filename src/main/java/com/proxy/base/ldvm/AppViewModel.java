/*
 * Loads server and ad lists from the backend as JSON arrays, either on a shared cached thread pool
 * delivered through LiveData, or synchronously for callers that need a value now. Every successful
 * fetch stores its list in a static cache keyed by the request path, which getServers and
 * getCachedAds read before going to the network. Failures surface as null LiveData values or empty
 * lists, never as exceptions to the caller.
 */
package com.proxy.base.ldvm;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.common.lib.event.EventBus;
import com.proxy.base.manager.ConnectModeStore;
import com.proxy.base.model.AdData;
import com.proxy.base.model.Server;

import common.app.base.http.HttpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppViewModel extends ViewModel {
    private static final ExecutorService IO = Executors.newCachedThreadPool();
    private static final Map<Object, List<?>> cache = new ConcurrentHashMap<>();

    /**
     * Any exception from the task is swallowed and posted as null, so observers must treat null as
     * failure; postValue delivers the value on the main thread later.
     */
    private static <T> LiveData<T> load(Callable<T> task) {
        MutableLiveData<T> data = new MutableLiveData<>();
        IO.execute(() -> {
            try {
                data.postValue(task.call());
            } catch (Exception e) {
                data.postValue(null);
            }
        });
        return data;
    }

    /**
     * The path doubles as the cache key, so a new fetch for the same mode or place replaces the
     * earlier list. A null or non-array reply throws before the cache is written.
     */
    private static <T> List<T> fetch(String path, Function<JSONObject, T> item) throws Exception {
        JSONArray array = new JSONArray(HttpUtils.HttpClient.get(ConnectModeStore.api(path)));
        List<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(item.apply(array.getJSONObject(i)));
        }
        cache.put(path, list);
        return list;
    }

    private static List<Server> fetchServers(int mode) throws Exception {
        return fetch("/servers?mode=" + mode, Server::new);
    }

    private static List<AdData> fetchAds(String place) throws Exception {
        return fetch("/ads?place=" + place, AdData::new);
    }

    public static List<Server> getServers(int mode) {
        // Unchecked cast: the cache holds lists of any element type, and this key is only written
        // by fetchServers.
        List<Server> list = (List<Server>) cache.get("/servers?mode=" + mode);
        try {
            // A cache miss blocks the calling thread until the pool finishes the fetch; any
            // failure, including a network error, yields an empty list.
            return list != null ? list : IO.submit(() -> fetchServers(mode)).get();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Returns the server with the smallest timeOut, keeping the first on ties, or null for an
     * empty list. Example: timeOuts 80, 60, 60 pick the first 60.
     */
    private static Server best(List<Server> list) {
        Server best = null;
        for (Server server : list) {
            if (best == null || server.timeOut < best.timeOut) {
                best = server;
            }
        }
        return best;
    }

    public LiveData<Server> loadServer(int mode) {
        // Always refetches, so this also refreshes the cached list for the mode.
        return load(() -> best(fetchServers(mode)));
    }

    public Server getServer(int mode) {
        return best(getServers(mode));
    }

    public Server findServer(String host) {
        for (Server server : getServers(ConnectModeStore.getMode())) {
            if (server.host.equals(host)) {
                return server;
            }
        }
        return null;
    }

    public LiveData<List<Server>> switchMode(int mode) {
        // The mode is stored before fetching, so getMode already reports it while the list is
        // still loading.
        ConnectModeStore.setMode(mode);
        return load(() -> fetchServers(mode));
    }

    public LiveData<List<AdData>> getAds(String place) {
        return load(() -> fetchAds(place));
    }

    public List<AdData> getCachedAds(String place) {
        // Null until a fetchAds for this place has succeeded; it never starts a fetch.
        return (List<AdData>) cache.get("/ads?place=" + place);
    }

    public LiveData<List<AdData>> loadAd(String place) {
        return load(() -> {
            List<AdData> list = fetchAds(place);
            for (AdData ad : list) {
                // One broadcast per fetched ad, with code 69, each queued to the main thread as it
                // is posted.
                EventBus.post(69, ad);
            }
            return list;
        });
    }
}
