package ae.quavivik.elifeon.remote;

import app.task.BackgroundTask;

import org.java_websocket.WebSocket;
import org.json.JSONObject;

/**
 * Adds no behaviour to BackgroundTask. RemoteCallback is the receiver's session listener: it hears
 * what the boxes send on their sockets, on the main thread.
 */
public abstract class RemoteContracts extends BackgroundTask {

    public interface RemoteCallback {

        /** A box sent a message on its socket. */
        void onMessage(WebSocket socket, JSONObject message);

        /** A box's socket has closed. */
        void onClose(WebSocket socket);
    }

}
