package ae.quavivik.elifeon.multiRoom;

import ae.quavivik.elifeon.remote.RemoteContracts;
import ae.quavivik.elifeon.remote.RemoteState;
import ae.quavivik.elifeon.remote.receiver.Receiver;
import app.reminder.EventBus;
import callbacks.SuccessCallback;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.WebSocket;
import org.json.JSONObject;

public class WebSocketTvDevice extends BaseDevice implements RemoteContracts.RemoteCallback
{
    private Receiver receiver;
    public boolean connected;

    private int sendRetryCount = 0;

    @Override
    public void connect()
    {
        // The channel and this device are marked connected without waiting for a reply. The
        // login-status request is sent afterwards.
        disconnectStaleDevice();

        receiver = Receiver.getInstance(Receiver.ReceiverType.WEB_SOCKET);
        receiver.sessionListener = this;
        receiver.selectChannel(id);
        RemoteState channel = receiver.findChannel(id);
        if (channel != null)
            channel.connected = true;
        connected = true;

        sendEmptyState(null);

        EventBus.publishWithData("TV_CONNECTION_CHANGE", this);
    }

    @Override
    public void disconnect()
    {
        stopCast( null );
    }

    @Override
    public void stopCast( String errorMessage )
    {
        this.errorMessage = errorMessage;
        resetCastState();

        // The receiver is fetched here because stopCast can run before connect has set it.
        if (receiver == null)
            receiver = Receiver.getInstance(Receiver.ReceiverType.WEB_SOCKET);
        RemoteState channel = receiver.findChannel(id);
        if (channel != null)
            channel.connected = false;
        connected = false;
        info = null;
        EventBus.publishWithData("TV_CONNECTION_CHANGE", this);

        commands.content = null;
        commands.postCommand = null;
    }

    @Override
    public boolean isConnected()
    {
        return connected;
    }

    @Override
    public void sendRequest(final JSONObject data, final SuccessCallback callback)
    {
        try
        {
            // When there is no socket, the data is dropped without a retry. Only a send that
            // throws is retried, and so is null data, since toString throws inside the try.
            if (socket != null)
                socket.send(data.toString());
            sendRetryCount = 0;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            // The counter belongs to the device, not to the request. It resets after a send that does
            // not throw, or when a failure finds it already at 5.
            if (sendRetryCount < 5)
            {
                ++sendRetryCount;
                // im a web socket device and i fail, send it again after a while - 5 times
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sendRequest( data, callback );
                    }
                }, 5000);
            }
            else
            {
                sendRetryCount = 0;
            }
        }
    }

    protected void sendEmptyState(BaseDevice.DeviceCallback callback)
    {
        sendRequest(commands.buildGetLoginStatusWithPayload(null), commandCallback);
    }

    /**
     * The box answers GetLoginStatus. A cast that startCast left waiting for it is sent now: the
     * login that opens the content on the box (see prepareCastContent).
     */
    @Override
    public void onMessage(WebSocket from, JSONObject message)
    {
        if (from == socket && castStarted && "GetLoginStatus".equals(message.optString("action")))
        {
            castStarted = false;
            sendRequest(prepareCastContent(pendingJson, pendingMode), commandCallback);
        }
    }

    /**
     * The box's socket has closed while it was connected: the connection is lost.
     */
    @Override
    public void onClose(WebSocket closed)
    {
        if (closed == socket && connected)
            disconnect();
    }
}
