/*
 * Builds a list-style button with a title, a gray subtitle below it, an optional leading icon and
 * an optional badge on the trailing side. The constructor moves the inherited label out of the
 * frame into a vertical container together with the subtitle, then adds the badge and icon hidden.
 * Layout mirrors for Arabic. Each method that changes placement replaces the layout params
 * outright instead of editing them, so the last call wins. Press and release also set the subtitle
 * color, on top of the parent's background swap.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import widgets.ETBadgeView;

public class ETIconLabelButton extends ETButton
{
    protected FormLabel subtitleLabel;
    protected LinearLayout container;
    protected ETBadgeView badge;
    protected ImageView icon;

    public ETIconLabelButton(@NonNull Context context)
    {
        super(context);
        subtitleLabel = new FormLabel(context);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        badge = new ETBadgeView(context);
        icon = new ImageView(context);

        // label must already exist here, built by the parent's init; a view can have only one
        // parent, so it is removed before being added to container.
        removeView(label);
        subtitleLabel.setTextColor(Color.GRAY);
        container.addView(label);
        container.addView(subtitleLabel);
        addView(container);
        addView(badge);
        badge.hide();
        addView(icon);
        icon.setVisibility(GONE);
        setupLayout();
    }

    private void setupLayout()
    {
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // These 15dp margins are the layout without an icon; setIcon swaps them out and hideIcon
        // puts them back.
        containerParams.setMargins(dpToPx(15), 0, dpToPx(15), 0);
        container.setLayoutParams(containerParams);
        container.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.gravity = Gravity.CENTER_VERTICAL;
        subtitleLabel.setLayoutParams(labelParams);
        if (isArabic())
        {
            subtitleLabel.getLabel().setGravity(Gravity.RIGHT);
        } else {
            subtitleLabel.getLabel().setGravity(Gravity.LEFT);
        }
        // The 25dp icon sits 10dp from the leading edge: left normally, right for Arabic.
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(dpToPx(25), dpToPx(25));
        if (isArabic())
        {
            iconParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            iconParams.setMargins(0, 0, dpToPx(10), 0);

        } else {
            iconParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            iconParams.setMargins(dpToPx(10), 0, 0, 0);
        }
        icon.setLayoutParams(iconParams);
    }

    /**
     * super swaps the background and title color; black matches the default pressed text color.
     */
    @Override
    protected void onPressed()
    {
        super.onPressed();
        subtitleLabel.setTextColor(Color.BLACK);
    }

    @Override
    protected void onReleased()
    {
        super.onReleased();
        subtitleLabel.setTextColor(Color.GRAY);
    }

    public void disable()
    {
        // A disabled view does not pass touches to its OnTouchListener, so no press or tap fires
        // until enable; the 0.4 alpha marks the state.
        setEnabled(false);
        setAlpha(0.4f);
    }

    public void enable()
    {
        setEnabled(true);
        setAlpha(1.0f);
    }

    public void hideBadge()
    {
        badge.hide();
    }

    public void hideIcon()
    {
        // Besides hiding the icon, this restores the full-width container with the 15dp margins
        // that setIcon replaced, and centers the title horizontally.
        icon.setVisibility(GONE);
        LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelLayout.gravity = Gravity.CENTER_HORIZONTAL;
        label.setLayoutParams(labelLayout);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        containerParams.setMargins(dpToPx(15), 0, dpToPx(15), 0);
        container.setLayoutParams(containerParams);
    }

    public void hideLabel()
    {
        subtitleLabel.hide();
    }

    /**
     * Unlike hideLabel, this also centers both lines horizontally.
     */
    public void collapseLabel()
    {
        subtitleLabel.hide();
        setCenterGravity();
    }

    public void setLabelColors(int titleColor, int subtitleColor)
    {
        label.setTextColor(titleColor);
        subtitleLabel.setTextColor(subtitleColor);
    }

    /**
     * A null title keeps the current title. A null or empty subtitle hides the subtitle, and
     * showLabel brings it back.
     */
    public void setTexts(String title, String subtitle)
    {
        if (title != null)
        {
            label.setText(title);
        }
        if (subtitle == null || subtitle.isEmpty())
        {
            subtitleLabel.hide();
        } else {
            subtitleLabel.setText(subtitle);
        }
    }

    /**
     * Gravity here places each line within the vertical container, not the text inside it; the
     * same params object is given to both labels.
     */
    public void setCenterGravity()
    {
        LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelLayout.gravity = Gravity.CENTER_HORIZONTAL;
        label.setLayoutParams(labelLayout);
        subtitleLabel.setLayoutParams(labelLayout);
    }

    public void setStartGravity()
    {
        LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelLayout.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        label.setLayoutParams(labelLayout);
        subtitleLabel.setLayoutParams(labelLayout);
    }

    public void setEndGravity()
    {
        LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelLayout.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        label.setLayoutParams(labelLayout);
        subtitleLabel.setLayoutParams(labelLayout);
    }

    /**
     * The 20dp badge goes on the side opposite the icon, 10dp in from the edge: right normally,
     * left for Arabic.
     */
    public void showBadge()
    {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dpToPx(20), dpToPx(20));
        if (isArabic())
        {
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            params.setMargins(dpToPx(10), 0, 0, 0);

        } else {
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            params.setMargins(0, 0, dpToPx(10), 0);
        }
        badge.setLayoutParams(params);
        badge.show();
    }

    public void showLabel()
    {
        subtitleLabel.show();
        label.setVisibility(VISIBLE);
    }

    /**
     * Shows the icon tinted white and shifts the container to a 45dp leading margin: the 10dp icon
     * margin plus the 25dp icon plus a 10dp gap. The container shrinks to wrap its content, so
     * hideIcon is needed to restore the full width.
     */
    public void setIcon(int resourceId)
    {
        icon.setBackgroundColor(Color.TRANSPARENT);
        icon.setImageResource(resourceId);
        icon.setColorFilter(Color.WHITE);
        icon.setVisibility(VISIBLE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        if (isArabic())
        {
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            params.rightMargin = dpToPx(45);
        } else {
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            params.leftMargin = dpToPx(45);
        }
        container.setLayoutParams(params);
    }
}
