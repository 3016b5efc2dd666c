/*
 * Posted by StreamUrlCallback after a new url is stored, and it starts playback only while the
 * view is still resumed.
 */
package ae.quavivik.elifeon.player;

class ResumePlaybackRunnable implements Runnable {
    final StreamUrlCallback parent;
    ResumePlaybackRunnable(StreamUrlCallback parent){ this.parent = parent; }
    @Override
    public void run() {
        if (parent.playbackView.resumed) parent.playbackView.startPlayback();
    }
}
