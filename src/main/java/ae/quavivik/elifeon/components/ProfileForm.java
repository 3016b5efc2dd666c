/*
 * Builds a profile editor with an avatar, a profile-name field and, on tablets when
 * BackendProxy.isEdsMode() is true, a login-name column. init creates the views and fills
 * profilePicker with five profile-image entries and a default selection. It then lays them out
 * with layoutPhone or layoutTablet, styles and localizes the texts, and adds the views. Avatar
 * clicks and editor actions on the name field go to the ProfileImageDelegate when one is set. The
 * setters and getters read and write the fields and the picker's selectedItems, with BackendProxy
 * resolving each image path.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.backend.BackendProxy;
import config.Theme;
import util.JsonUtils;

/**
 * The profile form view. Includes all functionality for selecting profile images and editing texts.
 */
public class ProfileForm extends UIComponent {
    // UI components
    private Avatar avatarView;

    /**
     * Vertical column holding the name label and the name field.
     */
    private LinearLayout nameFieldsLayout;
    /**
     * Vertical column for the login label and field; it is filled and added to the form only on
     * tablets in EDS mode.
     */
    private LinearLayout loginFieldsLayout;
    /**
     * Vertical wrapper around the avatar; it is the click target reported to the delegate.
     */
    private LinearLayout avatarContainer;
    /**
     * Horizontal row holding the name column and, on tablets in EDS mode, the login column beside
     * it.
     */
    private LinearLayout contentLayout;

    private EditText profileNameField;
    private EditText loginNameField;

    /**
     * Holds the image choices in dataArray and the current choice in selectedItems. Each entry has
     * a raw "name" path and a resolved "value".
     */
    public SelectorButton profilePicker;
    private FormLabel nameInput;
    private FormLabel statusInput;
    private FormLabel loginNameInput;

    /**
     * The profile form delegate.
     */
    public interface ProfileImageDelegate {
        /**
         * The delegate method called when the user has changed the text in a form field causing an editor action (click enter/go for example)
         *
         * @param profileName The name of the profile
         */
        void onProfileNameSubmitted(String profileName);

        /**
         * The delegate method called when the user has clicked the avatar.
         *
         * @param view The avatar UI view.
         */
        void onAvatarClicked(View view);
    }

    /**
     * May be null; both listeners check it before calling.
     */
    private ProfileImageDelegate delegate;

    public ProfileForm(@NonNull Context context) {
        super(context);
    }

    /**
     * Apply text colors to all labels and textfields.
     */
    private void applyTextColors() {
        // Runs after applyLocalizedText in init, so these colors win over any color applyFont set
        // on the same views.
        profileNameField.setBackgroundColor(Color.TRANSPARENT);
        profileNameField.setTextColor(Color.WHITE);
        loginNameField.setBackgroundColor(Color.TRANSPARENT);
        loginNameField.setTextColor(Color.WHITE);
        profilePicker.setTextColor(Color.GRAY);
    }

    /*
	 * Apply the localized texts to all UI components.
	 */
    private void applyLocalizedText() {

        // Styling
        applyFont(nameInput.getLabel(), 3, 14, Color.GRAY);
        applyFont(profileNameField, 3, 14, Color.WHITE);
        applyFont(loginNameInput.getLabel(), 3, 14, Color.GRAY);
        applyFont(loginNameField, 3, 14, Color.WHITE);
        applyFont(profilePicker.getLabel(), 3, 14, Color.GRAY);
        applyFont(statusInput.getLabel(), 3, 14, Color.WHITE);

        // The defaults use the user-name keys. In EDS mode they switch to the profile-name keys,
        // and the title gets ":*" to mark it as required.
        String title = localize("user_name");
        String placeholder = localize("add_username");
        if (BackendProxy.isEdsMode()) {
            title = localize("profile_name") + ":*";
            placeholder = localize("add_profile_name");
        }

        // Texts
        nameInput.setText(title);
        profileNameField.setHint(placeholder);
        profileNameField.setHintTextColor(Color.WHITE);

        // The login texts are set in every mode, even when the login views are never added to the
        // hierarchy.
        loginNameInput.setText(localize("ott_login_name") + ":*");
        loginNameField.setHint(localize("add_login_name"));
        loginNameField.setHintTextColor(Color.WHITE);

        // Phones get the status text and a short "edit" picker title. Tablets hide statusInput in
        // layoutTablet, so only the picker title changes there.
        if (!isTablet()) {
            profilePicker.setTitleKeys("edit", "");
            statusInput.setText(localize("status_admin"));
        } else {
            profilePicker.setTitleKeys("edit_photo", "");
        }
    }

    /**
     * Phone layout: the avatar on the left, the profile name beside it
     * and the status label below.
     */
    private void layoutPhone() {
        // Profile logo picker button
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        llp.setMargins(dpToPx(10), dpToPx(5), 0, 0);
        profilePicker.setLayoutParams(llp);
        profilePicker.hideArrow();

        // Avatar
        llp = new LinearLayout.LayoutParams(dpToPx(75), dpToPx(75));
        // The 75dp avatar box holds a 73dp border circle with a 2dp stroke.
        avatarView.setLayoutParams(llp);
        avatarView.setImageResource(R.drawable.defaultloginimage);
        avatarView.setBorder(dpToPx(73), dpToPx(2), Theme.colors.borderColor);

        // Avatar container
        FrameLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dpToPx(28), 0, 0);
        avatarContainer.setLayoutParams(lp);

        // Content container
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(75));
        // The left margin of 153dp puts the name row to the right of the 75dp avatar, and the 28dp
        // top margin matches the avatar container.
        lp.setMargins(dpToPx(153), dpToPx(28), 0, 0);
        contentLayout.setLayoutParams(lp);

        // Name container
        llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        nameFieldsLayout.setLayoutParams(llp);

        // Name input
        llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        nameInput.setLayoutParams(llp);

        // Profile name input
        llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        profileNameField.setLayoutParams(llp);
        profileNameField.setSingleLine(true);
        profileNameField.setMaxLines(1);

        // Status
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The status label is aligned to the right for Arabic and to the left otherwise.
        if (isArabic())
            lp.gravity = Gravity.RIGHT;
        else
            lp.gravity = Gravity.LEFT;
        // At 178dp from the top, the label sits below the avatar, which ends at 28 + 75 = 103dp.
        lp.setMargins(0, dpToPx(178), 0, 0);
        statusInput.setLayoutParams(lp);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only tablets rebuild their layout here, because layoutTablet's column width depends on
        // orientation.
        if (isTablet()) {
            layoutTablet();
        }
    }

    /**
     * Toggle layout to tablet specific layout.
     */
    private void layoutTablet() {

        // Uses the screen height in landscape and the width in portrait, halved, minus 50dp. For
        // example, a width of 1080px at density 2 gives 540 - 100 = 440px.
        int weight = (isLandscape() ? getScreenHeight() : getScreenWidth()) / 2 - dpToPx(50);

        // Tablets never show the status label.
        statusInput.setVisibility(GONE);

        // Avatar container
        FrameLayout.LayoutParams lp = new LayoutParams(weight, LayoutParams.WRAP_CONTENT);
        lp.setMargins(dpToPx(25), 0, dpToPx(25), 0);
        avatarContainer.setLayoutParams(lp);

        // Avatar
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(dpToPx(75), dpToPx(75));
        llp.gravity = Gravity.CENTER;
        avatarView.setLayoutParams(llp);
        avatarView.setBorder(dpToPx(73), dpToPx(2), Theme.colors.borderColor);

        // Profile logo picker button
        llp = new LinearLayout.LayoutParams(dpToPx(200), dpToPx(50));
        llp.gravity = Gravity.CENTER;
        llp.setMargins(0, dpToPx(5), 0, 0);
        profilePicker.setLayoutParams(llp);
        profilePicker.centerLabel();

        // Content container
        lp = new LayoutParams(dpToPx(400), dpToPx(100));
        lp.gravity = Gravity.CENTER;
        contentLayout.setLayoutParams(lp);

        // Name container
        llp = new LinearLayout.LayoutParams(dpToPx(200), LayoutParams.MATCH_PARENT);
        llp.gravity = Gravity.CENTER;
        nameFieldsLayout.setLayoutParams(llp);
        nameFieldsLayout.setGravity(Gravity.CENTER_VERTICAL);

        // Login fields container
        llp = new LinearLayout.LayoutParams(dpToPx(200), LayoutParams.MATCH_PARENT);
        llp.gravity = Gravity.CENTER;
        loginFieldsLayout.setLayoutParams(llp);
        loginFieldsLayout.setGravity(Gravity.CENTER_VERTICAL);

        // Name input
        llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER;
        nameInput.setLayoutParams(llp);
        // Both labels share one LayoutParams instance.
        loginNameInput.setLayoutParams(llp);

        // Profile name input
        llp = new LinearLayout.LayoutParams(dpToPx(200), LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER;
        profileNameField.setLayoutParams(llp);
        loginNameField.setLayoutParams(llp);
        profileNameField.setSingleLine(true);
        profileNameField.setMaxLines(1);
        profileNameField.setGravity(Gravity.CENTER);
        // Clears the hint while the field has focus and restores the mode-dependent hint when
        // focus leaves, using the same keys as applyLocalizedText. Each call to layoutTablet
        // replaces the previous listener.
        profileNameField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                profileNameField.setHint(hasFocus ? "" : localize(BackendProxy.isEdsMode() ? "add_profile_name" : "add_username"));
            }
        });

        loginNameField.setSingleLine(true);
        loginNameField.setMaxLines(1);
        loginNameField.setGravity(Gravity.CENTER);
        loginNameField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                loginNameField.setHint(hasFocus ? "" : localize("add_login_name"));
            }
        });

    }

    public void setLoginNameEnabled(boolean enabled) {
        loginNameField.setEnabled(enabled);
    }

    public void loadAvatar(String urlStr, int placeholderResId) {
        avatarView.loadPhotoUrl(urlStr, placeholderResId);
    }

    public String getLoginName() {
        // Falls back to an empty string when the field has no Editable.
        Editable text = loginNameField.getText();
        if (text != null)
            return text.toString();

        return "";
    }

    public String getProfileLogoUri() {
        // Returns the picker's first selected "name", which is the raw relative path, not the
        // resolved value.
        return profilePicker.getFirstSelectedName();
    }

    public String getProfileName() {
        return profileNameField.getText().toString();
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        // Create the UI views
        avatarView = new Avatar(context);
        profilePicker = new SelectorButton(context);
        nameInput = new FormLabel(context);
        // Both name labels are flagged as required fields.
        nameInput.setIsRequired(true);
        profileNameField = new EditText(context);
        statusInput = new FormLabel(context);
        loginNameInput = new FormLabel(context);
        loginNameInput.setIsRequired(true);
        loginNameField = new EditText(context);
        nameFieldsLayout = new LinearLayout(context);
        loginFieldsLayout = new LinearLayout(context);
        avatarContainer = new LinearLayout(context);
        contentLayout = new LinearLayout(context);

        nameFieldsLayout.setOrientation(LinearLayout.VERTICAL);
        loginFieldsLayout.setOrientation(LinearLayout.VERTICAL);
        avatarContainer.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);

        profilePicker.setSelectionFlags(false, false);
        profilePicker.setTag("profile_pic");

        // The default selection is ProfilePic_01. It stores the raw path as "name" and
        // BackendProxy's resolved path as "value", the same shape setSelectedProfileLogo writes.
        String defaultProfileImage = "resources/images/profile/ProfilePic_01.png";
        JSONArray selectedItems = new JSONArray();
        JSONObject profileSelection = new JSONObject();
        JsonUtils.putString(profileSelection, "name", defaultProfileImage);
        JsonUtils.putString(profileSelection, "value", BackendProxy.getInstance().resolvePath(defaultProfileImage));
        JsonUtils.addObject(selectedItems, profileSelection);
        profilePicker.selectedItems = selectedItems;

        JSONArray logoArray = new JSONArray();
        // Builds entries ProfilePic_01 to ProfilePic_05. Because i + 1 runs from 1 to 5, the "_0"
        // prefix gives two-digit names. Each entry is marked profileImage = true.
        for (int i = 0; i < 5; i++) {

            profileSelection = new JSONObject();
            JsonUtils.putString(profileSelection, "name", "resources/images/profile/ProfilePic_0" + (i + 1) + ".png");
            JsonUtils.putString(profileSelection, "value", BackendProxy.getInstance().resolvePath("resources/images/profile/ProfilePic_0" + (i + 1) + ".png"));
            JsonUtils.putBoolean(profileSelection, "profileImage", true);
            JsonUtils.addObject(logoArray, profileSelection);
        }
        profilePicker.dataArray = logoArray;
        profilePicker.setValue("");

        // Gives the picker a reference back to this form.
        profilePicker.profileView = this;

        // Create layout
        if (!isTablet())
            layoutPhone();
        else
            layoutTablet();

        applyLocalizedText();
        applyTextColors();

        // Build view hiearchy
        nameFieldsLayout.addView(nameInput);
        nameFieldsLayout.addView(profileNameField);
        // The login column is filled only in the same case in which it is later added to
        // contentLayout.
        if (isTablet() && BackendProxy.isEdsMode()) {
            // The login name column sits beside the name column.
            loginFieldsLayout.addView(loginNameInput);
            loginFieldsLayout.addView(loginNameField);
        }

        avatarContainer.addView(avatarView);
        avatarContainer.setSoundEffectsEnabled(false);

        // The click is reported with avatarContainer as the view, not avatarView.
        avatarContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delegate != null)
                    delegate.onAvatarClicked(avatarContainer);
            }
        });

        // Children are added in this order, so in this FrameLayout statusInput draws over
        // contentLayout, which draws over the avatar.
        addView(avatarContainer);

        addView(contentLayout);

        contentLayout.addView(nameFieldsLayout);
        if (isTablet() && BackendProxy.isEdsMode()) {
            contentLayout.addView(loginFieldsLayout);
        }

        addView(statusInput);

        // Fires for any editor action, since the action id is not checked. Returning false leaves
        // the event unconsumed, so the framework's default action still runs.
        profileNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

                if (delegate != null)
                    delegate.onProfileNameSubmitted(profileNameField.getText().toString());
                return false;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setLoginName(String loginName) {
        loginNameField.setText(loginName);
    }

    public void setProfileImageDelegate(ProfileImageDelegate delegate) {
        this.delegate = delegate;
    }

    public void setProfileLogo(String imagePath) {
        // Records the selection in the picker first, then shows the resolved image in the avatar
        // through ImageLoader.
        setSelectedProfileLogo(imagePath);
        setUserProfile(BackendProxy.getInstance().resolvePath(imagePath));
    }

    public void setProfileName(String profileName) {
        profileNameField.setText(profileName);
    }

    public void setProfileNameFieldEnabled(boolean enabled) {
        profileNameField.setEnabled(enabled);
    }

    public void setSelectedProfileLogo(String logoName) {
        // Replaces any earlier selection with a single entry holding the raw name and the resolved
        // path.
        JSONArray selectedItems = new JSONArray();
        JSONObject profileSelection = new JSONObject();
        JsonUtils.putString(profileSelection, "name", logoName);
        JsonUtils.putString(profileSelection, "value", BackendProxy.getInstance().resolvePath(logoName));
        JsonUtils.addObject(selectedItems, profileSelection);
        profilePicker.selectedItems = selectedItems;
    }

    public void setStatusLabel(String caption) {

        // The caption must be at least 8 characters, or setSpan throws. Characters 0 to 6 turn
        // gray and everything from index 8 on turns white. The character at index 7 keeps the
        // label's own color.
        if (!isArabic()) {
            SpannableString styledString = new SpannableString(caption);
            styledString.setSpan(new ForegroundColorSpan(Color.GRAY), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledString.setSpan(new ForegroundColorSpan(Color.WHITE), 8, styledString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            statusInput.getLabel().setText(styledString);     
        } else {
            statusInput.getLabel().setText(caption);      
        }
    }

    public void setUserProfile(String logoUrl) {
        // Goes through Avatar's String overload, so the URL is shown with ImageLoader.display.
        avatarView.setImageResource(logoUrl);
    }
}
