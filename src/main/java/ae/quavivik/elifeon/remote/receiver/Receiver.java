package ae.quavivik.elifeon.remote.receiver;

import bluetooth.BluetoothReceiver;
import ae.quavivik.elifeon.remote.RemoteContracts;
import ae.quavivik.elifeon.remote.RemoteState;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Base receiver whose methods do nothing or return null; subclasses supply the real behaviour.
 */
public class Receiver {

    private static Receiver instance;   // singleton instance for remote control
    public Context context; // reference to the current context

    /**
     * Callback interface for receiver events.
     */
    public interface ReceiverCallback {

    }

    /**
     * Listener for remote session events.
     */
    public RemoteContracts.RemoteCallback sessionListener;
    public ReceiverCallback callback;
    public enum ReceiverType {WEB_SOCKET,BLUETOOTH} // supported connection types

    /**
     * Get the singleton instance of the receiver for the given type.
     *
     * @param type Receiver type (WebSocket or Bluetooth)
     * @return Receiver instance
     */
    public static Receiver getInstance(ReceiverType type){
        // One shared instance for all types: the first call picks the subclass, and later calls
        // return that same object whatever type they ask for.
        switch (type){
            case WEB_SOCKET:
                if(instance==null) instance =new WebSocketReceiver();
                return instance;
            case BLUETOOTH:
                if(instance==null) instance =new BluetoothReceiver();
                return instance;
            default:
                // Any other type falls back to the plain no-op receiver.
                if(instance==null) instance =new Receiver();
        }
        return instance;
    }

    /**
     * Reset the receiver state.
     */
    public void reset() { }

    public HashMap<String, RemoteState> getChannels() { return null; }

    public String getCurrentDeviceId(){
        return null;
    }
    /**
     * Find a device by deviceId.
     *
     * @param deviceId Device identifier
     * @return RemoteState of the device if found, otherwise null
     */
    public RemoteState findDevice(String deviceId){
        return null;
    }

    /**
     * Find a channel by channelId.
     *
     * @param channelId Channel identifier
     * @return RemoteState of the channel if found, otherwise null
     */
    public RemoteState findChannel(String channelId)
    {
        return null;
    }

    public void sendParam(String key, Object data) { }

    public void openChannel(JSONObject channel) { }

    public void sendSearchText(String text) { }

    public void sendKeyPress(String key) { }

    public void selectDevice(String deviceId) { }

    public void selectChannel(String channelId) { }

    public void reconnect() { }
}
