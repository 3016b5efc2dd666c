package device;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * Holds the device id sent to the middleware (the MAC address without colons) and the Verimatrix
 * server and company taken from the Authenticate reply.
 */
public class DeviceIdUtils {
    public static String verimatrixServer;
    public static String verimatrixCompany;

    private static String deviceId;

    /**
     * The hardware address of wlan0 as "aa:bb:cc:dd:ee:ff", else of the first interface that has
     * one, else the address Android reports when it hides it.
     */
    public static String getRawMacAddress() {
        String found = null;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                byte[] mac = nif.getHardwareAddress();
                if (mac == null || mac.length != 6) continue;

                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) sb.append(':');
                    sb.append(String.format("%02x", b & 0xff));
                }
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    return sb.toString();
                }
                if (found == null) {
                    found = sb.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found != null ? found : "02:00:00:00:00:00";
    }

    public static void setDeviceId(String id) {
        deviceId = id;
    }

    public static String getDeviceId() {
        return deviceId;
    }
}
