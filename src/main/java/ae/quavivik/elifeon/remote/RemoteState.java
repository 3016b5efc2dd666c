/*
 * A plain mutable holder for a remote box's state: pairing and connection flags, status text,
 * device type and name, extra JSON, a device list and a socket.
 */
package ae.quavivik.elifeon.remote;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteState {

    public boolean paired;
    public boolean connected;
    public String status = "";
    public String deviceType;
    public String deviceName;
    public JSONObject extras = new JSONObject();
    public JSONArray devices = new JSONArray();
    public WebSocket socket;

}
