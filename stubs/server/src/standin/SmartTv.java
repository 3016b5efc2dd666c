/* Stand-in for a webOS smart TV (a TV is not rebuilt here), on 127.0.0.1: it describes itself for
 * discovery (the "webOS TV" service and the port of its control socket) and takes the control
 * socket that the Connect SDK opens to connect. It keeps how many phones are connected. */
package standin;

import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static standin.Catalog.o;

public class SmartTv {
    private final HttpServer http;
    private final WebSocketServer control;
    private final CountDownLatch listening = new CountDownLatch(1);

    private SmartTv(String id, String name) throws Exception {
        control = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
                listening.countDown();
            }
        };
        control.start();
        listening.await(5, TimeUnit.SECONDS);
        byte[] description = o("id", id, "name", name, "services",
                new JSONArray().put(o("name", "webOS TV", "port", control.getPort()))).toString().getBytes(StandardCharsets.UTF_8);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/dd.json", ex -> {
            ex.sendResponseHeaders(200, description.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(description);
            }
        });
        http.start();
    }

    public static SmartTv start(String id, String name) {
        try {
            return new SmartTv(id, name);
        } catch (Exception e) {
            throw new IllegalStateException("smart TV stand-in could not start: " + e, e);
        }
    }

    /** Where discovery finds its description. */
    public String location() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/dd.json";
    }

    /** The phones connected to it now. */
    public int connections() {
        return control.getConnections().size();
    }

    /** Switches the TV off. */
    public void stop() {
        http.stop(0);
        try {
            control.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
