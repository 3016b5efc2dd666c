package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;

/**
 * A horizontal bar that fills a fraction of its width to show progress.
 */
public class ProgressView extends UIComponent {

    // UI
    private View fillView;

    // Data
    private float progress;

    public ProgressView(Context context) {
        super(context);
    }

    /**
     * Fill width is the view width times progress. For example, 300px at 0.25 gives 75px. Progress
     * is not clamped, so values outside 0.0 to 1.0 give a negative or overwide fill.
     */
    private void updateFillWidth() {
        int width = getWidth();
        getHeight();

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fillView.getLayoutParams();
        // Falls back to fresh 0x0 params if the fill view has none yet.
        if (lp == null)
            lp = new FrameLayout.LayoutParams(0, 0);

        int param = (int) ((float) width * progress);
        // Params are reassigned only when the width changes, because setLayoutParams requests a
        // new layout and this also runs from onDraw.
        if (lp.width != param) {
            lp.width = param;
            fillView.setLayoutParams(lp);
        }
    }

    /**
     * Reset to default coloring; white fill on a translucent gray background.
     */
    public void resetColors() {
        fillView.setBackgroundColor(Color.WHITE);

        // ARGB value with alpha 0xEE, a mostly opaque gray, matching init.
        setBackgroundColor(0xEEA3A3A3);
    }

    /**
     * Customize progress view colors.
     *
     * @param foregroundColor The fill bar color
     * @param backgroundColor The background color we can see behind the fill view.
     */
    public void setColors(@ColorInt int foregroundColor, @ColorInt int backgroundColor) {
        fillView.setBackgroundColor(foregroundColor);

        setBackgroundColor(backgroundColor);
    }

    /**
     * The completion in a range from 0.0 (0%) to 1.0 (100%).
     *
     * @return The progress completion.
     */
    public float getProgress() {
        return progress;
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        fillView = new View(mContext);
        fillView.setBackgroundColor(Color.WHITE);

        setBackgroundColor(0xEEA3A3A3);
        addView(fillView);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        updateFillWidth();
    }

    /**
     * The fill bar color.
     *
     * @param color the color of the progress.
     */
    public void setForegroundColor(@ColorInt int color) {
        fillView.setBackgroundColor(color);
    }

    /**
     * Updates the progress bar content.
     *
     * @param progress The completion in a range from 0.0 (0%) to 1.0 (100%).
     */
    public void setProgress(float progress) {
        this.progress = progress;

        final ProgressView progressView = this;
        // Width may not be known yet when progress is set, so the update waits for the next
        // pre-draw, which the invalidate below brings about. The listener removes itself so it
        // runs once per call.
        getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        progressView.getViewTreeObserver().removeOnPreDrawListener(this);
                        progressView.updateFillWidth();
                        return true;
                    }
                });
        invalidate();
    }
}
