/*
 * Animates a set of bitmap frames inside an ImageView from a background thread that runs run().
 * Frames are held in a map keyed by integer id and guarded by that map's own lock. Each pass of
 * the loop either steps through frameSequence every frameDelay milliseconds or, with no sequence,
 * waits for notify() and redraws the frames marked to show. Each bitmap is scaled once to
 * frameWidth by frameHeight and cached, then handed to the UI thread through post(). Old bitmaps
 * are detached and recycled through post() as well, so setting and recycling run on the UI thread
 * in the order they were posted.
 */
package com.telvanex.voplayer;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

class FrameAnimatedImageView extends ImageView implements Runnable {

    /**
     * Display state of a frame; run() acts only on SHOW and CLEAN.
     */
    private enum FrameState {
        UNKNOWN,
        SHOW,
        HIDE,
        CLEAN
    }

    /**
     * One animation frame: the source bitmap, its lazily built copy scaled to the frame size, and
     * the flags that run() reads and resets.
     */
    private class Frame {
        FrameState state;
        boolean    visible;

        Bitmap image;
        Bitmap scaledImage;
    }

    private int frameWidth    = 0;
    private int frameHeight   = 0;

    private boolean running = false;

    private int[] frameSequence = null;
    private int   frameDelay    = 0;

    private int   currentFrameIndex = 0;
    /**
     * Set on the UI thread each time a frame is actually applied, holding wall-clock milliseconds
     * truncated to int.
     */
    private int   lastPostTime      = 0;

    /**
     * Frames by id. run() reads and changes them only while holding this map's lock, which is
     * separate from the view's own monitor that wait() releases.
     */
    private HashMap<Integer, Frame> frames = new HashMap<Integer, Frame>();

    protected FrameAnimatedImageView () {
        super (null);
    }

    /**
     * Called from the thread running run(), so the bitmap is applied through post() on the UI
     * thread; the index argument is not used here.
     */
    private void showFrame (final Bitmap bitmap, int index) {
        post(new Runnable() {
            @Override
            public void run () {
                setImageBitmap(bitmap);
                lastPostTime = (int) System.currentTimeMillis();
            }
        });
    }

    /**
     * Posted rather than done inline, so it runs on the UI thread after any showFrame posted
     * earlier. The view is cleared first when it currently shows either bitmap, so it never draws
     * a recycled one. Either argument may be null.
     */
    private void recycleBitmaps (final Bitmap image, final Bitmap scaledImage) {
        post(new Runnable() {
            @Override
            public void run () {
                Drawable drawable = getDrawable();
                if (drawable instanceof BitmapDrawable) {
                    Bitmap shown = ((BitmapDrawable) drawable).getBitmap();
                    if ((shown == image) || (shown == scaledImage)) {
                        setImageBitmap(null);
                    }
                }
                if (null != image) {
                    image.recycle();
                }
                if (null != scaledImage) {
                    scaledImage.recycle();
                }
            }
        });
    }

    // ------------------------------------------------------------------------
    // - INTERFACE IMPLEMENTATION : Runnable
    // ------------------------------------------------------------------------
    @Override
    public synchronized void run() {

        // run() holds this view's monitor and wait() releases it, so another thread must
        // synchronize on the view to notify() it.
        long  transmitterTime    = 0;
        long  receiverTime       = 0;
        boolean firstTime        = true;


        while (running) {
            // The first pass runs at once, later ones wait for a frame tick or a notification
            if (false == firstTime) {
                try {
                    // Fixed-rate pacing, where transmitterTime is the next deadline. With delay
                    // 40, now 1000 and a start of 0, the deadline becomes 1040, the thread waits
                    // 40 ms, and the deadline moves to 1080. A late wake resets the deadline from
                    // now instead of catching up.
                    if ((null != frameSequence) && (frameDelay > 0)) {
                        receiverTime = System.currentTimeMillis();

                        if (transmitterTime < receiverTime) {
                            transmitterTime = receiverTime + frameDelay;
                        }

                        if (receiverTime < transmitterTime) {
                            wait(transmitterTime - receiverTime);
                        }

                        // Advanced even when notify() cut the wait short, so an early wake pushes
                        // the next tick back.
                        transmitterTime += frameDelay;

                    } else {
                        // No sequence: sleep until another thread calls notify() on this view.
                        wait();
                    }
                }
                catch (InterruptedException e) {
                    // Nothing to do ...
                }
            }

            firstTime = false;

            if (running) {
                try {
                    // Stays -1 unless the sequence frame was found in the map, so the index
                    // advances only when that frame exists.
                    int nextFrame = -1;

                    synchronized (frames) {
                        Set<Integer> keys = frames.keySet();
                        Iterator<Integer> iterator = keys.iterator();

                        boolean drawn = false;

                        while (iterator.hasNext() && running) {
                            Integer index = iterator.next();
                            Frame   frame = frames.get(index);

                            if ((null != frameSequence) && (frameDelay > 0)) {
                                // The Integer key is unboxed against the sequence entry. With
                                // sequence {3,5} and index 1, frame 5 is marked SHOW and nextFrame
                                // wraps to 0.
                                if (index == frameSequence[currentFrameIndex]) {
                                    frame.state = FrameState.SHOW;
                                    nextFrame = (currentFrameIndex + 1) % frameSequence.length;
                                }
                                else {
                                    continue;
                                }
                            }
                            else {
                                // Without a sequence, a visible CLEAN frame drops its bitmaps and
                                // returns to SHOW. Having no image, it draws nothing until a new
                                // one is set. The visible flag is consumed on each pass.
                                if (true == frame.visible) {
                                    if (FrameState.CLEAN == frame.state) {
                                        frame.state = FrameState.SHOW;

                                        recycleBitmaps(frame.image, frame.scaledImage);
                                        frame.image = null;
                                        frame.scaledImage = null;
                                    }

                                    frame.visible = false;
                                }
                            }

                            if (running && (null != frame.image) && (FrameState.SHOW == frame.state)) {
                                // A shown frame met after a drawn one is skipped and clears the flag
                                if (drawn) {
                                    drawn = false;
                                    continue;
                                }

                                // No target size yet, so nothing can be scaled.
                                if ((frameWidth <= 0) || (frameHeight <= 0)) {
                                    continue;
                                }

                                if (null == frame.scaledImage) {
                                    // Built once and reused on later passes; filter false gives
                                    // nearest-neighbour scaling.
                                    frame.scaledImage = Bitmap.createScaledBitmap(frame.image, frameWidth, frameHeight, false);
                                }

                                showFrame(frame.scaledImage, index);
                                drawn = true;
                            }
                        }
                    }

                    // Skipped if an exception was thrown above, which leaves the same frame for
                    // the next tick.
                    if (-1 != nextFrame) {
                        currentFrameIndex = nextFrame;
                    }
                }
                catch (Exception e) {
                    // Nothing to do ...
                }
            }
        }

        // Once running is false, all bitmaps are released through the UI thread and the map is
        // emptied.
        synchronized (frames) {
            for (Integer index : frames.keySet()) {
                Frame frame = frames.get(index);

                recycleBitmaps(frame.image, frame.scaledImage);
                frame.image = null;
                frame.scaledImage = null;
            }

            frames.clear();
        }
    }
}
