/*
 * Stand-in for the Connect SDK's device service (a TV device is not rebuilt here): its name and the
 * port the device takes its control connection on (0 when it takes none).
 */
package com.connectsdk.service;

public class DeviceService {
    private final String serviceName;
    private final int port;

    public DeviceService(String serviceName) {
        this(serviceName, 0);
    }

    public DeviceService(String serviceName, int port) {
        this.serviceName = serviceName;
        this.port = port;
    }

    public String getServiceName() {
        return serviceName;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return serviceName;
    }
}
