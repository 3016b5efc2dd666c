/* Stand-in for the video SDK's video view (a renderer is not rebuilt here): a plain SurfaceView that
 * keeps the subtitle settings it is given. */
package com.telvanex.voplayer;

import android.content.Context;
import android.view.SurfaceView;

public class VOSurfaceView extends SurfaceView {
    private boolean uiOnTop;
    private String subtitleCustomCSSStyling;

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
}
