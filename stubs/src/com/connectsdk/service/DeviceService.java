/* Stand-in for the Connect SDK's device service (a TV device is not rebuilt here): only its name. */
package com.connectsdk.service;

public class DeviceService {
    private final String serviceName;

    public DeviceService(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    @Override
    public String toString() {
        return serviceName;
    }
}
