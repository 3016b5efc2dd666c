/*
 * Stand-in for the Connect SDK's connectable device (a TV device is not rebuilt here): it holds the
 * id, name, address and services it was made with. connect opens a socket to the first service
 * that has a port (webOS's control socket) and the device counts as connected while it is open;
 * without such a service connect/disconnect just set the flag. Changes reach the listeners on the
 * main thread.
 */
package connection;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.DeviceService;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceConnection {
    private final String id;
    private final String name;
    private final String ipAddress;
    private final Map<String, DeviceService> services = new LinkedHashMap<>();
    private final List<ConnectionListener> listeners = new ArrayList<>();
    private boolean connected;
    private WebSocketClient socket;

    public DeviceConnection(String id, String name, String ipAddress, Collection<DeviceService> services) {
        this.id = id;
        this.name = name;
        this.ipAddress = ipAddress;
        if (services != null) {
            for (DeviceService service : services) {
                this.services.put(service.getServiceName(), service);
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public DeviceService getService(String serviceName) {
        return services.get(serviceName);
    }

    public Collection<DeviceService> getServices() {
        return services.values();
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        DeviceService control = null;
        for (DeviceService service : services.values()) {
            if (control == null && service.getPort() > 0) {
                control = service;
            }
        }
        if (control == null) {
            setConnected(true);
            return;
        }
        if (socket != null) {
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        socket = new WebSocketClient(URI.create("ws://" + ipAddress + ":" + control.getPort())) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                main.post(() -> setConnected(true));
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                final WebSocketClient closed = this;
                main.post(() -> {
                    if (socket == closed) {
                        socket = null;
                    }
                    setConnected(false);
                });
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        socket.connect();
    }

    public void disconnect() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        setConnected(false);
    }

    public void addListener(ConnectionListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    private void setConnected(boolean connected) {
        if (this.connected == connected) {
            return;
        }
        this.connected = connected;
        // A copy, since a listener may remove itself while it is told.
        for (ConnectionListener listener : new ArrayList<>(listeners)) {
            listener.onConnectionChanged(this);
        }
    }
}
