/*
 * Runs on the UI thread to hand the callback's updated channel object to its cell's setData.
 */
package ae.quavivik.elifeon.components.universe;

class SetDataRunnable implements Runnable {

    final CurrentProgramCallback callback;

    SetDataRunnable(CurrentProgramCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.cell.setData(callback.data);
    }
}
