/*
 * Shows a full-screen voice prompt: a centred 200dp block holding a half-transparent shadow disc,
 * a white 150dp circle inside it, a black microphone icon in the middle and a localized label
 * below. init creates the views and adds them to the block in back-to-front order, then calls
 * layoutViews, which sizes and places them. layoutViews depends on init having created every field
 * first.
 */
package ae.quavivik.elifeon.views.universe.search;

import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

import config.Theme;

/**
 * The centring uses explicit left and top margins on the circle and icon, because the container's
 * width is fixed but its height wraps the label.
 */
public class VoiceOverlayView extends UIComponent {
    protected FrameLayout container;
    protected ImageView shadowView;
    protected GradientDrawable shadowDrawable;
    protected ImageView circleView;
    protected GradientDrawable circleDrawable;
    protected ImageView iconView;
    protected FormLabel label;

    public VoiceOverlayView(@NonNull Context context) {
        super(context);
    }

    protected void layoutViews(){
        ViewGroup.LayoutParams overlayParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(overlayParams);
        // All three sizes come from the same dpToPx conversion, so the centring margins below
        // subtract values in the same units.
        final int outerSize = super.dpToPx(200);
        final int circleSize = super.dpToPx(150);
        final int iconSize = super.dpToPx(60);

        ViewGroup.LayoutParams containerParams = new FrameLayout.LayoutParams(outerSize, FrameLayout.LayoutParams.WRAP_CONTENT);
        ((FrameLayout.LayoutParams)containerParams).gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        this.container.setLayoutParams(containerParams);

        ViewGroup.LayoutParams shadowParams = new FrameLayout.LayoutParams(outerSize, outerSize);
        // A corner radius of half the side turns the square background into a full disc.
        shadowDrawable.setCornerRadius(outerSize/2);
        this.shadowView.setLayoutParams(shadowParams);
        // The inset is half the size difference on each side. For example, (200 - 150) / 2 gives
        // 25dp, so the circle sits centred on the shadow.
        ViewGroup.LayoutParams circleParams = new FrameLayout.LayoutParams(circleSize, circleSize);
        ((FrameLayout.LayoutParams) circleParams).gravity = Gravity.LEFT | Gravity.TOP;
        ((FrameLayout.LayoutParams) circleParams).leftMargin = (outerSize - circleSize)/2;
                ((FrameLayout.LayoutParams) circleParams).topMargin = (outerSize - circleSize)/2;
        this.circleDrawable.setCornerRadius(circleSize/2);
        this.circleView.setLayoutParams(circleParams);

        // The same rule centres the icon: (200 - 60) / 2 gives a 70dp inset.
        ViewGroup.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize, iconSize);
        ((FrameLayout.LayoutParams) iconParams).gravity = Gravity.LEFT | Gravity.TOP;
        ((FrameLayout.LayoutParams) iconParams).leftMargin = (outerSize - iconSize)/2;
        ((FrameLayout.LayoutParams) iconParams).topMargin = (outerSize - iconSize)/2;
        this.iconView.setLayoutParams(iconParams);

        // The top margin of outerSize plus 50dp places the label 50dp below the disc, and the
        // wrapping container grows to include it.
        ViewGroup.LayoutParams labelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        ((FrameLayout.LayoutParams) labelParams).topMargin = outerSize + dpToPx(50);
        ((FrameLayout.LayoutParams) labelParams).gravity = Gravity.CENTER_HORIZONTAL;

        this.label.setLayoutParams(labelParams);
        this.label.setTextGravity(Gravity.CENTER);
        this.label.getLabel().setGravity(Gravity.CENTER);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        this.container = new FrameLayout(context);
        this.addView(this.container);
        this.shadowView = new ImageView(context);
        this.shadowDrawable = new GradientDrawable();
        this.shadowDrawable.setColor(Theme.colors.shadowColor);
        this.shadowView.setBackground(shadowDrawable);
        this.shadowView.setAlpha(0.5f);
        // Children draw in the order they are added, so the shadow is added first and ends up
        // behind the circle and the icon.
        this.container.addView(this.shadowView);
        this.circleView = new ImageView(context);

        this.circleDrawable = new GradientDrawable();
        this.circleDrawable.setColor(Color.WHITE);
        this.circleView.setBackground(this.circleDrawable);
        this.container.addView(this.circleView);
        this.iconView = new ImageView(context);

        this.iconView.setImageResource(R.drawable.speak_now_micro);
        this.iconView.setColorFilter(Color.BLACK);
        this.container.addView(this.iconView);
        this.label = new FormLabel(context);
        this.label.setText(super.localize("speak_now"));
        this.container.addView(this.label);
        // This runs last because it sets layout parameters on every child created above.
        this.layoutViews();
    }
}
