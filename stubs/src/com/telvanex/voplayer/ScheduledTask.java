/* Stand-in for the video SDK's GL frame renderer behind PlayerSurfaceView (a renderer is not rebuilt
 * here): it keeps the viewport, the last frame, overlay and event it is given, and clears the
 * surface on each draw. Its state is 1 until release(), then 0. */
package com.telvanex.voplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class ScheduledTask implements GLSurfaceView.Renderer {
    private int state = 1;
    private float viewportX;
    private float viewportY;
    private int viewportWidth;
    private int viewportHeight;
    private byte[] frame;
    private int frameDelay;
    private int overlayType;
    private Bitmap overlay;
    private int lastEvent;
    private int lastEventDuration;

    ScheduledTask(Context context) {
    }

    synchronized void dispatchEvent(int duration, int event) {
        lastEventDuration = duration;
        lastEvent = event;
    }

    synchronized void release() {
        state = 0;
        frame = null;
        overlay = null;
    }

    synchronized int getState() {
        return state;
    }

    synchronized void setViewport(float x, float y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    synchronized void setOverlay(int type, Bitmap bitmap) {
        overlayType = type;
        overlay = bitmap;
    }

    synchronized void pushFrame(byte[] data, int delay) {
        frame = data;
        frameDelay = delay;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        if (viewportWidth > 0 && viewportHeight > 0) {
            GLES20.glViewport((int) viewportX, (int) viewportY, viewportWidth, viewportHeight);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
