/* Stand-in for the video SDK's license timer (a DRM client is not rebuilt here): once the license's
 * remaining seconds plus the grace period have passed, it hands the session MediaDrm's key-expired
 * event, as the platform would. */
package com.telvanex.drm.impl;

import android.media.MediaDrm;

import java.util.Timer;
import java.util.TimerTask;

public class LicenseTimer {
    private final long delayMs;
    private final VOMediaDrmSession session;
    private Timer timer;

    /** remainingSeconds and gracePeriodSeconds may be negative for a license already expired. */
    public LicenseTimer(long remainingSeconds, long gracePeriodSeconds, VOMediaDrmSession session) {
        this.delayMs = (remainingSeconds + gracePeriodSeconds) * 1000L;
        this.session = session;
    }

    /** Arms the timer when the expiry is still ahead. */
    public synchronized void start() {
        if (delayMs > 0 && timer == null) {
            timer = new Timer("LicenseTimer", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    expire();
                }
            }, delayMs);
        }
    }

    /** A license already past its expiry expires at once. */
    public void onStarted() {
        if (delayMs <= 0) {
            expire();
        }
    }

    public synchronized void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void expire() {
        session.handleDrmEvent(MediaDrm.EVENT_KEY_EXPIRED, 0, null);
    }
}
