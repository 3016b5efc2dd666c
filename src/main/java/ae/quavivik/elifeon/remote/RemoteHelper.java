package ae.quavivik.elifeon.remote;

import ae.quavivik.elifeon.remote.receiver.Receiver;
import ae.quavivik.elifeon.remote.receiver.WebSocketReceiver;
import app.reminder.EventBus;
import util.JsonUtils;

import android.os.Handler;
import android.os.Looper;

import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

/**
 * The socket the set-top boxes open to this phone once the app is launched on them. A box names
 * itself in the handshake's "dId" header and is listed with the receiver under that id and its
 * address; what it sends goes to the receiver's session listener. Everything is handed to the main
 * thread.
 */
public class RemoteHelper {

    /** The port the boxes open their socket on. */
    public static final int PORT = 8766;

    private static WebSocketServer server;

    /**
     * Starts listening; a second call finds it running.
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        server = new WebSocketServer(new InetSocketAddress(PORT)) {
            @Override
            public void onOpen(final WebSocket socket, ClientHandshake handshake) {
                final String id = handshake.getFieldValue("dId");
                final String ip = socket.getRemoteSocketAddress().getAddress().getHostAddress();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        receiver().addSession(socket, id.isEmpty() ? null : id, ip);
                        EventBus.publish("DEVICE_CHANGE_DETECTION");
                    }
                });
            }

            @Override
            public void onClose(final WebSocket socket, int code, String reason, boolean remote) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        receiver().removeSession(socket);
                        if (receiver().sessionListener != null) {
                            receiver().sessionListener.onClose(socket);
                        }
                        EventBus.publish("DEVICE_CHANGE_DETECTION");
                    }
                });
            }

            @Override
            public void onMessage(final WebSocket socket, String message) {
                final JSONObject json = JsonUtils.parseObject(message);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (json != null && receiver().sessionListener != null) {
                            receiver().sessionListener.onMessage(socket, json);
                        }
                    }
                });
            }

            @Override
            public void onError(WebSocket socket, Exception ex) {
                ex.printStackTrace();
                // The port could not be had: the next start tries again.
                if (socket == null) {
                    synchronized (RemoteHelper.class) {
                        if (server == this) {
                            server = null;
                        }
                    }
                }
            }

            @Override
            public void onStart() {
            }
        };
        server.setReuseAddr(true);
        server.start();
    }

    /**
     * Closes every box's socket and listens again.
     */
    public static void reset() {
        WebSocketServer old;
        synchronized (RemoteHelper.class) {
            old = server;
            server = null;
        }
        if (old != null) {
            try {
                old.stop();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        start();
    }

    private static WebSocketReceiver receiver() {
        return (WebSocketReceiver) Receiver.getInstance(Receiver.ReceiverType.WEB_SOCKET);
    }

}
