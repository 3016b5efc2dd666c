/*
 * Handles the device list fetched when Authenticate returns retcode 33619984. It picks one
 * unmanaged device and asks DeviceManager to replace it with this one, handing the reply to
 * DeviceRegisterCallback. When no device qualifies, the original Authenticate reply goes to the
 * login callback.
 */
package app.backend;

import app.api.ApiClient;
import app.util2.DateUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carries the credentials, the callback and the raw Authenticate reply, so that the next step can
 * either log in again or report that original reply.
 */
class DeviceListCallback implements DeviceManager.DeviceListCallback {
    final BackendProxy backendProxy;
    final String macAddress;
    final String userId;
    final String username;
    final String password;
    final ApiClient.ResultCallback callback;
    final String responseJson;

    DeviceListCallback(BackendProxy backendProxy, String macAddress, String userId, String username, String password, ApiClient.ResultCallback callback, String responseJson) {
        this.backendProxy = backendProxy;
        this.macAddress = macAddress;
        this.userId = userId;
        this.username = username;
        this.password = password;
        this.callback = callback;
        this.responseJson = responseJson;
    }

    /**
     * Selection order: the first device with isonline 0 wins at once. Otherwise it takes the
     * device with the earliest lastOfflineTime, then the one with the earliest lastOnlineTime,
     * then the first in the list. The managed and available lists are not used.
     */
    @Override
    public void onDevicesLoaded(JSONArray managedDevices, JSONArray unmanagedDevices, JSONArray availableDevices) {
        // Cleared on arrival; the replaceDevice handle is stored back into deviceCall below.
        this.backendProxy.deviceCall = null;

        JSONObject selectedDevice = null;
        if (unmanagedDevices != null && unmanagedDevices.length() > 0) {
            JSONObject offlineCandidate = null;
            JSONObject onlineCandidate = null;

            int count = unmanagedDevices.length();
            for (int i = 0; i < count; i++) {
                JSONObject device = unmanagedDevices.optJSONObject(i);
                if (device.has("isonline") && device.optInt("isonline") == 0) {
                    offlineCandidate = device;
                    break;
                }

                String offlineTimeStr = device.optString("lastOfflineTime");
                String onlineTimeStr = device.optString("lastOnlineTime");
                Date offlineTime = DateUtils.parseDate(offlineTimeStr);
                Date onlineTime = DateUtils.parseDate(onlineTimeStr);

                // Keeps the earliest parseable time, so devices offline since 10:00 and 08:00
                // leave the 08:00 one as the candidate.
                if (offlineTime != null && (offlineCandidate == null ||
                        offlineTime.before(DateUtils.parseDate(offlineCandidate.optString("lastOfflineTime"))))) {
                    offlineCandidate = device;
                }

                if (onlineTime != null && (onlineCandidate == null ||
                        onlineTime.before(DateUtils.parseDate(onlineCandidate.optString("lastOnlineTime"))))) {
                    onlineCandidate = device;
                }
            }

            selectedDevice = offlineCandidate;
            if (selectedDevice == null && onlineCandidate != null) {
                selectedDevice = onlineCandidate;
            }
            if (selectedDevice == null && unmanagedDevices.length() > 0) {
                selectedDevice = unmanagedDevices.optJSONObject(0);
            }
        }

        if (selectedDevice != null) {
            String deviceId = selectedDevice.optString("deviceId");
            this.backendProxy.deviceCall = this.backendProxy.deviceRegistry.replaceDevice(deviceId,
                    this.macAddress, this.userId, new DeviceRegisterCallback(this));
        } else if (callback != null) {
            callback.onResult(this.responseJson);
        }
    }
}
