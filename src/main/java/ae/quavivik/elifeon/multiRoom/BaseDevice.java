package ae.quavivik.elifeon.multiRoom;

import ae.quavivik.elifeon.activities.MainController;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.model.ContentModel;
import ae.quavivik.elifeon.player.PlaybackView;
import app.backend.BackendProxy;
import app.reminder.EventBus;
import app.util.Logger;
import cast.controls.CastControlView;
import config.Theme;
import remote.command.RemoteCommands;
import connection.ConnectionListener;
import connection.DeviceConnection;
import callbacks.SuccessCallback;

import android.content.Context;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.Collection;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The type Base device.
 */
public class BaseDevice implements ConnectionListener {
    private static final String TAG = BaseDevice.class.getSimpleName();

    /**
     * The Context.
     */
    public Context context;

    /**
     * The Connection mode.
     */
    public int connectionMode;

    /**
     * The Fallback enabled.
     */
    public boolean fallbackEnabled;

    /**
     * The Commands.
     */
    public RemoteCommands commands;

    /**
     * The Session.
     */
    protected DeviceConnection session;

    /**
     * The Socket.
     */
    protected WebSocket socket;

    /**
     * The Session id.
     */
    protected String sessionId;

    /**
     * The Name.
     */
    protected String name;

    /**
     * The Id.
     */
    protected String id;

    /**
     * The Ip address.
     */
    protected String ipAddress;

    /**
     * The Info.
     */
    protected DeviceInfo info;

    /**
     * The Cancelled.
     */
    protected boolean cancelled = false;

    /**
     * The Attempts.
     */
    protected int attempts = 0;

    /**
     * The Pending mode.
     */
    protected int pendingMode;

    /**
     * The Pending json.
     */
    protected JSONObject pendingJson;

    /**
     * The Error code.
     */
    protected int errorCode = 0;

    /**
     * The Cast started.
     */
    protected boolean castStarted;

    /**
     * The Casting active.
     */
    public boolean castingActive = false;

    /**
     * The Disconnecting.
     */
    protected boolean disconnecting = false;

    /**
     * The Error message.
     */
    public String errorMessage;

    /**
     * The Loading.
     */
    protected boolean loading = false;

    /**
     * The Is stb.
     */
    protected boolean isStb;

    /**
     * The Retry count.
     */
    protected int retryCount = 0;

    /**
     * The Timeout task.
     */
    protected Runnable timeoutTask = new Runnable() {
        // Calls onCastTimeout when run.
        @Override
        public void run() {
            onCastTimeout();
        }
    };

    /**
     * The Callback.
     */
    public DeviceCallback callback;

    /**
     * The Device observer.
     */
    public DeviceObserver deviceObserver = new DeviceObserver() {
    };

    /**
     * The Command callback.
     */
    public SuccessCallback<Object> commandCallback = new SuccessCallback<Object>() {
        @Override
        public void onSuccess(Object object) {

        }

        @Override
        public void onError(ServiceCommandError error) {
            // An error is logged and reported through onSessionError. onSuccess does nothing.
            if (error != null) {
                Logger.debug("send Message error", error.toString());
            }
            if (callback != null) {
                callback.onSessionError();
            }
        }
    };

    /**
     * On cast timeout.
     */
    protected void onCastTimeout() {
        // Clearing ready first makes a repeated timeout a no-op; stopCast also clears it through
        // resetCastState.
        if (CastControlView.getInstance().ready) {
            CastControlView.getInstance().ready = false;
            stopCast(Theme.getString("failed_cast_content"));
        }
    }

    /**
     * Instantiates a new Base device.
     */
    public BaseDevice() {
        // commands is a shared instance; content and postCommand written here or in
        // prepareCastContent are seen by every device.
        commands = RemoteCommands.getInstance();
        retryCount = 0;
    }

    /**
     * On connection changed.
     *
     * @param connection the connection
     */
    @Override
    public void onConnectionChanged(DeviceConnection connection) {
        // The listener was added in connect() and is removed on the first change. If the new
        // connection id differs from sessionId, the device registered under sessionId is
        // reconnected. A null id on either side skips this.
        EventBus.publishWithData("TV_CONNECTION_CHANGE", this);
        session.removeListener(this);

        if (connection.getId() != null) {
            if (sessionId != null) {
                if (!connection.getId().equals(sessionId)) {
                    if (DeviceRegistry.getInstance().getDevice(sessionId) != null) {
                        DeviceRegistry.getInstance().getDevice(sessionId).connect();
                    }
                }
            }
        }
    }

    /**
     * Start cast.
     *
     * @param json  the json
     * @param index the index
     */
    public void startCast(JSONObject json, int index) {
        CastControlView.getInstance().ready = true;
        pendingJson = json;
        pendingMode = index;
        castStarted = true;
        // The listener is null, so in this class this call has no visible effect.
        sendRequest(commands.buildGetLoginStatus(), null);
    }

    /**
     * Connect.
     */
    public void connect() {
        Collection<DeviceService> services = session != null ? session.getServices() : null;
        if (services != null) {
            Logger.debug(TAG, services.toString());
        }

        if (session != null && !session.isConnected()) {
            // Before connecting, the first connected device listed by the registry is disconnected
            // and its info dropped. This happens only when this session is not already connected.
            disconnectStaleDevice();
            session.connect();
            disconnecting = true;
            session.addListener(this);
        }
    }

    /**
     * Disconnect.
     */
    public void disconnect() {
        // This is the same as stopCast with no error, which clears errorMessage.
        stopCast(null);
    }

    /**
     * Stop cast.
     *
     * @param error the error
     */
    public void stopCast(String error) {
        resetCastState();

        errorMessage = error;
        PopupManager.getInstance().dismiss();
        CastControlView.getInstance().cancelLoading();

        // loginMode changes from 1 to 2 only while the registry is enabled.
        if (BackendProxy.loginMode == 1 && DeviceRegistry.enabled) {
            BackendProxy.loginMode = 2;
        }
        loading = false;

        commands.content = null;
        commands.postCommand = null;

        if (session != null) {
            session.disconnect();
        }
        EventBus.publishWithData("TV_CONNECTION_CHANGE", this);
    }

    /**
     * Send request.
     *
     * @param command  the command
     * @param listener the listener
     */
    public void sendRequest(JSONObject command, SuccessCallback listener) {
        // In this class no request is ever sent. A null command is ignored; otherwise the
        // listener, if any, receives error -101.
        if (command == null) {
            return;
        }

        if (listener != null) {
            listener.onError(new ServiceCommandError(-101, "No web session for WebOS TV!"));
        }

    }

    /**
     * Disconnect stale device.
     */
    protected void disconnectStaleDevice() {
        // getDevicesJson rebuilds the registry and lists only connected devices. It returns null
        // when the registry is empty.
        JSONArray devices = DeviceRegistry.getInstance().getDevicesJson();
        if (devices != null && devices.length() > 0) {
            JSONObject device = devices.optJSONObject(0);
            if (device.has("value") &&
                    DeviceRegistry.getInstance().getDevice(device.optString("value")) != null) {
                BaseDevice toDisconnect = DeviceRegistry.getInstance().getDevice(device.optString("value"));
                toDisconnect.disconnect();
                toDisconnect.info = null;
            }
        }
    }

    /**
     * Gets id.
     *
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * Is stb boolean.
     *
     * @return the boolean
     */
    public boolean isStb() {
        return isStb;
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Is connected boolean.
     *
     * @return the boolean
     */
    public boolean isConnected() {
        return session != null && session.isConnected();
    }

    /**
     * Prepare cast content json object.
     *
     * @param content the content
     * @param mode    the mode
     * @return the json object
     */
    public JSONObject prepareCastContent(JSONObject content, int mode) {
        ContentModel contentModel = new ContentModel();
        contentModel.content = content;

        commands = RemoteCommands.getInstance();
        commands.content = content;

        JSONObject command;
        // Live channels that are not recordings open the channel. Recordings and all other content
        // open VOD with the given mode. postCommand and the returned command are built by separate
        // calls.
        if (contentModel.isChannel() || contentModel.isNowOnAir()) {
            if (!contentModel.isRecording()) {
                commands.postCommand = commands.buildOpenChannel();
                command = commands.buildOpenChannel();
            } else {
                commands.postCommand = commands.buildOpenVod(mode);
                command = commands.buildOpenVod(mode);
            }
        } else {
            commands.postCommand = commands.buildOpenVod(mode);
            command = commands.buildOpenVod(mode);
        }

        // Without fallback, the login command wrapping postCommand is returned; with fallback, the
        // open command is sent directly.
        if (!fallbackEnabled) {
            return commands.buildLoginWithPostCommand();
        } else {
            return command;
        }
    }

    /**
     * Clear session.
     */
    public void clearSession() {
        commands = RemoteCommands.getInstance();
        commands.postCommand = null;
    }

    /**
     * Sets device info.
     *
     * @param device the device
     */
    public void setDeviceInfo(DeviceInfo device) {
        if (info != null) {
            info = null;
        }
        info = device;
    }

    /**
     * Sets volume step.
     *
     * @param value           the value
     * @param commandCallback the command callback
     */
    public void setVolumeStep(int value, SuccessCallback<Object> commandCallback) {
        if (connectionMode == 1) {
            startPlayback();
        }

        sendRequest(commands.buildSetSpeed(value), commandCallback);
    }

    /**
     * Update from json.
     *
     * @param object the object
     */
    public void updateFromJson(JSONObject object) {
        if (object == null) {
            return;
        }

        if (object.has("id")) {
            id = object.optString("id");
        }
        if (object.has("name")) {
            name = object.optString("name");
        }
        if (object.has("ipAddress")) {
            ipAddress = object.optString("ipAddress");
        }
        // isStb falls back to false when the key is absent, whereas id, name and ipAddress keep
        // their previous values.
        isStb = object.has("isSTB") ? object.optBoolean("isSTB") : false;
    }

    /**
     * Start playback.
     */
    public void startPlayback() {
        commands.postCommand = commands.buildTogglePlay();
        sendRequest(commands.buildTogglePlay(), commandCallback);
    }

    /**
     * Sets volume.
     *
     * @param value the value
     */
    public void setVolume(float value) {
        // The value is clamped to 0..1; for example, 1.3 becomes 1.0 and -0.2 becomes 0. NaN
        // passes both checks unchanged.
        if (value > 1.0f) {
            value = 1.0f;
        }

        if (value < 0) {
            value = 0f;
        }

        sendRequest(commands.buildSetProgress(value), commandCallback);
    }

    /**
     * Pause.
     */
    public void pause() {
        sendRequest(commands.buildVolDown(), commandCallback);
    }

    /**
     * Play.
     */
    public void play() {
        sendRequest(commands.buildVolUp(), commandCallback);
    }

    /**
     * Reset cast state.
     */
    public void resetCastState() {
        PopupManager.getInstance().dismiss();
        // commands may be null here; the event is then published with null content.
        JSONObject content = commands != null ? commands.content : null;

        CastControlView.getInstance().ready = false;
        MainController.getInstance().navigating = true;
        EventBus.publishWithData("CAST_DISCONNECTED", content);
        EventBus.publishWithData("CONNECTING_TO_TV", Boolean.TRUE);

        // contentDetailsView may be absent, so it is checked before notifying it.
        if (PlaybackView.getInstance().contentDetailsView != null) {
            PlaybackView.getInstance().contentDetailsView.onCastDisconnected();
        }
    }

    /**
     * The interface Device callback.
     */
    public interface DeviceCallback {
        /**
         * On session ready.
         *
         * @param commands the commands
         */
        void onSessionReady(RemoteCommands commands);

        /**
         * On session error.
         */
        void onSessionError();
    }

    /**
     * Device object interface
     */
    public interface DeviceInfo {
    }

    /**
     * Device observable
     */
    public interface DeviceObserver {
    }

    /**
     * Device types
     */
    public enum DeviceType {
        /**
         * Samsung device type.
         */
        SAMSUNG, /**
         * Lg device type.
         */
        LG
    }
}
