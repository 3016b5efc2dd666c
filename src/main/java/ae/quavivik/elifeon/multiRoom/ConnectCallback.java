/*
 * Handles the reply to the launch request that HttpTvDevice.connectToTv sends, counting failed
 * replies in the owner's retryCount. A 200 or 201 reply resets the count and calls onSessionError;
 * in connect() that starts the poll for the WebSocket device. After any other reply, a device that
 * already resolves to a WebSocketTvDevice gets the same reset and onSessionError. Otherwise
 * ConnectRetryTask is posted to the main thread 3 seconds later to launch again.
 */
package ae.quavivik.elifeon.multiRoom;

import app.api.UrlLoader;

import android.os.Handler;
import android.os.Looper;

class ConnectCallback implements UrlLoader.ResultCallback
{
    final HttpTvDevice owner;
    final BaseDevice.DeviceCallback callback;
    ConnectCallback( HttpTvDevice thiz, BaseDevice.DeviceCallback callback )
    {
        this.owner = thiz;
        this.callback = callback;
    }

    @Override
    public void onResult( int status, String responseBody )
    {
        if (status == 200 || status == 201)
        {
            owner.retryCount = 0;

            if (callback != null)
                callback.onSessionError();
        }
        else
        {
            // Pre-increment: failures 1 to 6 retry and the 7th lands in the else branch, so there
            // is one launch and up to six retries. When that branch finds no WebSocket device,
            // onSessionReady receives the owner's commands.
            if (++owner.retryCount < 7)
            {
                BaseDevice resolvedDevice = DeviceRegistry.getInstance().resolveDevice(DeviceRegistry.getInstance().getDevice(owner.id));
                if (resolvedDevice != null && resolvedDevice instanceof WebSocketTvDevice)
                {
                    owner.retryCount = 0;

                    if (callback != null)
                        callback.onSessionError();
                }
                else
                {
                    // try again
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new ConnectRetryTask( this ), 3000 );
                }
            }
            else
            {
                owner.retryCount = 0;

                BaseDevice resolvedDevice = DeviceRegistry.getInstance().resolveDevice(DeviceRegistry.getInstance().getDevice(owner.id));
                if (resolvedDevice != null && resolvedDevice instanceof WebSocketTvDevice)
                {
                    if (callback != null)
                        callback.onSessionError();
                }
                else
                {
                    if (callback != null) callback.onSessionReady(owner.commands);
                }
            }
        }
    }
} // END: ConnectCallback class
