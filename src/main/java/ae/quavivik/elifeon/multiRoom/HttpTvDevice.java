/*
 * Controls a TV box over HTTP on port 8080 until DeviceRegistry resolves it to a
 * WebSocketTvDevice, which then takes over casting, stopping, connection state and requests.
 * connect() launches the app on the box through connectToTv, and ConnectCallback judges the reply.
 * After a successful launch, retryConnect polls every 4 seconds for the WebSocket device; after
 * seven failed launches the user is told the app could not launch. Each kind of request has its
 * own UrlLoader, which sendRequest fills with headers just before loading.
 */
package ae.quavivik.elifeon.multiRoom;

import ae.quavivik.elifeon.activities.MainActivity;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.remote.RemoteHelper;
import app.backend.BackendProxy;
import app.reminder.EventBus;
import callbacks.SuccessCallback;
import cast.controls.CastControlView;
import config.Theme;
import app.api.UrlLoader;
import remote.command.RemoteCommands;
import util.JsonUtils;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.command.ServiceCommandError;

import org.json.JSONArray;
import org.json.JSONObject;

// TV device reached over HTTP
public class HttpTvDevice extends BaseDevice
{
    protected int maxRetries = 7;

    /**
     * Each request kind has its own loader, so setting headers for one request leaves the other
     * loaders untouched.
     */
    UrlLoader queueRequester = new UrlLoader();
    UrlLoader statusRequester = new UrlLoader();
    UrlLoader disconnectRequester = new UrlLoader();
    UrlLoader connectRequester = new UrlLoader();

    /**
     * Tracks the HTTP side only: cleared by connect() and by a successful disconnect reply, and
     * returned by isConnected only while no WebSocket device is resolved.
     */
    private boolean connected;
    /**
     * deviceHeaders go with the queue and disconnect calls; jsonHeaders go with the launch call.
     */
    private JSONArray deviceHeaders;
    private JSONArray jsonHeaders;

    /**
     * Both header arrays are built once here and the same JSONArray instances are reused for every
     * request.
     */
    public HttpTvDevice()
    {
        initDeviceHeaders();
        initJsonHeaders();
    }

    /**
     * A fixed code that fills the SLDeviceID header and prefixes the DeviceName header.
     */
    private String deviceCode()
    {
        return "ABCD";
    }

    private void sendRequest( UrlLoader loader, String url, JSONObject body, JSONArray headers, int timeout, UrlLoader.ResultCallback callback )
    {
        // A null body stays null; the timeout is passed through unchanged, and every call here
        // passes 300.
        String bodyText = body != null ? body.toString() : null;
        loader.setHeaders(headers);
        loader.load(url, bodyText, timeout, callback);
    }

    /**
     * This is the app endpoint on port 8080 at the device's own address. getAppUrlSlash is the
     * same path with a trailing slash, to which command names are appended.
     */
    protected String getAppUrl()
    {
        return String.format("http://%s:8080/ws/app/%s", ipAddress, "eLifeON2" );
    }

    protected void connectToTv( DeviceCallback callback )
    {
        // Already resolved to a WebSocket device: no HTTP connect request is needed
        BaseDevice resolvedDevice = DeviceRegistry.getInstance().resolveDevice(DeviceRegistry.getInstance().getDevice(id));
        if (resolvedDevice != null && resolvedDevice instanceof WebSocketTvDevice)
        {
            if (callback != null)
                callback.onSessionError();
            return;
        }

        // The box opens its socket to this phone once the app is launched on it.
        RemoteHelper.start();
        // The launch posts an empty JSON object with jsonHeaders; ConnectCallback then decides
        // between retrying and reporting.
        sendRequest(connectRequester, getAppUrl(), new JSONObject(), jsonHeaders, 300, new ConnectCallback(this, callback));
    }

    /**
     * Stores the flag at once but publishes TV_CONNECTION_CHANGE on the UI thread; context must be
     * a MainActivity, or the cast throws ClassCastException.
     */
    protected void setConnected( boolean connected )
    {
        this.connected = connected;
        final HttpTvDevice thiz = this;
        ((MainActivity)context).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                EventBus.publishWithData("TV_CONNECTION_CHANGE", thiz);
            }
        });
    }

    protected void initDeviceHeaders()
    {
        // buildHeaders pairs the two arrays by index, so both must keep the same length and order;
        // a length mismatch gives null.
        deviceHeaders = buildHeaders(
            new String[] { "SLDeviceID", "VendorID", "DeviceName", "ProductID", "Content-Type", "Connection" },
            new String[] { deviceCode(), "VenderMe", deviceCode() + "DroidPhone", "SMARTDev", "application/json", "Keep-Alive" }
        );
    }

    protected void initJsonHeaders()
    {
        jsonHeaders = buildHeaders(new String[] { "charset", "Content-Type" }, new String[] { "utf-8", "plain/text" } );
    }

    // Overrides
    @Override
    public void startCast( JSONObject content, int startTime )
    {
        // Casting is handed to the resolved WebSocket device; without one, nothing is started.
        BaseDevice resolvedDevice = DeviceRegistry.getInstance().resolveDevice(this);
        if (!(resolvedDevice instanceof WebSocketTvDevice))
            return;
        // Set before delegating: WebSocketTvDevice.onMessage sends the pending cast when
        // GetLoginStatus arrives while this flag is set, then clears it.
        resolvedDevice.castStarted = true;
        resolvedDevice.startCast( content, startTime );
    }

    @Override
    public void connect()
    {
        disconnectStaleDevice();
        // Cleared before the launch, so isConnected reports false while the box starts unless a
        // WebSocket device is already resolved.
        connected = false;
        connectToTv(new DeviceCallback()
        {
            @Override
            public void onSessionReady( RemoteCommands session )
            {
                // ConnectCallback calls onSessionReady only after seven failed launches with no
                // WebSocket device, so this branch reports could_not_launch.
                EventBus.publishWithData("CONNECTING_TO_TV", true );
                EventBus.publishWithData("CONNECT_TV_ERROR", Theme.get("could_not_launch"));
            }

            @Override
            public void onSessionError()
            {
                // Reached after a successful launch or once the WebSocket device exists;
                // retryConnect then waits for the box's socket.
                retryConnect();
            }
        });
    }

    @Override
    public void stopCast( String errorMessage )
    {
        BaseDevice resolvedDevice = DeviceRegistry.getInstance().resolveDevice(this);
        if (resolvedDevice != null && resolvedDevice instanceof WebSocketTvDevice)
        {
            resolvedDevice.stopCast( errorMessage );
            return;
        }

        // Without a WebSocket device, cast state is reset locally at once and the box is told to
        // disconnect. The connection flag and commands are cleared only on a 200 or 201 reply, so
        // any other reply leaves connected unchanged.
        final String callUrl = getAppUrlSlash() + "disconnect";

        resetCastState();

        sendRequest( disconnectRequester, callUrl, new JSONObject(), deviceHeaders, 300, new UrlLoader.ResultCallback()
        {
            @Override
            public void onResult( int statusCode, String bodyText )
            {
                if (statusCode == 200 || statusCode == 201)
                {
                    PopupManager.getInstance().dismissAll();
                    CastControlView.getInstance().cancelLoading();
                    BackendProxy.loginMode = 2;
                    connected = false;
                    // connected is already false here; setConnected is called to publish the
                    // change event.
                    setConnected(connected);
                    commands.content = null;
                    commands.postCommand = null;
                }
            }
        });
    }

    @Override
    public boolean isConnected()
    {
        BaseDevice resolvedDevice = DeviceRegistry.getInstance().resolveDevice(this);
        // The resolved WebSocket device's state takes precedence over the HTTP flag.
        if (resolvedDevice instanceof WebSocketTvDevice)
            return resolvedDevice.isConnected();
        return connected;
    }

    @Override
    public void sendRequest(JSONObject data, final SuccessCallback callback)
    {
        // try the WebSocket channel first!
        BaseDevice resolvedDevice = DeviceRegistry.getInstance().resolveDevice(this);
        // Without a resolved WebSocketTvDevice, neither branch runs and callback is not invoked.
        if (resolvedDevice != null && resolvedDevice instanceof WebSocketTvDevice)
            resolvedDevice.sendRequest(data, callback);

        // Actions are also queued over HTTP
        if (resolvedDevice != null && resolvedDevice instanceof WebSocketTvDevice && data != null && data.has("action"))
        {
            final String callUrl = getAppUrlSlash() + "queue";
            sendRequest( queueRequester, callUrl, data, deviceHeaders, 300, new UrlLoader.ResultCallback()
            {
                @Override
                public void onResult( int statusCode, String bodyText )
                {
                    if (callback != null)
                    {
                        if (statusCode == 200 || statusCode == 201)
                            callback.onSuccess(bodyText);
                        else callback.onError(new ServiceCommandError("Request Failed = " + callUrl));
                    }
                }
            });
        }
    }

    // Class methods
    protected void retryConnect()
    {
        // Polls on the main thread every 4 seconds. With ++attempts < 9, polls 1 to 8 reschedule
        // and the ninth, about 36 seconds after the first post, publishes could_not_connect.
        // Finding the device and giving up both reset attempts to 0.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Try to connect through the web socket channel first!
                BaseDevice resolvedDevice = DeviceRegistry.getInstance().resolveDevice(DeviceRegistry.getInstance().getDevice(id));
                if (resolvedDevice != null && resolvedDevice instanceof WebSocketTvDevice)
                {
                    attempts = 0;
                    ((WebSocketTvDevice)resolvedDevice).connect();
                }
                else if (++attempts < 9)
                {
                    retryConnect();
                }
                else
                {
                    attempts = 0;
                    EventBus.publishWithData("CONNECTING_TO_TV", true );
                    EventBus.publishWithData("CONNECT_TV_ERROR", Theme.get("could_not_connect"));
                }
            }
        }, 4000);
    }

    // Helpers
    protected JSONArray buildHeaders( String[] names, String[] values )
    {
        // Returns null rather than a partial array when an input is null or the lengths differ.
        // Otherwise each index becomes one {name, value} object, so two names give a two-element
        // array.
        if (names == null || values == null || names.length != values.length)
            return null;

        int count = names.length;
        JSONArray headers = new JSONArray();
        for (int i = 0; i < count; ++i)
        {
            JSONObject header = new JSONObject();
            JsonUtils.put(header, "name", names[i]);
            JsonUtils.put(header, "value", values[i]);
            headers.put(header);
        }

        return headers;
    }

    protected String getAppUrlSlash()
    {
        return String.format("http://%s:8080/ws/app/%s/", ipAddress, "eLifeON2" );
    }
}
