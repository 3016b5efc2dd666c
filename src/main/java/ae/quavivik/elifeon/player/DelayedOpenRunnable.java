/*
 * Reports a channel switch from the owner's old channel number to its new one. ChannelAuthCallback
 * posts it one second after an authorized tap.
 */
package ae.quavivik.elifeon.player;

import app.backend.BackendProxy;

class DelayedOpenRunnable implements Runnable {
    final ChannelAuthCallback owner;

    DelayedOpenRunnable(ChannelAuthCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        BackendProxy.getInstance().playRecordReporter.recordPlay(null, this.owner.channelJson, this.owner.fromChannelNo, this.owner.toChannelNo, null);
    }
}
