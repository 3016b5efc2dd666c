/*
 * Builds a button whose left side holds a round accent-colored badge with a white check mark, with
 * the label placed to the right of the badge. The constructor creates the badge views, then calls
 * showCheck, resetIcon and layoutCheck. After that, hideCheck and showCheck toggle only the mark
 * and leave the badge and label in place.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

import config.Theme;

public class CheckButton extends ETButton {
    protected LinearLayout iconFrame;
    protected ImageView checkIcon;

    public CheckButton(@NonNull Context context) {
        super(context);

        iconFrame = new LinearLayout(context);
        iconFrame.setGravity(Gravity.CENTER);
        addView(iconFrame);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        float []radius = new float[8];
        for (int i=0; i<8; i++) {
            radius[i] = 0;
        }
        gradientDrawable.setCornerRadii(radius);
        gradientDrawable.setColor(Theme.palette.accentColor);
        iconFrame.setBackground(gradientDrawable);

        checkIcon = new ImageView(context);
        checkIcon.setBackgroundColor(Color.TRANSPARENT);
        iconFrame.addView(checkIcon);

        label.setVisibility(VISIBLE);
        // The mark is shown from the start, so a new button appears checked until hideCheck is
        // called.
        showCheck();
        resetIcon();
        layoutCheck();
    }

    private void layoutCheck(){
        // The badge is a 35dp square pinned to the left edge, and the mark inside it is half that
        // size in pixels, rounded down by integer division.
        int size = dpToPx(35);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
        params.setMargins(0, 0, 0, 0);

        iconFrame.setLayoutParams(params);

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(size / 2, size / 2);
        linearParams.gravity = Gravity.CENTER;
        checkIcon.setLayoutParams(linearParams);

        // The label's left margin is the badge width plus a 10dp gap, so the label starts 45dp
        // worth of pixels from the left and does not overlap the badge.
        size += dpToPx(10); // space

        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.gravity = Gravity.CENTER_VERTICAL;
        labelParams.setMargins(size, 0, 0, 0);

        label.setLayoutParams(labelParams);
    }

    /**
     * These overrides are empty, so pressing and releasing this button run no press handling of
     * their own here.
     */
    @Override
    protected void onPressed() {

    }

    @Override
    protected void onReleased() {

    }

    public void hideCheck(){
        // Using INVISIBLE rather than GONE keeps the mark's space, so the badge circle stays and
        // keeps its size.
        checkIcon.setVisibility(INVISIBLE);
    }

    public void showCheck(){
        checkIcon.setImageResource(R.drawable.check_small);
        checkIcon.setColorFilter(Color.WHITE);
        checkIcon.setVisibility(VISIBLE);
    }
}
