/*
 * A small bordered badge for the remaining free viewing time, sized and placed inside its parent
 * according to orientation and device type. init puts a black rounded rectangle with a themed
 * border behind a centred single-line label, then sizes the badge. setText and configuration
 * changes size it again, and hide and show switch between GONE and VISIBLE.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import config.Theme;

public class FreeTimeView extends UIComponent {

  private FormLabel label;
    private TextView timeText;
    private ImageView icon;
private GradientDrawable borderDrawable;


    public FreeTimeView(@NonNull Context context) {
        super(context);
    }

    /**
     * On a phone in portrait the badge is a fixed 110x50dp box, centred vertically at the right
     * edge with a 15dp inset. Otherwise it is 50dp tall, sits 55dp from the top with the same
     * inset, and its width comes from the measured text.
     */
    public void updateSizeAndPosition() {
        FrameLayout.LayoutParams layoutParams;
        if (isPortrait() && !isTablet()) {
            layoutParams = new FrameLayout.LayoutParams(dpToPx(110),dpToPx(50));
            layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            layoutParams.setMargins(0,0,dpToPx(15),0);
        } else {
            // measure(0,0) passes UNSPECIFIED specs, so the text reports its natural single-pass
            // width.
            timeText.measure(0,0);
            int labelWidthNeeded = timeText.getMeasuredWidth()+dpToPx(50);

            // Uses the label's last measured width, which is current only after a measure pass
            // such as the one in setText.
            int avatarNameWidth = label.getMeasuredWidth();
            // The label wins only when it is wider than the time text plus 50dp; at 1px per dp,
            // text 100 and label 120 give 150, while label 200 gives 250.
            if (avatarNameWidth>labelWidthNeeded) {
                labelWidthNeeded = avatarNameWidth +dpToPx(50);
            }

            layoutParams = new FrameLayout.LayoutParams(labelWidthNeeded,dpToPx(50));
            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.setMargins(0,dpToPx(55),dpToPx(15),0);

        }


        setLayoutParams(layoutParams);
    }

    @Override
    public void hide() {
        setVisibility(GONE);
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);

    }

    @Override
    protected void init(Context context) {
        super.init(context);
        label = new FormLabel(context);
        timeText = new TextView(context);
        icon = new ImageView(context);
        label.getLabel().setGravity(Gravity.CENTER);
        label.getLabel().setSingleLine(true);
        label.setText(localize("remaining_free_view_time"));
        timeText.setText(localize("remaining_free_view_time"));

        // Called during init so the badge has layout params from the start, before the label has
        // been measured by this code.
        updateSizeAndPosition();
        setClickable(false);



        int strokeColor = Theme.colors.borderColor;
        int fillColor = Color.BLACK;

         // The border shape is drawn by a full-size ImageView added before the label, so it sits
         // underneath the text.
         borderDrawable = new GradientDrawable();
        borderDrawable.setStroke(dpToPx(1), strokeColor); // Set border width and color
        borderDrawable.setCornerRadius(dpToPx(5)); // Set corner radius
        borderDrawable.setColor(fillColor); // Set fill color

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        icon.setLayoutParams(layoutParams);
        icon.setImageDrawable(borderDrawable);
        addView(icon);
        addView(label);
    }

    /**
     * An orientation change can move the badge between the two sizing branches, so the layout is
     * worked out again.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateSizeAndPosition();
    }


    @Override
    public void setText(String text) {
        label.setText(text);
        // Measuring first lets updateSizeAndPosition size the box to the new text.
        label.measure(0,0);

       float m =  label.getMeasuredWidth();
       m =  getLayoutParams().width;
        updateSizeAndPosition();

    }
}
