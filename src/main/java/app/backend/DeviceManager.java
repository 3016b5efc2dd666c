/*
 * Asks the device service for an account's devices, renames a device, and replaces one device with
 * another. It posts JSON bodies through LoaderFactory and passes the parsed replies to callbacks.
 * requestDeviceList does the list work: it splits the raw list into devices usable as distinct
 * entries and devices of type 0 or 5, then reports all three arrays through DeviceListCallback.
 * getDeviceList and its aliases keep only the usable array for a JsonArrayCallback.
 */
package app.backend;

import java.util.HashMap;

import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;
import app.api.ApiClient;
import app.api.LoaderFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import util.JsonUtils;

/**
 * DeviceManager.java - Device Management Manager
 *
 * Handles device list, rename, and replace operations.
 *
 * @see BackendProxy
 */
public class DeviceManager {

    // ==========================================
    // Device Management APIs
    // ==========================================

    public ApiClient getDeviceList(String accountId, boolean handleDeviceType, final JsonArrayCallback callback) {
        // Always asks with filterBlocked false, so the available array can include type 0 or 5
        // devices; a failed load reaches the callback as null.
        return requestDeviceList(accountId, handleDeviceType, false, new DeviceListCallback() {
            @Override
            public void onDevicesLoaded(JSONArray all, JSONArray available, JSONArray notAvailable) {
                if (callback != null) {
                    callback.onResult(available);
                }
            }
        });
    }

    /**
     * 获取设备列表
     * 
     * @param callback DeviceListCallback with:
     *                 - devices: All devices from API (no filtering)
     *                 - availableDevices: devices with a unique non-empty deviceId, without deviceType 0,5
     *                   when filterBlocked is set
     *                 - notAvailableDevices: devices with deviceType 0,5
     */
    public ApiClient requestDeviceList(String accountId, boolean handleDeviceType, final boolean filterBlocked, final DeviceListCallback callback) {
        JSONObject params = new JSONObject();
        String deviceListUrl = BackendProxy.buildServiceUrl("/GetDeviceList");
        // userid carries the accountId, and the request's deviceType is fixed to "4".
        JsonUtils.putString(params, "userid", accountId);

        JsonUtils.putString(params, "deviceType", "4");
        ApiClient apiClient = LoaderFactory.createWithJson(deviceListUrl, params, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String resultStr) {
                if (resultStr != null) {

                    JSONObject response = JsonUtils.parseObject(resultStr);
                    HashMap<String, JSONObject> devices = new HashMap<String, JSONObject>();
                    if (response != null) {
                        if (response.has("deviceList")) {
                            JSONArray deviceList = JsonUtils.getArray(response, "deviceList");
                            // Available: unique non-empty deviceId
                            JSONArray available = new JSONArray();
                            // Not available: deviceType 0,5
                            JSONArray notAvailable = new JSONArray();

                            if (deviceList != null && deviceList.length() > 0) {
                                int count = deviceList.length();
                                for (int i = 0; i < count; i++) {
                                    JSONObject device = deviceList.optJSONObject(i);
                                    String deviceId = device.optString("deviceId");
                                    String physicalDeviceId = device.optString("physicalDeviceId");
                                    // A missing deviceType stays -1, which is not a blocked type,
                                    // so such devices go on to the availability check.
                                    int deviceType = -1;
                                    if (device.has("deviceType")) {
                                        deviceType = device.optInt("deviceType");
                                    }

                                    // Check for deviceType 0 or 5
                                    boolean isBlockedType = (deviceType == 0 || deviceType == 5);

                                    // For notAvailable: only deviceType 0,5
                                    if (isBlockedType) {
                                        notAvailable.put(device);
                                    }

                                    // When filterBlocked is true, skip blocked types for available list
                                    if (filterBlocked && isBlockedType) {
                                        continue;
                                    }

                                    // A device is available once per deviceId: the first
                                    // occurrence wins and later ones with the same id are dropped,
                                    // as are devices with an empty or missing deviceId. Example:
                                    // [{a, type 0}, {a, type 2}] gives notAvailable [first] and
                                    // available [first]; with filterBlocked the first is skipped
                                    // and available becomes [second].
                                    if (!deviceId.isEmpty() && !devices.containsKey(deviceId)) {
                                        available.put(device);
                                        devices.put(deviceId, device);
                                    }
                                }
                            }

                            if (callback != null) {
                                // The first argument is the raw list, unfiltered and possibly
                                // holding duplicates.
                                callback.onDevicesLoaded(deviceList, available, notAvailable);
                            }
                            return;
                        }
                    }
                }

                // A null reply, an unparsed reply or one without deviceList reports three nulls.
                if (callback != null) {
                    callback.onDevicesLoaded(null, null, null);
                }
            }
        });

        return apiClient;
    }

    /**
     * <p>
     * rename device name API.</br>
     * </p>
     *
     */
    public ApiClient renameDevice(String deviceID, String deviceName, final JsonObjectCallback callback) {
        JSONObject params = new JSONObject();

        JsonUtils.putString(params, "deviceid", deviceID);
        JsonUtils.putString(params, "deviceName", deviceName);
        ApiClient apiClient = LoaderFactory.createWithJson(BackendProxy.getInstance().getServiceUrl(
                "/ModifyDeviceName"), params, new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        // A null reply reaches the callback as null; otherwise the parsed reply is
                        // passed on whatever its status.
                        if (result != null) {
                            JSONObject jsonObject = JsonUtils.parseObject(result);
                            if (callback != null) {
                                callback.onResult(jsonObject);
                            }

                        } else {
                            if (callback != null) {
                                callback.onResult(null);
                            }
                        }

                    }
                });
        return apiClient;

    }

    /**
     * 替换设备
     *
     * @param oriDeviceId  要被替换的设备ID
     * @param destDeviceId 替换后的设备ID
     */
    public ApiClient replaceDevice(String oriDeviceId, String destDeviceId, String passport,
            final JsonObjectCallback callback) {
        // passport is sent as userid; the reply, null or not, goes straight to parseObject and its
        // result to the callback.
        String replaceUrl = BackendProxy.buildServiceUrl("/ReplaceDevice");
        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "userid", passport);
        JsonUtils.putString(params, "orgDeviceId", oriDeviceId);
        JsonUtils.putString(params, "destDeviceId", destDeviceId);
        ApiClient apiClient = LoaderFactory.createWithJson(replaceUrl, params, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {
                JSONObject jsonObject = JsonUtils.parseObject(result);
                if (callback != null) {
                    callback.onResult(jsonObject);
                }
            }
        });
        return apiClient;
    }

    /**
     * All three arrays are null together when loading failed; otherwise available and notAvailable
     * are non-null, possibly empty.
     */
    public interface DeviceListCallback {
        void onDevicesLoaded(JSONArray all, JSONArray available, JSONArray notAvailable);
    }

    /**
     * getDevices and loadDevices take the same arguments as getDeviceList, call it with them, and
     * return its result.
     */
    public ApiClient getDevices(String accountId, boolean handleDeviceType, JsonArrayCallback callback) {
        return getDeviceList(accountId, handleDeviceType, callback);
    }

    public ApiClient loadDevices(String accountId, boolean handleDeviceType, JsonArrayCallback callback) {
        return getDeviceList(accountId, handleDeviceType, callback);
    }
}
