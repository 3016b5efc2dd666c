/*
 * A selectable list row built on ETLineView: a title, a check or dot icon at the trailing edge,
 * and an optional avatar at the leading edge, with the sides swapped for Arabic. init builds the
 * child views and setLayout sets their sizes and margins. setData fills the row from a JSONObject
 * and calls setLayout again when the green icon style or the avatar changes the geometry. In the
 * plain style the icon's visibility holds the checked state; in the green icon style the checked
 * field does, shown as a filled or outlined circle. The apply...Style methods restyle colours and
 * separators, and they set the stored title again when there is one.
 */
package ae.quavivik.elifeon.views.common;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.components.Avatar;
import ae.quavivik.elifeon.components.ETLineView;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.model.ContentModel;
import config.Theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

import org.json.JSONObject;

public class OptionItemView extends ETLineView
{
    /**
     * When false, the outer 15dp margins around the avatar, title and icon are dropped; only
     * setLayout reads it, so a change shows on its next run.
     */
    public boolean showMargins = true;
    public int iconResId = -1;
    public boolean useContentModel = false;
    public boolean greenIconStyle = false;
    /**
     * Checked state for the green icon style only; the plain style reads it from the icon's
     * visibility instead.
     */
    private boolean checked = false;
    /**
     * In the green icon style, keeps the icon hidden and shows checked state through the title's
     * font and colour instead.
     */
    public boolean fullIconMode;

    protected ImageView icon;
    protected FormLabel titleView;
    private Avatar avatar;
    protected FormLabel firstLabel;
    protected FormLabel secondLabel;
    protected LinearLayout container;
    /**
     * Last title set by setData, kept so the style methods can set it again.
     */
    protected String title;
    private GradientDrawable background;
    /**
     * Stays true until the first avatar image load, so binding the same row again does not reload
     * the image.
     */
    private boolean profileImagePending = true;
    /**
     * Read in setData, where it also removes both separator lines.
     */
    public boolean transparentBackground;

    public OptionItemView(@NonNull Context context)
    {
        super(context);
    }

    /**
     * In the plain style, checked means the icon is visible, as setChecked leaves it.
     */
    public boolean isChecked()
    {
        if (greenIconStyle)
        {
            return isGreenChecked();
        }
        else
        {
            return icon.getVisibility() == VISIBLE;
        }
    }

    public boolean isGreenChecked()
    {
        return checked;
    }

    public void applyDarkTextStyle()
    {
        setBackgroundColor(Theme.current.listBackground);
        icon.setColorFilter(Color.BLACK);
        titleView.setTextColor(Color.BLACK);
        setLineVisibility(false, false);
        if (title != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Tablet rows sit on a light list, so they take the dark text style.
     */
    public void applyTabletStyle()
    {
        applyDarkTextStyle();
    }

    /**
     * Keeps the text colours the adapter set and shows the check icon in white.
     */
    public void applyIconStyle()
    {
        icon.setColorFilter(Color.WHITE);
    }

    /**
     * The look init gives: white title on no background, bottom separator only.
     */
    public void applyDefaultStyle()
    {
        setBackgroundColor(Color.TRANSPARENT);
        icon.clearColorFilter();
        titleView.setTextColor(Color.WHITE);
        setLineVisibility(false, true);
        if (title != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Same as the dark style, but swaps the icon for a black dot and lowers the minimum height to
     * 40dp, overriding the 60dp from setLayout until setLayout runs again.
     */
    public void applyBlackDotStyle()
    {
        setBackgroundColor(Theme.current.listBackground);
        icon.setImageResource(R.drawable.blackdot);
        titleView.setTextColor(Color.BLACK);
        setLineVisibility(false, false);
        if (title != null)
        {
            titleView.setText(title);
        }
        setMinimumHeight(dpToPx(40));
    }


    @Override
    protected void init(Context context)
    {
        super.init(context);

        // Matches applyDefaultStyle: no top separator, bottom separator shown.
        showTopLine = false;
        showBottomLine = true;


        // Two-line variant; setData only adds it to the row when it sees showTwoLabels.
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        firstLabel = new FormLabel(context);
        secondLabel = new FormLabel(context);
        secondLabel.setTextColor(Theme.current.secondaryText);

        container.addView(firstLabel);
        container.addView(secondLabel);
        titleView = new FormLabel(context);
        icon = new ImageView(context);
        avatar = new Avatar(context);

        titleView.setTextSize(18);
        icon.setBackgroundColor(Color.TRANSPARENT);
        // Circle drawn behind the icon in the green icon style
        background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});

        addView(titleView);
        addView(icon);
        addView(avatar);

        // Hidden until setData sees a profileImage entry, so the first layout leaves no room for
        // the avatar.
        avatar.setVisibility(GONE);

        if(!transparentBackground)
        {
            setWillNotDraw(false);
        }

        applyFont(titleView.getLabel(), 3, 16, Color.WHITE);
        // Field initializers have not run yet while the parent constructor calls init.
        showMargins = true;
        // greenIconStyle and the avatar are still at their defaults here, so this first pass uses
        // the 14dp icon and no avatar offset; setData calls setLayout again when either changes.
        setLayout(isArabic());
    }

    /**
     * Sizes in dp: 15 padding, 14 icon (35 in the green style), 60 minimum row height, 40 avatar.
     * The avatar and the icon sit on opposite sides, and every gravity and margin swaps sides when
     * isArabic is true.
     */
    private void setLayout(boolean isArabic)
    {
        int padding = dpToPx(15);
        int iconDimen = dpToPx(14);
        if (greenIconStyle) {
            iconDimen = dpToPx(35);
        }
        int height = dpToPx(60);
        int avatarDimen = dpToPx(40);


        this.setMinimumHeight(height);


        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(avatarDimen, avatarDimen);
        avatarParams.gravity = Gravity.CENTER_VERTICAL;

        if(isArabic)
        {
            avatarParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            if(showMargins)
            {
                avatarParams.rightMargin = padding;
            }
        }
        else
        {
            avatarParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            if(showMargins)
            {
                avatarParams.leftMargin = padding;
            }
        }

        avatar.setLayoutParams(avatarParams);


        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if(isArabic)
        {
            textParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;

            // The text clears the avatar, as in the worked numbers of the other branch.
            if(avatar.getVisibility() == VISIBLE)
            {
                if (showMargins)
                {
                    textParams.rightMargin = 2 * padding + avatarDimen;
                }
                else
                {
                    textParams.rightMargin = padding + avatarDimen;
                }
            }
            else
            {
                if(showMargins)
                {
                    textParams.rightMargin = padding;
                }
            }

            // Room for the icon on the far side: 15 + 14 = 29dp, or 15 + 35 = 50dp in the green
            // style.
            textParams.leftMargin = padding + iconDimen;
            titleView.getLabel().setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            titleView.setTextGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        }
        else
        {
            textParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

            // With the avatar shown and margins on, the text starts at 15 + 40 + 15 = 70dp;
            // without margins it starts at 15 + 40 = 55dp.
            if(avatar.getVisibility() == VISIBLE) {
                if (showMargins) {
                    textParams.leftMargin = 2 * padding + avatarDimen;
                }
                else
                {
                    textParams.leftMargin = padding + avatarDimen;
                }
            }
            else
            {
                if(showMargins) {
                    textParams.leftMargin = padding;
                }
            }

            // Room for the icon on the far side: 15 + 14 = 29dp, or 15 + 35 = 50dp in the green
            // style.
            textParams.rightMargin = padding + iconDimen;
            titleView.getLabel().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            titleView.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
        titleView.setLayoutParams(textParams);

        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconDimen, iconDimen);
        if(isArabic)
        {
            iconParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            if(showMargins)
            {
                iconParams.setMargins(padding, 0, 0, 0);
            }
        }
        else
        {
            iconParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            if(showMargins)
            {
                iconParams.setMargins(0, 0, padding, 0);
            }
        }
        icon.setLayoutParams(iconParams);

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        containerParams.gravity = Gravity.CENTER_VERTICAL;
        if(isArabic)
        {
            // Reads the icon width set just above, so the two-line container leaves the same icon
            // space as the title.
            containerParams.leftMargin = (padding + (icon.getLayoutParams().width)) ;
        }
        else
        {
            containerParams.rightMargin = (padding + (icon.getLayoutParams().width)) ;
        }
        container.setLayoutParams(containerParams);

        LinearLayout.LayoutParams labelparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        firstLabel.setLayoutParams(labelparams);
        firstLabel.setTextGravity(Gravity.START);
        firstLabel.getLabel().setGravity(Gravity.START);

        LinearLayout.LayoutParams labelparamstwo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        secondLabel.setLayoutParams(labelparamstwo);
        secondLabel.setTextGravity(Gravity.START);
        secondLabel.getLabel().setGravity(Gravity.START);
    }

    /**
     * Checked shows a white check mark on an accent-filled circle; unchecked shows an empty circle
     * with a 1dp white outline, or a black one on tablets. In fullIconMode the icon is not made
     * visible, and the title's font and colour show the state instead.
     */
    public void setCheckedForGreenIconStyle(boolean _check) {
        checked = _check;
        if (!fullIconMode)
        {
            icon.setVisibility(VISIBLE);
        }

        if (_check) {
            icon.setImageResource(R.drawable.check_17);
            icon.setColorFilter(Color.WHITE);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            background.setColor(Theme.current.accent);
            // A zero-width stroke removes the outline left by an earlier unchecked state.
            background.setStroke(0,0);

            if(fullIconMode)
            {
                applyFont(titleView.getLabel(), 5, 16, Theme.current.accentText);
            }
        } else {
            icon.setImageDrawable(null);
            background.setColor(Color.TRANSPARENT);
            background.setStroke(dpToPx(1),Color.WHITE);
            // Replaces the white stroke set just above.
            if(isTablet()) {
                background.setStroke(dpToPx(1), Color.BLACK);
            }

            if(fullIconMode)
            {
                applyFont(titleView.getLabel(), 3, 16, Color.BLACK);
            }
        }
        // The same drawable is set again after each change of colour and stroke.
        icon.setBackground(background);
    }

    /**
     * value must not be null: passing it on as a boolean or testing it unboxes it, which throws
     * NullPointerException for null.
     */
    public void setChecked(Boolean value)
    {
        if (greenIconStyle)
        {
            setCheckedForGreenIconStyle(value);
        }
        else
        {
            icon.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setData(JSONObject data)
    {
        super.setData(data);

        // Transparent rows drop both separators and turn drawing back on.
        if(transparentBackground) {
            showTopLine = false;
            showBottomLine = false;
            setWillNotDraw(false);
        }

        if(data != null)
        {
            // optString never returns null, so the title is non-null from here on.
            String title = data.optString("name");
            // Channel content takes its title from ContentModel rather than from the raw name.
            if(useContentModel)
            {
                ContentModel contentModel = new ContentModel();
                contentModel.content = data;
                if(contentModel.isChannel())
                {
                    title = contentModel.getTitleWithChannel();
                }
            }
            this.title = title;

            titleView.setText(title);

            if (iconResId != -1) {
                icon.setImageResource(iconResId);
            } else {
                icon.setImageResource(R.drawable.pickerdot);
            }

            // The icon starts hidden on every bind: only the green style shows it, and
            // fullIconMode hides it again.
            icon.setVisibility(GONE);

            if (greenIconStyle) {
                icon.setVisibility(VISIBLE);
                // Run again so the icon grows to 35dp and the text margins make room for it.
                setLayout(isArabic());
            }
            if(fullIconMode)
                icon.setVisibility(GONE);

            // The avatar appears only when profileImage is present and true.
            if (data.has("profileImage") && data.optBoolean("profileImage"))
            {
                if(profileImagePending) {
                    String identifier = data.optString("placeholder");
                    int placeholderResource = R.drawable.defaultloginimage;
                    // With no placeholder name the default login image is used; otherwise the id
                    // comes from App.instance.getDrawableId.
                    if (!identifier.isEmpty()) {
                        placeholderResource = App.instance.getDrawableId(identifier);
                    }
                    avatar.setImage(data.optString("value"), placeholderResource);
                    profileImagePending = false;
                }
                avatar.setVisibility(VISIBLE);
                // Run again so the title moves past the now-visible avatar.
                setLayout(isArabic());
            }

            if (data.has("showTwoLabels") && data.optBoolean("showTwoLabels"))
            {
                titleView.removeFromParent();
                // Removing before adding moves the container to the end of the child order and
                // avoids adding a view that already has this parent, which Android rejects with an
                // exception.
                this.removeView(container);
                this.addView(container);

                firstLabel.setText(title);
                secondLabel.setText(data.optString("description"));
            }
        }
    }

    /**
     * Replaces the icon image without changing its visibility; the next setData resets the image.
     */
    public void setPickerResourceId(int iconResource)
    {
        icon.setImageResource(iconResource);
    }
}
