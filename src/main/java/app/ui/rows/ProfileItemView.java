/*
 * Builds a single profile row: an avatar and a name label over a 1dp divider. init creates the
 * children and lays out a 50dp avatar with the label 65dp in from the row's start edge. The layout
 * is mirrored to the right edge when isArabic is true, and the row height is 60dp. setData wraps
 * the profile JSON in a ProfileModel to get its name and logo, and dims other profiles in kids
 * mode. setCheck toggles an accent-colored avatar border. Subclasses may replace init and
 * drawDivider to change the layout.
 */
package app.ui.rows;

import ae.quavivik.elifeon.components.Avatar;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.UIComponent;

import app.backend.BackendProxy;

import menu.MenuManager;
import menu.ProfileModel;

import config.Theme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

import org.json.JSONObject;

class ProfileItemView extends UIComponent {

    public ProfileItemView(@NonNull Context context) {
        super(context);
    }

    /**
     * Sizes are in dp and are converted with dpToPx where they are used.
     */
    final int avatarSize = 50;

    final int labelTopMargin = 15;

    final int rowHeight = 60;

    protected Avatar avatar;

    protected FormLabel label;

    /**
     * The paint and rectangle are created once in init and reused on every drawDivider call.
     */
    protected Paint dividerPaint;
    private Rect dividerRect;

    /**
     * Holds the signed-in account id captured in init; it stays "" when there is no account.
     */
    protected String selectedId = "";

    protected void drawDivider(Canvas canvas) {
        // Covers a strip one dp high along the bottom edge; for a 180px row with 3px per dp, that
        // is rows 177 to 180.
        dividerRect.set(0, getHeight() - dpToPx(1), getWidth(), getHeight());
        canvas.drawRect(dividerRect, dividerPaint);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        dividerRect = new Rect();
        dividerPaint = new Paint();
        // The color is read from Theme.current only once, when the view is built.
        dividerPaint.setColor(Theme.current.dividerColor);

        avatar = new Avatar(context);
        label = new FormLabel(context);

        int size = dpToPx(avatarSize);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.setMargins(0,0,0,0);
        params.gravity = Gravity.CENTER_VERTICAL;
        // For Arabic, the avatar is moved to the right edge so the row reads right to left.
        if (isArabic()) {
            params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        }
        avatar.setLayoutParams(params);
        avatar.setAlpha(1.0f);

        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 15 + 50 = 65dp, which places the label just past the avatar, on whichever side it sits.
        int labelMargin = dpToPx(labelTopMargin+avatarSize);
        if (isArabic()) {
            params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            params.setMargins(0, 0, labelMargin, 0);
        } else {
            params.setMargins(labelMargin, 0, 0, 0);
            params.gravity = Gravity.CENTER_VERTICAL;
        }
        label.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(labelMargin, 0, 0, 0);
        params.gravity = Gravity.BOTTOM;

        ViewGroup.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(rowHeight));
        setLayoutParams(params1);
        addView(avatar);
        addView(label);

        // ViewGroups skip onDraw by default; without this call the divider would never be painted.
        setWillNotDraw(false);

        if (BackendProxy.getInstance().accountInfo != null) {
            selectedId = BackendProxy.getInstance().accountInfo.getId();
        }

        // Runs last because it styles the label, which must already exist.
        updateFont();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawDivider(canvas);
    }

    public void setCheck(boolean checked) {
        if (checked) {
            // When checked, passes the theme accent color and a 2dp value to the avatar border;
            // otherwise setBorder clears the border with zero values.
            avatar.setBorderStyle(dpToPx(50), 0, Theme.current.accentColor, dpToPx(2));
        } else {
            avatar.setBorder(dpToPx(50), 0, 0);
        }
    }

    @Override
    public void setData(JSONObject dataObject) {
        super.setData(dataObject);
        // Null data or the create-button flag leaves the label, logo and alpha unchanged, so the
        // caller must set them.
        if (dataObject != null && !dataObject.optBoolean("isCreateProfileButton")) {
            ProfileModel profileModel = new ProfileModel();
            profileModel.accountData = dataObject;

            label.setText(profileModel.getName());
            // In kids mode, every profile other than the current user is drawn at half opacity.
            if (MenuManager.getInstance().isKidsMode() && !MenuManager.getInstance().isCurrentUser(profileModel.getId())) {
                setAlpha(0.5f);
            } else {
                setAlpha(1.0f);
            }
            // Falls back to the default login image when there is no logo URL. When there is a
            // URL, the same image is also passed to loadPhotoUrl.
            if (!profileModel.getResolvedLogoUrl().isEmpty()) {
                avatar.loadPhotoUrl(profileModel.getResolvedLogoUrl(), R.drawable.defaultloginimage);
            } else {
                avatar.setImageResource(R.drawable.defaultloginimage);
            }
        }
    }

    @Override
    public void updateFont() {
        super.updateFont();
        // Applies the font to the label's inner text view in white.
        applyFont(label.getLabel(), 3, 16, Color.WHITE);
    }
}
