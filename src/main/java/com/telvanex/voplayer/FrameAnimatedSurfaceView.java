/*
 * Draws stacked bitmap layers onto a SurfaceView's canvas from its own thread, which starts when
 * the surface is created and stops when it is destroyed. Layers are kept in a map keyed by integer
 * id and guarded by that map's lock. Each pass either shows the single layer named by
 * frameSequence at the current index, paced by frameDelay, or waits for notify() and shows the
 * layers flagged visible. A pass locks the canvas, clears it to transparent, draws the chosen
 * scaled layers at offsetX and offsetY, and posts it, so a pass with nothing to draw still leaves
 * an empty surface.
 */
package com.telvanex.voplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

class FrameAnimatedSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private enum LayerState {
        UNKNOWN,
        SHOW,
        HIDE,
        CLEAN
    }

    /**
     * One drawable layer: the source bitmap, its cached copy scaled to width by height, and the
     * Paint used when drawing it.
     */
    private class Layer {
        LayerState state;
        boolean    visible;

        Bitmap image;
        Bitmap scaledImage;
        Paint  paint;
    }

    private int width       = 0;
    private int height      = 0;
    private float offsetX   = 0;
    private float offsetY   = 0;
    /**
     * Pixel value treated as blank; zero turns the blank check off.
     */
    private int clearColor  = 0;

    private boolean running = false;

    private int[] frameSequence = null;
    private int   frameDelay    = 0;

    private int   currentFrameIndex = 0;

    /**
     * Layers by id; run() touches them only while holding this map's lock.
     */
    private HashMap<Integer, Layer> layers = new HashMap<Integer, Layer>();

    protected FrameAnimatedSurfaceView() {
        super(null);
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow () {

        super .onDetachedFromWindow();
    }

    // ------------------------------------------------------------------------
    // - INTERFACE IMPLEMENTATION : Runnable
    // ------------------------------------------------------------------------
    @Override
    public synchronized void run() {

        // run() holds this view's monitor and wait() releases it. That release is what lets
        // surfaceDestroyed, which is also synchronized, get in to stop the loop.
        long  transmitterTime    = 0;
        long  receiverTime       = 0;
        boolean firstTime        = true;

        while (running) {
            // The first pass runs at once, later ones wait for a frame tick or a notification
            if (false == firstTime) {
                try {
                    // Same fixed-rate deadline scheme. The deadline is reset to now plus
                    // frameDelay once it has passed, waited out, then moved on by one frameDelay,
                    // even after an early notify().
                    if ((null != frameSequence) && (frameDelay > 0)) {
                        receiverTime = System.currentTimeMillis();

                        if (transmitterTime < receiverTime) {
                            transmitterTime = receiverTime + frameDelay;
                        }

                        if (receiverTime < transmitterTime) {
                            wait(transmitterTime - receiverTime);
                        }

                        transmitterTime += frameDelay;

                    } else {
                        // No sequence: wait for notify(), such as the one from surfaceDestroyed.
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
                    // Locked lazily by the first layer actually drawn, and posted once at the end
                    // of the pass.
                    Canvas  canvas = null;
                    int     nextFrame = -1;

                    synchronized (layers) {
                        Set<Integer>        keys     = layers.keySet();
                        Iterator<Integer>   iterator = keys.iterator();

                        boolean drawn = false;

                        while (iterator.hasNext() && running) {
                            Integer index = iterator.next();
                            Layer layer = layers.get(index);

                            if ((null != frameSequence) && (frameDelay > 0)) {
                                // Only the layer whose id matches the current sequence entry is
                                // shown. nextFrame wraps, so index 2 of a three-entry sequence
                                // gives 0.
                                if (index == frameSequence[currentFrameIndex]) {
                                    layer.state = LayerState.SHOW;
                                    nextFrame = (currentFrameIndex + 1) % frameSequence.length;
                                }
                                else {
                                    continue;
                                }
                            }
                            else {
                                // Visible CLEAN layers recycle their bitmaps here on the render
                                // thread and return to SHOW with no image, so they draw nothing
                                // until refilled.
                                if (true == layer.visible) {
                                    if (LayerState.CLEAN == layer.state) {
                                        layer.state = LayerState.SHOW;

                                        if (null != layer.image) {
                                            layer.image.recycle();
                                            layer.image = null;
                                        }

                                        if (null != layer.scaledImage) {
                                            layer.scaledImage.recycle();
                                            layer.scaledImage = null;
                                        }
                                    }

                                    layer.visible = false;
                                }
                            }

                            if (running && (null != layer.image) && (LayerState.SHOW == layer.state)) {
                                // A shown layer met after a drawn one is skipped and clears the flag
                                if (drawn) {
                                    drawn = false;
                                    continue;
                                }

                                // Scaling needs a positive target size.
                                if ((width <= 0) || (height <= 0)) {
                                    continue;
                                }

                                if (null == layer.scaledImage) {
                                    layer.scaledImage = Bitmap.createScaledBitmap(layer.image, width, height, false);
                                }

                                // Do the draw
                                if ((0 == clearColor) || (clearColor != layer.scaledImage.getPixel(0, 0))) {
                                    // Layers whose top-left pixel equals a non-zero clearColor
                                    // count as blank and are not drawn. The first layer drawn
                                    // locks the canvas and wipes it with CLEAR, so pixels from the
                                    // previous post do not show through.
                                    if (canvas == null) {
                                        canvas = getHolder ().lockCanvas();
                                        if (canvas != null) {
                                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                        }
                                    }

                                    if (canvas != null) {
                                        // drawn is set only when the bitmap actually reached a
                                        // canvas.
                                        canvas.drawBitmap(layer.scaledImage, offsetX, offsetY, layer.paint);
                                        System.currentTimeMillis();
                                        drawn = true;
                                    }
                                }
                            }
                        }
                    }

                    // Advanced only when the sequence layer was found and no exception occurred.
                    if (-1 != nextFrame) {
                        currentFrameIndex = nextFrame;
                    }

                    // Nothing was drawn this pass, so the canvas is still locked and cleared and
                    // the surface shows no stale layer.
                    if (canvas == null) {
                        canvas = getHolder().lockCanvas();
                        if (canvas != null) {
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        }
                    }

                    if (canvas != null) {
                        // Posting releases the lock taken above; setSizeFromLayout then lets the
                        // surface follow the view's layout size.
                        getHolder().unlockCanvasAndPost(canvas);
                        getHolder().setSizeFromLayout ();
                    }
                }
                catch (Exception e) {
                    // Nothing to do ...
                }
            }
        }

        // Shutdown: recycle every layer's bitmaps and empty the map.
        synchronized (layers) {
            for (Integer index : layers.keySet()) {
                Layer layer = layers.get(index);

                if (null != layer.image) {
                    layer.image.recycle();
                    layer.image = null;
                }

                if (null != layer.scaledImage) {
                    layer.scaledImage.recycle();
                    layer.scaledImage = null;
                }
            }

            layers.clear();
        }
    }

    // ------------------------------------------------------------------------
    // - INTERFACE IMPLEMENTATION : SurfaceHolder.Callback
    // ------------------------------------------------------------------------
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Starts the render thread only when none is running.
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing running and waking the thread ends the loop, which then releases all layers.
        // Because this method is synchronized, it can enter only while run() sits in wait().
        running = false;

        notify();
    }
}
