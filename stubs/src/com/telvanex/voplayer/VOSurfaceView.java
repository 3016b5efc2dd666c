/* Stand-in for the video SDK's video view (a renderer is not rebuilt here): a plain SurfaceView that
 * keeps the subtitle settings it is given. No video is drawn, so no window surface is made for it:
 * its holder reports the surface created once the view is attached to a window and destroyed when
 * it is detached, as the SDK's view does with its surface. */
package com.telvanex.voplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class VOSurfaceView extends SurfaceView {
    private boolean uiOnTop;
    private String subtitleCustomCSSStyling;
    private final List<SurfaceHolder.Callback> callbacks = new ArrayList<SurfaceHolder.Callback>();
    private boolean surfaceCreated;
    private Holder holder;

    public VOSurfaceView(Context context) {
        super(context);
    }

    /** Whether the subtitle layer is drawn above the video. */
    public void setUIOnTop(boolean onTop) {
        this.uiOnTop = onTop;
    }

    /** CSS applied to the subtitle layer. */
    public void setSubtitleCustomCSSStyling(String css) {
        this.subtitleCustomCSSStyling = css;
    }

    @Override
    public SurfaceHolder getHolder() {
        if (holder == null) {
            holder = new Holder(super.getHolder());
        }
        return holder;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The surface comes after the attach, on the next pass of the main thread.
        post(new Runnable() {
            @Override
            public void run() {
                if (surfaceCreated || getWindowToken() == null) {
                    return;
                }
                surfaceCreated = true;
                for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(callbacks)) {
                    callback.surfaceCreated(getHolder());
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        if (surfaceCreated) {
            surfaceCreated = false;
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(callbacks)) {
                callback.surfaceDestroyed(getHolder());
            }
        }
        super.onDetachedFromWindow();
    }

    /** The view's holder, keeping the callbacks this view reports to. */
    private class Holder implements SurfaceHolder {
        private final SurfaceHolder base;

        Holder(SurfaceHolder base) {
            this.base = base;
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
            base.setType(type);
        }

        @Override
        public void setFixedSize(int width, int height) {
            base.setFixedSize(width, height);
        }

        @Override
        public void setSizeFromLayout() {
            base.setSizeFromLayout();
        }

        @Override
        public void setFormat(int format) {
            base.setFormat(format);
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
            base.setKeepScreenOn(screenOn);
        }

        @Override
        public Canvas lockCanvas() {
            return base.lockCanvas();
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return base.lockCanvas(dirty);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            base.unlockCanvasAndPost(canvas);
        }

        @Override
        public Rect getSurfaceFrame() {
            return base.getSurfaceFrame();
        }

        @Override
        public Surface getSurface() {
            return base.getSurface();
        }
    }
}
