package ae.quavivik.elifeon.remote;

import app.task.BackgroundTask;

/**
 * Adds no behaviour to BackgroundTask. RemoteCallback declares no methods.
 */
public abstract class RemoteContracts extends BackgroundTask {

    public interface RemoteCallback {

    }

}
