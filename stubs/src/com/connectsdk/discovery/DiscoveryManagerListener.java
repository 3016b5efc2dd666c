/* Stand-in for the Connect SDK's discovery listener (a TV device is not rebuilt here). */
package com.connectsdk.discovery;

import com.connectsdk.service.command.ServiceCommandError;

import connection.DeviceConnection;

public interface DiscoveryManagerListener {
    void onDeviceAdded(DiscoveryManager manager, DeviceConnection device);

    void onDeviceUpdated(DiscoveryManager manager, DeviceConnection device);

    void onDeviceRemoved(DiscoveryManager manager, DeviceConnection device);

    void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error);
}
