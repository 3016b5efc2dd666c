/*
 * Stacks a static background image under a foreground image, and the foreground turns once every
 * 500ms around its center while shown. The create method builds one with a 60dp-square frame set
 * through setFrame with centered gravity. show and hide extend the inherited ones to start and
 * stop the rotation, and MessagePanel calls these methods directly.
 */
package ui.loading;

import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.huawei.phone.elife.R;

public class ProcessingSpinner extends UIComponent {
    private ImageView backgroundImage;
    private ImageView foregroundImage;

    public ProcessingSpinner(Context context) {
        super(context);
    }

    public static ProcessingSpinner create(Context context) {
        ProcessingSpinner progressView = new ProcessingSpinner(context);
        int min = progressView.isTablet() ? 60 : 50;
        progressView.dpToPx(min);
        // The frame starts at 0,0 with a 60dp side and centered gravity.
        progressView.setFrame(0, 0, progressView.dpToPx(60), progressView.dpToPx(60), Gravity.CENTER);
        return progressView;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        backgroundImage = new ImageView(context);
        backgroundImage.setImageResource(R.drawable.processing_background);

        foregroundImage = new ImageView(context);
        foregroundImage.setImageResource(R.drawable.processing_foreground);

        addView(backgroundImage);
        addView(foregroundImage);
    }

    /**
     * Only the foreground turns; calling startAnimation again replaces any rotation already
     * attached to the view.
     */
    public void startSpinning() {
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(500);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());

        foregroundImage.startAnimation(rotate);
    }

    public void stopSpinning() {
        foregroundImage.clearAnimation();
    }

    @Override
    public void show() {
        super.show();
        startSpinning();
    }

    @Override
    public void hide() {
        super.hide();
        stopSpinning();
    }
}
