/*
 * Shows the loading drawable filling the view and spins it around its center while the view is
 * shown. show and hide extend the inherited ones to start and stop the rotation. startSpinning
 * clears any running animation first, so every start begins again from 0 degrees.
 */
package ui.loading;

import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.huawei.phone.elife.R;

public class LoadingView extends UIComponent {
    private ImageView spinnerImage;

    public LoadingView(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        spinnerImage = new ImageView(context);
        spinnerImage.setImageResource(R.drawable.loading);
        spinnerImage.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(spinnerImage);
    }

    public void startSpinning() {
        stopSpinning();
        // One full turn every 1250ms at a constant speed, repeated without end around the image's
        // center.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1250);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        spinnerImage.startAnimation(rotate);
    }

    public void stopSpinning() {
        spinnerImage.clearAnimation();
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
