/*
 * Holds the state of one queued request: its parameters, results, listener, timing, retry and
 * paging counters, and an abort flag. Abort sends the request to the shared playBillLoader for
 * cancellation.
 */
package app.backend;

import app.callbacks.SuccessFailureCallback;
import app.util.Logger;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class PendingRequest
{
    /**
     * Fields are package-private, so other classes in app.backend read and fill them directly.
     */
    JSONObject params;

    String name;

    JSONArray results;
    SuccessFailureCallback listener;

    Date startTime;
    Date endTime;
    int retryCount;
    int offset;
    int count;
    boolean aborted;

    /**
     * Sets the flag before unregistering, so isAborted() already returns true while cancelTask
     * runs.
     */
    public void abort(){
        Logger.debug("abort","abort");
        aborted = true;
        BackendProxy.getInstance().playBillLoader.cancelTask(this);
    }

    public boolean isAborted(){
        return aborted;
    }
}
