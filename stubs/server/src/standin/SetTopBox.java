/* Stand-in for a set-top box in the home (a box is not rebuilt here), on 127.0.0.1:8080, the port
 * the app posts its app commands to. It describes itself for discovery at /dd.json ("DIAL"), takes
 * the app commands on /ws/app/eLifeON2 (POST: launch; /disconnect: stop; /queue: a command) and,
 * once launched, opens its socket to the phone that launched it (the request's address and the
 * port given), naming itself in the "dId" header. It answers GetLoginStatus on the socket, does
 * what the socket's commands say and keeps them in order, with the state they leave; the commands
 * posted to the queue are kept apart (the app queues those it also sends on the socket). */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static standin.Catalog.o;

public class SetTopBox {
    public static final int PORT = 8080;

    private final String id, name;
    private final int phonePort;
    private final HttpServer http;
    private WebSocketClient socket;
    private final List<JSONObject> received = new ArrayList<>();
    private final List<JSONObject> queued = new ArrayList<>();
    private boolean stopped;
    private final JSONObject state = new JSONObject();   // launched, loggedIn, playing, paused, progress, speed, volume, channel, standby

    private SetTopBox(String id, String name, int phonePort) throws IOException {
        this.id = id;
        this.name = name;
        this.phonePort = phonePort;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the box with its id and name; once launched it opens its socket to phonePort. */
    public static SetTopBox start(String id, String name, int phonePort) {
        try {
            return new SetTopBox(id, name, phonePort);
        } catch (IOException e) {
            throw new IllegalStateException("set-top box stand-in could not start: " + e, e);
        }
    }

    /** Where discovery finds its description. */
    public String location() {
        return "http://127.0.0.1:" + PORT + "/dd.json";
    }

    /** Switches the box off: its socket and its HTTP port close. */
    public void stop() {
        WebSocketClient s;
        synchronized (this) {
            if (stopped) return;
            stopped = true;
            s = socket;
            socket = null;
        }
        if (s != null) s.close();
        http.stop(0);
    }

    /** The commands the socket brought with this action (a Login's postCommand too), oldest first. */
    public synchronized List<JSONObject> received(String action) {
        return withAction(received, action);
    }

    /** The commands posted to the queue with this action, oldest first. */
    public synchronized List<JSONObject> queued(String action) {
        return withAction(queued, action);
    }

    private static List<JSONObject> withAction(List<JSONObject> commands, String action) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : commands) if (action.equals(c.optString("action"))) out.add(c);
        return out;
    }

    /** A copy of the state the commands left. */
    public synchronized JSONObject state() {
        try {
            return new JSONObject(state.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            answer(ex);
        } catch (JSONException e) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
        }
    }

    private void answer(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String reply = "";
        if (path.equals("/dd.json")) {
            reply = o("id", id, "name", name, "services", new JSONArray().put(o("name", "DIAL"))).toString();
        } else if (path.equals("/ws/app/eLifeON2") && ex.getRequestMethod().equals("POST")) {
            launch(ex.getRemoteAddress().getAddress().getHostAddress());
            status = 201;
        } else if (path.equals("/ws/app/eLifeON2/disconnect")) {
            synchronized (this) {
                state.put("launched", false);
                if (socket != null) socket.close();
                socket = null;
            }
        } else if (path.equals("/ws/app/eLifeON2/queue")) {
            synchronized (this) {
                queued.add(new JSONObject(body));
            }
        } else {
            status = 404;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Starts the app, which opens its socket to the phone. */
    private synchronized void launch(String phone) throws JSONException {
        state.put("launched", true);
        if (socket != null) return;
        socket = new WebSocketClient(URI.create("ws://" + phone + ":" + phonePort), Map.of("dId", id)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                try {
                    JSONObject command = new JSONObject(message);
                    take(command);
                    if (command.optString("action").equals("GetLoginStatus"))
                        send(o("action", "GetLoginStatus", "parameters", o("loggedIn", state().optBoolean("loggedIn"))).toString());
                } catch (JSONException e) {
                    close();
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        socket.connect();
    }

    /** Keeps the command and does what it says. */
    private synchronized void take(JSONObject command) throws JSONException {
        received.add(command);
        JSONObject p = command.has("parameters") ? command.optJSONObject("parameters") : command.optJSONObject("params");
        if (p == null) p = new JSONObject();
        switch (command.optString("action")) {
            case "Login":
                state.put("loggedIn", p.has("username"));
                if (p.has("postCommand")) take(p.getJSONObject("postCommand"));
                break;
            case "OpenVOD":
            case "OpenChannel":
                state.put("playing", p).put("paused", false).put("progress", 0).put("speed", 1);
                break;
            case "TogglePlay":
                state.put("paused", !state.optBoolean("paused"));
                break;
            case "SetProgress":
                state.put("progress", p.optDouble("value"));
                break;
            case "SetSpeed":
                state.put("speed", p.optInt("value"));
                break;
            case "VolUp":
            case "VolDown":
                state.put("volume", state.optInt("volume", 10) + (command.optString("action").equals("VolUp") ? 1 : -1));
                break;
            case "OPEN_CHANNEL":
                state.put("channel", p.optString("cId"));
                break;
            case "KEY_DOWN":
                if (p.optString("kId").equals("rc_standby")) state.put("standby", !state.optBoolean("standby"));
                break;
        }
    }
}
