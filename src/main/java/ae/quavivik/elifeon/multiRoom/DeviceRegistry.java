/*
 * Keeps one process-wide registry of TVs and set-top boxes from two sources: connections reported
 * by the discovery manager and websocket channels held by the Receiver. Discovery callbacks only
 * update the connections map. getDevices() then builds BaseDevice objects lazily, choosing
 * LgDevice when a connection has a "webOS TV" service or an "LG" name and HttpTvDevice otherwise,
 * and registers every websocket channel through registerRemoteDevice. The JSON queries, hasDevices
 * and hasActiveDevice call getDevices first, so each one sees the latest connections. clear()
 * disconnects the connected devices and drops every map except sessions.
 */
package ae.quavivik.elifeon.multiRoom;

import ae.quavivik.elifeon.remote.RemoteState;
import ae.quavivik.elifeon.remote.receiver.Receiver;
import app.reminder.EventBus;
import connection.DeviceConnection;
import util.JsonUtils;

import android.content.Context;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceRegistry implements DiscoveryManagerListener {
    private static DeviceRegistry instance;

    /**
     * The same objects keyed two ways; getDevices adds a discovered device to both maps together,
     * which keeps at most one discovered device per IP, while registerRemoteDevice adds only to
     * devicesById.
     */
    private HashMap<String, BaseDevice> devicesById;
    private HashMap<String, BaseDevice> devicesByIp;

    public HashMap<String, DeviceConnection> connections;

    public Context context;

    /**
     * Read by BaseDevice.stopCast to decide whether the backend login mode moves from 1 to 2.
     */
    public static boolean enabled = true;

    /**
     * Keyed by the channel's deviceName and holding every websocket device, including paired ones
     * left out of devicesById.
     */
    private HashMap<String, WebSocketTvDevice> sessions;

    public static DeviceRegistry getInstance() {
        if (instance == null) {
            instance = new DeviceRegistry();
        }

        return instance;
    }

    /**
     * Starts looking for the TVs and boxes on the network; each one found or gone changes
     * connections and publishes DEVICE_CHANGE_DETECTION.
     */
    public void startDiscovery() {
        DiscoveryManager.init(context);
        // The listener is added before start(), so the first devices found are not missed.
        DiscoveryManager.getInstance().addListener(this);
        DiscoveryManager.getInstance().start();
    }

    @Override
    public void onDeviceAdded(DiscoveryManager manager, DeviceConnection device) {
        if (connections == null) {
            connections = new HashMap<>();
        }
        // put replaces an entry with the same id, so onDeviceUpdated is handled as an add. An id
        // already in devicesById keeps its earlier device object, because getDevices skips ids it
        // already has.
        connections.put(device.getId(), device);
        EventBus.publish("DEVICE_CHANGE_DETECTION");
    }

    @Override
    public void onDeviceUpdated(DiscoveryManager manager, DeviceConnection device) {
        onDeviceAdded(manager, device);
    }

    /**
     * The device built on the connection goes with it.
     */
    @Override
    public void onDeviceRemoved(DiscoveryManager manager, DeviceConnection device) {
        if (connections != null) {
            connections.remove(device.getId());
        }
        BaseDevice gone = devicesById != null ? devicesById.remove(device.getId()) : null;
        if (gone != null && devicesByIp != null) {
            devicesByIp.remove(gone.ipAddress);
        }
        EventBus.publish("DEVICE_CHANGE_DETECTION");
    }

    @Override
    public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
    }

    /**
     * Registers a Remote TV device from a websocket session into the device registry.
     * <p>
     * This method creates or updates a {@link WebSocketTvDevice} instance
     * based on the provided {@link RemoteState}.
     * <p>
     * Devices that have already been paired should not be added to the main
     * {@code devicesById} list.
     */
    public void registerRemoteDevice(RemoteState state) {
        if (state == null) {
            return;
        }
        // deviceName serves as the device id and deviceType as the IP key.
        String deviceId = state.deviceName;
        String ip = state.deviceType;

        boolean alreadyExists = ip != null
                && devicesByIp != null
                && devicesByIp.containsKey(ip);
        // A device already in sessions is reused, so its fields survive re-registration; otherwise
        // a new one is created.
        WebSocketTvDevice device = sessions.containsKey(deviceId) ? sessions.get(deviceId) : new WebSocketTvDevice();
        device.context = context;

        JSONObject json = new JSONObject();
        JsonUtils.putString(json, "id", deviceId);

        // Here the name is copied from the devicesByIp entry when one exists; otherwise no name is
        // written and the device keeps its previous one. No isSTB key is written on this path, so
        // updateFromJson sets isStb to false.
        if (alreadyExists || state.paired) {
            if (devicesByIp != null && devicesByIp.containsKey(state.deviceType)) {
                BaseDevice existing = devicesByIp.get(state.deviceType);
                JsonUtils.putString(json, "name", existing.getName());
            }
        } else {
            String status = state.status;
            // An empty or null status falls back to the device id as the display name.
            JsonUtils.putString(json, "name", (status != null && !status.isEmpty()) ? status : deviceId);
            JsonUtils.putBoolean(json, "isSTB", true);
        }

        device.updateFromJson(json);
        device.connected = state.connected;
        device.ipAddress = state.deviceType;
        device.socket = state.socket;

        // Paired devices should NOT appear in the main list
        if (!alreadyExists && !state.paired) {
            devicesById.put(deviceId, device);
        }

        // But session cache must always include it
        sessions.put(deviceId, device);
    }


    /**
     * Get network devices hash map.
     *
     * @return the hash map
     */
    public HashMap<String, BaseDevice> getDevices() {
        if (devicesById == null) {
            devicesById = new HashMap<>();
        }

        if (devicesByIp == null){
            devicesByIp = new HashMap<>();
        }

        if (connections != null && connections.size() > 0) {
            for (String id : connections.keySet()) {
                // Ids already present are skipped, so a rediscovered connection never replaces the
                // device built for it.
                if (!devicesById.containsKey(id)) {
                    DeviceConnection connection = connections.get(id);

                    BaseDevice device;
                    if (connection.getService("webOS TV") != null || (connection.getName() != null && connection.getName().contains("LG"))) {
                        device = new LgDevice();
                    } else {
                        device = new HttpTvDevice();
                    }

                    device.context = context;
                    JSONObject object = new JSONObject();
                    JsonUtils.putString(object, "id", connection.getId());
                    JsonUtils.putString(object, "name", connection.getName());
                    JsonUtils.putString(object, "ipAddress", connection.getIpAddress());
                    device.updateFromJson(object);
                    device.session = connection;

                    // A second connection sharing an IP gets a device that is built and then
                    // dropped; it is rebuilt and dropped again on each call.
                    if (!devicesByIp.containsKey(connection.getIpAddress())) {
                        devicesByIp.put(connection.getIpAddress(), device);
                        devicesById.put(id, device);
                    }
                }
            }
        }

        // Channels are registered after the discovered devices, so the alreadyExists check in
        // registerRemoteDevice sees the IPs added above.
        HashMap<String, RemoteState> receivers = Receiver.getInstance(Receiver.ReceiverType.WEB_SOCKET).getChannels();

        // Created here on first use; registerRemoteDevice reads sessions without creating it.
        if (sessions == null) {
            sessions = new HashMap<>();
        }

        if (receivers != null && receivers.size() > 0) {
            for (String id : receivers.keySet()) {
                registerRemoteDevice(receivers.get(id));
            }
        }

        return devicesById;
    }

    /**
     * Gets devices json array.
     *
     * @return the devices json array
     */
    public JSONArray getDevicesJson() {
        HashMap<String, BaseDevice> availableDevices = getDevices();
        devicesById = availableDevices;
        if (devicesById == null || devicesById.size() == 0) {
            return null;
        }

        JSONArray array = new JSONArray();

        for (String id : devicesById.keySet()) {
            BaseDevice d = devicesById.get(id);

            if (d != null) {
                // Only connected devices are listed, with value set to the map key. If devices
                // exist but none is connected, an empty array is returned instead of null, and
                // hasDevices then returns false.
                if (d.isConnected()) {
                    JSONObject object = new JSONObject();
                    JsonUtils.putString(object, "name", d.getName());
                    JsonUtils.putString(object, "value", id);
                    array.put(object);
                }
            }
        }

        return array;
    }

    /**
     * Gets device.
     *
     * @param value the value
     * @return the device
     */
    public BaseDevice getDevice(String value) {
        BaseDevice device = null;
        // Does not rebuild the registry, so it returns null until getDevices has filled the map.
        if (devicesById != null && devicesById.containsKey(value)) {
            device = devicesById.get(value);
        }
        return device;
    }

    /**
     * Gets devices info json.
     *
     * @return the devices info json
     */
    public JSONArray getDevicesInfoJson() {
        HashMap<String, BaseDevice> availableDevices = getDevices();
        devicesById = availableDevices;
        if (devicesById == null || devicesById.size() == 0) {
            return null;
        }

        JSONArray array = new JSONArray();

        // Unlike getDevicesJson, lists every device whether connected or not, and value comes from
        // the device's own id.
        for (String id : devicesById.keySet()) {
            JSONObject object = new JSONObject();
            JsonUtils.putString(object, "name", devicesById.get(id).getName());
            JsonUtils.putString(object, "value", devicesById.get(id).getId());
            JsonUtils.putBoolean(object, "isSTB", devicesById.get(id).isStb());
            JsonUtils.addObject(array, object);
        }

        return array;
    }

    /**
     * Resolve device base device.
     *
     * @param device the device
     * @return the base device
     */
    public BaseDevice resolveDevice(BaseDevice device) {
        if (device != null) {
            if (device.ipAddress != null) {
                Receiver receiver = Receiver.getInstance(Receiver.ReceiverType.WEB_SOCKET);
                // The websocket device is returned only when the channel found at this IP has a
                // socket and its name is in sessions; otherwise the given device comes back
                // unchanged.
                RemoteState state = receiver.findDevice(device.ipAddress);

                if (state != null && state.socket != null) {
                    String deviceId = state.deviceName;

                    if (sessions != null && sessions.containsKey(deviceId)) {
                        return sessions.get(deviceId);
                    }
                }
            }
        }

        return device;
    }

    /**
     * Has devices boolean.
     *
     * @return the boolean
     */
    public boolean hasDevices(){
        JSONArray availableDevices = getDevicesJson();
        return availableDevices != null && availableDevices.length() > 0;
    }


    public boolean hasAnyDevice() {
        HashMap<String, RemoteState> receivers = Receiver.getInstance(Receiver.ReceiverType.WEB_SOCKET).getChannels();
        // Counts raw connections and channels without building any device objects.
        return (connections != null && connections.size() > 0) || (receivers != null && receivers.size() > 0);
    }

    /**
     * True while the registry lists a device, connected or not. The registry is rebuilt first, so
     * the boxes whose sockets have opened are registered.
     */
    public boolean hasActiveDevice() {
        JSONArray availableDevices = getDevicesInfoJson();
        return availableDevices != null && availableDevices.length() > 0;
    }

    /**
     * Reset; the same as clear().
     */
    public void reset() {
        clear();
    }

    /**
     * Clear.
     */
    public void clear(){
        if (devicesById != null){
            // getDevicesJson rebuilds the map and lists only connected devices, so only those are
            // disconnected.
            JSONArray availableDevices = getDevicesJson();
            if (availableDevices != null && availableDevices.length() > 0){
                for (int i=0; i<availableDevices.length();i++){
                    BaseDevice device = getDevice(availableDevices.optJSONObject(i).optString("value"));
                    if (device != null){
                        device.disconnect();
                    }
                }
            }
            // connections is emptied only inside this branch. sessions and the Receiver's channels
            // stay, so the next getDevices registers the websocket devices again.
            devicesById.clear();
            if (connections != null){
                connections.clear();
                connections = null;
            }
            devicesById = null;
        }

        if (devicesByIp != null){
            devicesByIp.clear();
            devicesByIp = null;
        }
    }
}
