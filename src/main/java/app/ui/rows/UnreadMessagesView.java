package app.ui.rows;

import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.UIComponent;

import config.Theme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

import org.json.JSONObject;

/**
 * Fixed 70dp accent-coloured row: message icon at the start, red count badge over the icon's top
 * corner, localized label centred, arrow at the end.
 */
public class UnreadMessagesView extends UIComponent {

    protected LinearLayout badgeContainer;
    protected ImageView arrowView;
    protected ImageView iconView;
    protected FormLabel unreadLabel;
    protected FormLabel countLabel;
    final int iconSize = 40;

    public UnreadMessagesView(@NonNull Context context) {
        super(context);
    }

    /**
     * The 40dp icon sits 20dp in from the left and is centred in the 70dp row, so its top is at
     * 15dp. Sizes are converted to px before the arithmetic, so rounding can shift positions by a
     * pixel.
     */
    private void layoutChildren() {
        int arrowSize = 35;
        arrowSize = dpToPx(arrowSize);
        int badgeSize = dpToPx(20);
        int iconSize = dpToPx(this.iconSize);
        int margin = dpToPx(20);
        FrameLayout.LayoutParams frameLayout = new FrameLayout.LayoutParams(iconSize, iconSize);
        frameLayout.setMargins(margin, 0, 0, 0);
        frameLayout.gravity = Gravity.CENTER_VERTICAL;
        if (isArabic()) {
            frameLayout.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
            frameLayout.rightMargin = margin;
        }
        iconView.setLayoutParams(frameLayout);

        // Example in dp: iconMargin = (70-40)/2 + 6 = 21. The 20dp badge's top is 21-10 = 11 and
        // its left is 20+40-10-5 = 45, so it overlaps the icon's top-right corner.
        int iconMargin = (dpToPx(70)-dpToPx(this.iconSize))/2;
        iconMargin += dpToPx(6);

        frameLayout = new FrameLayout.LayoutParams(badgeSize, badgeSize);
        frameLayout.setMargins(margin+dpToPx(this.iconSize)-badgeSize/2-dpToPx(5), iconMargin-badgeSize/2 , 0, 0);
        badgeContainer.setLayoutParams(frameLayout);

        frameLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayout.gravity = Gravity.CENTER;
        unreadLabel.setLayoutParams(frameLayout);

        frameLayout = new FrameLayout.LayoutParams(arrowSize, arrowSize);
		frameLayout.setMargins(0,0,dpToPx(20),0);
		frameLayout.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		if (isArabic()) {
			frameLayout.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		}
		arrowView.setLayoutParams(frameLayout);

        if (isArabic()) {
			// In Arabic the arrow sits at the left; mirroring keeps it pointing toward the
			// trailing edge.
			arrowView.setScaleX(-1);
        }
        ViewGroup.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(70));
        setLayoutParams(params1);
    }

    /**
     * Children must exist before setNotificationValue, updateFont and layoutChildren run, since
     * all three dereference them.
     */
    @Override
    protected void init(Context context) {
        super.init(context);

        badgeContainer = new LinearLayout(context);
        arrowView = new ImageView(context);
        iconView = new ImageView(context);
        unreadLabel = new FormLabel(context);
        countLabel = new FormLabel(context);
        // countLabel lives inside badgeContainer, so the container's centre gravity keeps it
        // centred in the red circle.
        badgeContainer.addView(countLabel);

        addView(iconView);
        addView(badgeContainer);
        addView(unreadLabel);
        addView(arrowView);

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setCornerRadii(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 });
        shape.setColor(Color.RED);
        badgeContainer.setBackground(shape);
        badgeContainer.setGravity(Gravity.CENTER);

        iconView.setImageResource(R.drawable.messages_row);
        if (isArabic()) {
            arrowView.setScaleX(-1);
        }
        arrowView.setImageResource(R.drawable.arrow_right);

        unreadLabel.setText(localize("messages_unread"));
        setNotificationValue(0);
        updateFont();
        layoutChildren();
        setBackgroundColor(Theme.current.accentColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    @Override
    public void setData(JSONObject dataObject) {
        super.setData(dataObject);
    }

    /**
     * Zero or negative hides the badge but keeps its space (INVISIBLE, not GONE). The label always
     * has "$count" replaced, including by 0 or a negative number.
     */
    public void setNotificationValue(int notificationValue) {
        if (notificationValue > 0) {
            badgeContainer.setVisibility(VISIBLE);
            countLabel.setText(String.valueOf(notificationValue));
        } else {
            badgeContainer.setVisibility(INVISIBLE);
            countLabel.setText("");
        }
        unreadLabel.setText(localize("messages_unread").replace("$count", String.valueOf(notificationValue)));
    }

    @Override
    public void updateFont() {
        super.updateFont();
        // Label at size 16 and badge count at 10, both white over the accent and red backgrounds.
        applyFont(unreadLabel.getLabel(), 3, 16, Color.WHITE);
        applyFont(countLabel.getLabel(), 3, 10, Color.WHITE);
    }
}
