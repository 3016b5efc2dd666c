/*
 * Stand-in for the Connect SDK's connectable device (a TV device is not rebuilt here): it holds the
 * id, name, address and services it was made with, and a connected flag that connect/disconnect
 * set and report to the listeners.
 */
package connection;

import com.connectsdk.service.DeviceService;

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
        setConnected(true);
    }

    public void disconnect() {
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
