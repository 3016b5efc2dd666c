/*
 * A Runnable that ConnectCallback posts after a failed reply; it calls connectToTv again with the
 * same callback, so the owner's retryCount carries over.
 */
package ae.quavivik.elifeon.multiRoom;

// Connect-retry task
class ConnectRetryTask implements Runnable
{
    final ConnectCallback connectCallback;
    ConnectRetryTask( ConnectCallback connectCallback )
    {
        this.connectCallback = connectCallback;
    }

    @Override
    public void run()
    {
        connectCallback.owner.connectToTv(connectCallback.callback);
    }
} // END: ConnectRetryTask class
