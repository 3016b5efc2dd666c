/*
 * Tracks open WebSocket sessions to remote boxes and sends them JSON commands. addSession and
 * removeSession keep three maps in step as sockets open and close: channels keyed by session id,
 * devices keyed by address (both pointing at the same RemoteState), and socketIds for reverse
 * lookup. selectDevice picks the active socket that carries all outgoing messages. openChannel,
 * sendKeyPress and sendSearchText each build {"action":..., "params":{...}} and send it on that
 * socket, so a device must be selected before anything goes out.
 */
package ae.quavivik.elifeon.remote.receiver;

import ae.quavivik.elifeon.remote.RemoteHelper;
import ae.quavivik.elifeon.remote.RemoteState;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.HashMap;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONObject;

import util.JsonUtils;

public class WebSocketReceiver extends Receiver{

    private int capacity=100;
    /**
     * One counter shared by every key press. It is reset on a successful send or once the retries
     * run out.
     */
    private int retryCount = 0;

    private JSONArray history = new JSONArray();
    private HashMap<String, RemoteState> channels=new HashMap<>();
    private HashMap<String, RemoteState> devices=new HashMap<>();
    /**
     * Time each session id was last added. Entries are dropped together with their channel entry.
     */
    private HashMap<String, Date> lastSeen = new HashMap<>();
    /**
     * Session id chosen by selectDevice, sent as "dId" in every command. It is cleared when its
     * socket closes or on reset.
     */
    private String deviceId;
    private String selectedChannelId;
    private JSONArray queuedMessages;
    /**
     * activeSocket carries every outgoing message. secondarySocket is only set by selectChannel
     * and cleared when that socket closes.
     */
    private WebSocket activeSocket, secondarySocket;
    /**
     * Lets removeSession find the session id of a closed socket, since the socket is all it
     * receives.
     */
    private HashMap<WebSocket, String> socketIds = new HashMap<>();

    @Override
    public void reset() {
        super.reset();

        if(devices!=null) devices.clear();
        if(channels!=null) channels.clear();

        deviceId = null;
        activeSocket = null;
        queuedMessages = null;
        callback=null;
        sessionListener = null;
    }

    /**
     * Returns the live map, not a copy. Changes made by callers affect this receiver directly.
     */
    @Override
    public HashMap<String, RemoteState> getChannels() {
        return this.channels;
    }

    /**
     * Lists a box whose socket has opened: under its id in channels and under its address in
     * devices, the way DeviceRegistry reads them (deviceName is the id, deviceType the address).
     * A box already listed under the id keeps its state and takes the new socket.
     */
    public void addSession(WebSocket socket, String id, String ipAddress) {
        if (socket == null || id == null) return;
        RemoteState state = channels.containsKey(id) ? channels.get(id) : new RemoteState();
        // If the box has moved to a new address, its old address entry is removed, but only while
        // that entry still points at this state. This keeps a different box that now holds the old
        // address listed.
        if (state.deviceType != null && !state.deviceType.equals(ipAddress)
                && devices.get(state.deviceType) == state) devices.remove(state.deviceType);
        state.deviceName = id;
        state.deviceType = ipAddress;
        state.socket = socket;
        channels.put(id, state);
        if (ipAddress != null) devices.put(ipAddress, state);
        socketIds.put(socket, id);
        lastSeen.put(id, new Date());
    }

    /**
     * Drops the box whose socket has closed. A selection made on that socket is dropped with it.
     */
    public void removeSession(WebSocket socket) {
        String id = socketIds.remove(socket);
        if (id == null) return;
        RemoteState state = channels.get(id);
        // The maps are cleared only if the state still holds this socket. If the same id was
        // re-added with a newer socket, that newer entry survives while the stale socket's
        // selection below is still dropped.
        if (state == null || state.socket == socket) {
            channels.remove(id);
            if (state != null && state.deviceType != null) devices.remove(state.deviceType);
            lastSeen.remove(id);
        }
        if (socket == activeSocket) {
            activeSocket = null;
            deviceId = null;
        }
        if (socket == secondarySocket) {
            secondarySocket = null;
            selectedChannelId = null;
        }
    }

    @Override
    public String getCurrentDeviceId()
    {
        return deviceId;
    }

    /**
     * Looks up by address, the key of devices. Unknown keys give null.
     */
    @Override
    public RemoteState findDevice(String deviceId) {
        if(devices==null) return null;
        RemoteState device=null;
        if(devices.containsKey(deviceId)){
            device=devices.get(deviceId);

        }
        return device;
    }

    @Override
    public RemoteState findChannel(String channelId)
    {
        if(channels==null) return null;
        RemoteState channel=null;
        if(channels.containsKey(channelId)){
            channel=channels.get(channelId);

        }
        return channel;
    }

    /**
     * Does nothing when channel is null or no device is selected. A channel without "id" sends the
     * empty string optString returns. Send failures are printed and swallowed, with no retry.
     */
    @Override
    public void openChannel(JSONObject channel) {
        try {
            if (channel == null)
                return;
            if (activeSocket == null)
                return;
            String channelId = channel.optString("id");
            JSONObject payload = new JSONObject(), params = new JSONObject();

            JsonUtils.putString(params, "cId", channelId);
            JsonUtils.putString(params, "dId", deviceId);

            JsonUtils.putString(payload, "action", "OPEN_CHANNEL");
            JsonUtils.putJson(payload, "params", params);

            activeSocket.send(payload.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the typed text as a KEY_DOWN of "rc_search" with an extra "text" field. Unlike
     * sendKeyPress, it builds and sends even when deviceId is null, and it only checks for a
     * socket.
     */
    @Override
    public void sendSearchText(String text) {
        JSONObject params = new JSONObject();
        JSONObject payload = new JSONObject();
        JsonUtils.putString(payload,"action","KEY_DOWN");
        JsonUtils.putString(params,"kId","rc_search");
        JsonUtils.putString(params,"dId",deviceId);
        JsonUtils.putString(params,"text",text);
        JsonUtils.putJson(payload,"params",params);
        if(activeSocket!=null){
            activeSocket.send(payload.toString());
        }
    }

    @Override
    public void sendKeyPress(String key) {
        // Any of these missing ends the call silently, and the same checks run again on every
        // retry.
        if(deviceId==null) return;
        if(key==null) return;
        if(activeSocket==null) return;

        JSONObject payload = new JSONObject();
        JSONObject params = new JSONObject();
        JsonUtils.putString(params,"kId",key);
        JsonUtils.putString(params,"dId",deviceId);
        JsonUtils.putString(payload,"action","KEY_DOWN");
        JsonUtils.putJson(payload,"params",params);
        // A failed send is retried on the main thread every 5000 ms. Trace: the first through
        // fifth failures raise retryCount from 0 to 5 and each schedules a retry; the sixth
        // failure resets it to 0 and stops, giving six attempts in all. A reset in between stops
        // the retries at the activeSocket check.
        try{
            activeSocket.send(payload.toString());
            retryCount = 0;
        } catch (Exception e) {
            e.printStackTrace();
            if (retryCount < 5) {
                retryCount++;

                // Retry after 5 seconds
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendKeyPress(key);
                    }
                }, 5000);
            } else {
                // Max 5 retries reached
                retryCount = 0;
            }
        }

    }



    /**
     * Looks the id up in channels, keyed by session id, not in devices. An unknown id leaves the
     * earlier selection in place.
     */
    @Override
    public void selectDevice(String deviceId) {

        if(channels==null) return;
        if(this.channels.containsKey(deviceId)){
            RemoteState selected=this.channels.get(deviceId);
            if(selected==null) return;
            this.deviceId=deviceId;
            activeSocket=selected.socket;
        }
    }

    @Override
    public void selectChannel(String channelId) {

        if(channels==null) return;
        if(this.channels.containsKey(channelId)){
            RemoteState selected=this.channels.get(channelId);
            if(selected==null) return;
            this.selectedChannelId=channelId;
            secondarySocket=selected.socket;
        }

    }

    public class ChannelThread extends Thread{

    }

    /**
     * RemoteHelper.reset runs on a background thread while reset() runs at once on the caller's
     * thread, so the two may finish in either order.
     */
    @Override
    public void reconnect() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                RemoteHelper.reset();
            }
        });
        reset();
    }

}
