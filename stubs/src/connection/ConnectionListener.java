/* Stand-in for the Connect SDK's device listener (a TV device is not rebuilt here). */
package connection;

public interface ConnectionListener {
    void onConnectionChanged(DeviceConnection connection);
}
