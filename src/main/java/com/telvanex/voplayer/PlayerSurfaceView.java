/*
 * A GLSurfaceView that hands drawing to a ScheduledTask renderer and runs its own pacing thread to
 * decide when to redraw. Setters for layout, insets, overlays, frames and events forward to the
 * renderer and then notify() that thread, which calls requestRender() each time it wakes. While a
 * frame delay is set, it also wakes on a timer. The thread starts when the surface is created. On
 * destruction the renderer is released if the view is detached, and otherwise only sent a stop
 * event.
 */
package com.telvanex.voplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

class PlayerSurfaceView extends GLSurfaceView implements SurfaceHolder.Callback, Runnable {

    private int viewWidth = 0;
    private int viewHeight = 0;

    private float offsetX = 0;
    private float offsetY = 0;

    private int clearColor = 0;

    private boolean running = false;

    private ScheduledTask renderer = null;
    private int frameDelay = 0;

    private boolean detached = false;

    protected PlayerSurfaceView (Context context, AttributeSet attrs) {
        super(context, attrs);
        configureView(context);
    }

    private void configureView(Context context) {
        getHolder().addCallback(this);
        // Marks the surface secure so its content is kept out of screenshots and non-secure
        // displays, and places it in the media-overlay layer above a normal media surface.
        setSecure(true);
        setZOrderMediaOverlay(true);

        // Pixel value of an untouched bitmap, used to skip empty overlays
        try {
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
            clearColor = bitmap.getPixel(0, 0);
        }
        catch (Exception e) {
            // Nothing to do ...
        }

        // RGBA 8888 with no depth or stencil buffer, matched by the holder's format so the alpha
        // channel is kept.
        setEGLConfigChooser  (8, 8, 8, 8, 0, 0);
        getHolder().setFormat(PixelFormat.RGBA_8888);

        renderer = new ScheduledTask(context);
        setRenderer(renderer);
        // Frames are drawn only when requestRender() is called, which the run() thread does.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    private void stopRenderer () {
        if (null != renderer) {
            renderer.dispatchEvent(-1, 20004);
        }
    }

    /**
     * Calls release(), then requests one more render before dropping the reference.
     */
    private void destroyRenderer () {
        if (null != renderer) {
            renderer.release();

            requestRender ();
            renderer = null;
        }
    }

    protected int getRenderState () {
        if (null != renderer) {
            return renderer.getState();
        }

        // Returns 0 when there is no renderer.
        return 0;
    }

    protected synchronized void sendRendererEvent (int duration, int event) {
        if (null != renderer) {
            renderer.dispatchEvent(duration, event);

            // This event also stops timed redraws: with frameDelay at 0, the pacing thread waits
            // until notified.
            if (20008 == event) {
                frameDelay = 0;
            }

            notify();
        }
    }

    /**
     * Ignored until both video dimensions are positive.
     */
    protected synchronized void layoutVideo (int fitMode,
                                             int videoWidth, int videoHeight,
                                             float ratio, int width, int height) {
        if ((0 >= videoWidth) || (0 >= videoHeight)) {
            return;
        }

        int   previousViewWidth  = viewWidth;
        int   previousViewHeight = viewHeight;
        float previousOffsetX    = offsetX;
        float previousOffsetY    = offsetY;

        // Video width is corrected by ratio. Mode 0 fits the video inside width by height, and any
        // other mode fills the box. For a 1920x1200 box, 1280x720 video and ratio 1, 1920*720 <=
        // 1280*1200, so the view becomes 1920x1080.
        int   ratioVideoWidth   =  (int)((float) videoWidth * ratio);

        if (0 != fitMode) {
            viewWidth   = width;
            viewHeight  = height;
        }
        else {
            if ((width * videoHeight) <= (ratioVideoWidth * height)) {
                viewHeight  = (width * videoHeight) / ratioVideoWidth;
                viewWidth   = width;
            }
            else {
                viewHeight  = height;
                viewWidth   = (height * ratioVideoWidth) / videoHeight;
            }
        }

        // Centred in the view's actual size using integer division; if the view itself is
        // 1920x1200, the example gives offsetX 0 and offsetY 60.
        offsetX         = (getWidth()  - viewWidth)  / 2;
        offsetY         = (getHeight() - viewHeight) / 2;

        // The renderer and the thread are touched only when size or offset actually changed.
        if ((viewWidth != previousViewWidth) || (viewHeight != previousViewHeight) ||
            (offsetX != previousOffsetX) || (offsetY != previousOffsetY)
            ) {
            if (null != renderer) {
                renderer.setViewport(offsetX, offsetY, viewWidth, viewHeight);
                notify();
            }
        }
    }

    protected synchronized void setInsets (int vInset, int hInset,
                                           int width, int height) {
        int previousViewWidth  = viewWidth;
        int previousViewHeight = viewHeight;
        float previousOffsetX  = offsetX;
        float previousOffsetY  = offsetY;

        offsetX = 0;
        offsetY = 0;

        // A non-negative inset shrinks the size by twice the inset and leaves the offset at 0; a
        // negative one keeps the full size and moves the origin instead. With width 800, inset 10
        // gives 780 at x 0, and inset -10 gives 800 at x 10.
        if (vInset >= 0) {
            viewWidth = width - (vInset * 2);
        }
        else {
            viewWidth = width;
            offsetX   = -vInset;
        }

        if (hInset >= 0) {
            viewHeight = height - (hInset * 2);
        }
        else {
            viewHeight = height;
            offsetY    = -hInset;
        }

        if ((viewWidth != previousViewWidth) || (viewHeight != previousViewHeight) ||
            (offsetX != previousOffsetX) || (offsetY != previousOffsetY)) {
            if (null != renderer) {
                renderer.setViewport(offsetX, offsetY, viewWidth, viewHeight);
                notify();
            }
        }
    }

    protected synchronized void setOverlayBitmap (int type, Bitmap bitmap,
                                                  int alpha) {
        // Bitmaps whose top-left pixel matches an untouched bitmap are dropped, as are negative
        // alpha values. The bitmap must be non-null and at least 1x1 for getPixel.
        if (clearColor == bitmap.getPixel(0, 0)) {
            return;
        }

        if (alpha < 0) {
            return;
        }

        if (null != renderer) {
            renderer.setOverlay(type, bitmap);
            notify();
        }
    }

    protected synchronized void pushFrame(byte[] frame, int delay) {
        if (null != renderer) {
            renderer.pushFrame(frame, delay);

            // A positive delay switches the pacing thread from waiting for notify() to timed
            // waits.
            frameDelay = delay;
            notify();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        detached = false;

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow () {
        detached = true;

        super .onDetachedFromWindow();
    }

    // ------------------------------------------------------------------------
    // - INTERFACE IMPLEMENTATION : Runnable
    // ------------------------------------------------------------------------
    private static int frameIntervalMs = 10;

    @Override
    public synchronized void run() {
        // Holds this view's monitor, and wait() releases it so the synchronized setters can
        // notify(). frameTimeMs is the next deadline. With delay 40 and a passed deadline at time
        // 1000, the thread waits frameIntervalMs (10) and the deadline becomes 1050. The next pass
        // waits the remaining 40, so later redraws come every 40 ms.
        long frameTimeMs  = 0;
        long timeoutMs    = 0;

        while (running) {
            long timeMs   = System.currentTimeMillis();

            try {
                if (0 >= frameDelay) {
                    wait();
                }
                else {
                    if (frameTimeMs <= timeMs)
                    {
                        timeoutMs   = frameIntervalMs;
                        frameTimeMs = timeMs + timeoutMs;
                    }
                    else {
                        timeoutMs = frameTimeMs - timeMs;
                    }

                    frameTimeMs += frameDelay;

                    wait (timeoutMs);
                }
            } catch (InterruptedException e) {
                // Do nothing
            }

            // Called after every wake, timed or notified, including the last one after running has
            // been cleared.
            requestRender();
        }
    }

    // ------------------------------------------------------------------------
    // - INTERFACE IMPLEMENTATION : SurfaceHolder.Callback
    // ------------------------------------------------------------------------
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);

        // Starts the pacing thread after the base class has handled the new surface, and only when
        // none is running.
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        // Stops the pacing loop. A detached view releases the renderer for good; one still
        // attached only gets the stop event and keeps its renderer object.
        running = false;

        if (detached) {
            destroyRenderer();
        }
        else {
            stopRenderer();
        }

        // Wakes the thread, which can resume only after this method leaves the monitor.
        notify();

        super.surfaceDestroyed(holder);
    }
}
