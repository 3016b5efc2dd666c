/*
 * Draws onto an Android Canvas and creates RenderHost callbacks for given display sizes.
 */
package rendering;

import android.graphics.Canvas;

public interface CanvasRenderer {
    void draw(Canvas canvas);

    RenderHost.Callback createCallback(int displayWidth, int displayHeight);
}
