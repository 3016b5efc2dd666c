/*
 * Stand-in for the Connect SDK's discovery (SSDP is not rebuilt here): the devices to look for are
 * a setting, the system property "connectsdk.devices", a comma-separated list of the addresses of
 * their descriptions (as SSDP's LOCATION gives them), e.g. "http://127.0.0.1:8080/dd.json". start()
 * reads each description, {"id", "name", "services": [{"name", "port"}]}, on a thread of its own,
 * and tells the listeners on the main thread of each device that appeared, changed (as one gone
 * and one added) or went away since.
 */
package com.connectsdk.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.DeviceService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import connection.DeviceConnection;

public class DiscoveryManager {
    private static DiscoveryManager instance;

    private final Map<String, DeviceConnection> devices = new ConcurrentHashMap<>();
    private final Map<String, String> locations = new ConcurrentHashMap<>();   // location -> device id
    private final Map<String, String> descriptions = new ConcurrentHashMap<>(); // location -> its text
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DiscoveryManager();
        }
        instance.context = context;
    }

    public static DiscoveryManager getInstance() {
        if (instance == null) {
            throw new Error("Call DiscoveryManager.init(Context) first");
        }
        return instance;
    }

    public void addListener(DiscoveryManagerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    public Map<String, DeviceConnection> getCompatibleDevices() {
        return devices;
    }

    public void start() {
        final String setting = System.getProperty("connectsdk.devices", "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The devices found before are looked at again, so the ones gone are told.
                Set<String> all = new LinkedHashSet<>(locations.keySet());
                for (String location : setting.split(",")) {
                    if (!location.trim().isEmpty()) {
                        all.add(location.trim());
                    }
                }
                for (String location : all) {
                    look(location);
                }
            }
        }, "discovery").start();
    }

    /**
     * Does nothing in this stub, unlike the Connect SDK, whose stop() halts its discovery
     * providers; a thread already begun by start() here still reads every description and posts
     * its added and removed devices to the listeners.
     */
    public void stop() {
    }

    private void look(String location) {
        DeviceConnection device;
        String text;
        try {
            text = read(location);
            JSONObject description = new JSONObject(text);
            JSONArray list = description.optJSONArray("services");
            List<DeviceService> services = new ArrayList<>();
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject service = list.optJSONObject(i);
                services.add(new DeviceService(service.optString("name"), service.optInt("port")));
            }
            device = new DeviceConnection(description.optString("id"), description.optString("name"),
                    new URL(location).getHost(), services);
        } catch (Exception e) {
            device = null;
            text = null;
        }
        if (text != null && text.equals(descriptions.get(location))) {
            return;
        }
        String known = locations.remove(location);
        descriptions.remove(location);
        if (known != null) {
            DeviceConnection gone = devices.remove(known);
            if (gone != null) {
                tell(gone, false);
            }
        }
        if (device != null) {
            locations.put(location, device.getId());
            descriptions.put(location, text);
            devices.put(device.getId(), device);
            tell(device, true);
        }
    }

    private void tell(final DeviceConnection device, final boolean added) {
        main.post(new Runnable() {
            @Override
            public void run() {
                for (DiscoveryManagerListener listener : listeners) {
                    if (added) {
                        listener.onDeviceAdded(DiscoveryManager.this, device);
                    } else {
                        listener.onDeviceRemoved(DiscoveryManager.this, device);
                    }
                }
            }
        });
    }

    private static String read(String location) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(location).openConnection();
        http.setConnectTimeout(2000);
        http.setReadTimeout(2000);
        try (InputStream in = http.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            http.disconnect();
        }
    }
}
