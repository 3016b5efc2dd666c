/*
 * Rearranges the inherited profile edit form into a read-and-edit detail page with two columns of
 * fields under an avatar area, inside a scroll view, with the submit button fixed below it. init
 * first lets the superclass build every field, then detaches them all and re-parents them into
 * leftColumn and rightColumn inside contentFrame. updateLayoutParams sizes and positions these
 * containers from the screen size, and it runs again on every configuration change.
 * bindFieldsToProfile extends the inherited binding with a status row and with the login name
 * state.
 */
package app.screens;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import ae.quavivik.elifeon.components.SelectorButton;
import app.backend.BackendProxy;

public class ProfileDetailScreen extends ProfileEditScreen {
    private LinearLayout leftColumn, rightColumn;
    private FrameLayout contentFrame;
    private SelectorButton profileStatusView;

    public ProfileDetailScreen(@NonNull Context context) {
        super(context);
    }

    /**
     * Left empty, so the inherited version adds nothing here; all sizing on this screen comes from
     * updateLayoutParams.
     */
    @Override
    protected void applyLayoutParams() {
    }

    /**
     * Empty, so tapping the avatar does nothing on this screen.
     */
    @Override
    public void onAvatarClicked(View v) {
    }

    @Override
    protected void init(Context context) {
        // Must run first because it creates every field and container that the lines below
        // re-parent.
        super.init(context);

        this.leftColumn = new LinearLayout(context);
        this.rightColumn = new LinearLayout(context);
        this.profileStatusView = new SelectorButton(context);
        this.contentFrame = new FrameLayout(context);

        // Android throws if a view that still has a parent is added to another one, so these three
        // containers are emptied before their children are moved into the columns.
        this.removeAllViews();
        this.formContainer.removeAllViews();
        this.scrollView.removeAllViews();

        this.leftColumn.setOrientation(LinearLayout.VERTICAL);
        this.rightColumn.setOrientation(LinearLayout.VERTICAL);

        // The status selector only displays a value here, so its arrow is hidden; it goes first so
        // it heads the left column.
        profileStatusView.hideArrow();
        leftColumn.addView(profileStatusView);

        leftColumn.addView(avatarButton);
        leftColumn.addView(typeField);
        leftColumn.addView(genderField);
        leftColumn.addView(ageField);
        leftColumn.addView(lockChannelsField);
        leftColumn.addView(editChannelsField);
        leftColumn.addView(quotaField);
        leftColumn.addView(nationalityField);

        // The city row is added only in EDS mode, although its layout params are still set
        // unconditionally in updateLayoutParams.
        if (BackendProxy.isEdsMode()) {
            leftColumn.addView(cityField);
        }

        ratingField.setDividers(true, true);
        leftColumn.addView(defaultUserField);
        rightColumn.addView(loginPinField);
        rightColumn.addView(ondemandPinField);
        rightColumn.addView(sendSmsField);
        rightColumn.addView(sendEmailField);

        nationalityField.setDividers(false, true);
        defaultUserField.setDividers(false, true);
        loginPinField.setDividers(true, true);
        ondemandPinField.setDividers(false, true);

        sendSmsField.setDividers(false, true);
        sendEmailField.setDividers(false, false);
        uiLanguageField.setDividers(false, false);
        infobarTimeoutField.setDividers(true, false);

        audioLang2Field.setDividers(true, false);

        lockChannelsField.setDividers(false, true);

        rightColumn.addView(ratingField);
        rightColumn.addView(uiLanguageField);
        rightColumn.addView(infobarTimeoutField);
        rightColumn.addView(audioLang1Field);
        rightColumn.addView(audioLang2Field);
        rightColumn.addView(subtitleLang1Field);
        rightColumn.addView(subtitleLang2Field);

        // avatarView is added first, so the columns drawn after it overlap it; their 150 dp top
        // margin keeps them below the top of the frame.
        contentFrame.addView(avatarView);
        contentFrame.addView(leftColumn);
        contentFrame.addView(rightColumn);
        scrollView.addView(contentFrame);
        // The submit button is a sibling of the scroll view rather than its child, so it stays at
        // the bottom while the form scrolls.
        addView(scrollView);
        addView(submitButton);

        // Runs only after every view has a parent, because the FrameLayout and LinearLayout param
        // types below must match each parent.
        updateLayoutParams();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation changes which dimension is used for the column width, so the positions are
        // recomputed.
        updateLayoutParams();
    }

    private void updateLayoutParams() {
        // In landscape the screen height is used in place of the width. If the chosen value is
        // 1080 and dpToPx(50) returns 100, then halfWidth is 540 and columnWidth is 440.
        int screenWidth = isLandscape() ? getScreenHeight() : getScreenWidth();
        int halfWidth = screenWidth / 2;
        // This is a dp value that is converted at each use, unlike topMargin, which is already in
        // pixels.
        int margin = 25;
        int topMargin = dpToPx(150);
        int columnWidth = halfWidth - dpToPx(50);

        FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftParams.setMargins(dpToPx(margin), topMargin, dpToPx(margin), 0);
        leftColumn.setLayoutParams(leftParams);

        FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A FrameLayout positions its children only by gravity and margins, so the right column's
        // left margin of halfWidth plus 25 dp places it just past the middle.
        rightParams.setMargins(halfWidth + dpToPx(margin), topMargin, dpToPx(margin), 0);
        rightColumn.setLayoutParams(rightParams);

        LinearLayout.LayoutParams fixedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        typeField.setLayoutParams(fixedParams);
        typeField.setDividers(false, true);

        LinearLayout.LayoutParams zeroMarginParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        zeroMarginParams.setMargins(0, 0, 0, 0);
        genderField.setLayoutParams(zeroMarginParams);
        ageField.setLayoutParams(zeroMarginParams);
        profileStatusView.setLayoutParams(zeroMarginParams);
        profileStatusView.setDividers(true, false);

        // One params object is shared by every view below, so changing a field on it later would
        // resize all of these rows at once.
        LinearLayout.LayoutParams buttonLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        avatarButton.setLayoutParams(buttonLP);
        lockChannelsField.setLayoutParams(buttonLP);
        editChannelsField.setLayoutParams(buttonLP);
        ratingField.setLayoutParams(buttonLP);
        quotaField.setLayoutParams(buttonLP);
        nationalityField.setLayoutParams(buttonLP);
        cityField.setLayoutParams(buttonLP);
        defaultUserField.setLayoutParams(buttonLP);
        loginPinField.setLayoutParams(buttonLP);
        ondemandPinField.setLayoutParams(buttonLP);
        sendSmsField.setLayoutParams(buttonLP);
        sendEmailField.setLayoutParams(buttonLP);
        uiLanguageField.setLayoutParams(buttonLP);
        infobarTimeoutField.setLayoutParams(buttonLP);
        audioLang1Field.setLayoutParams(buttonLP);
        audioLang2Field.setLayoutParams(buttonLP);
        subtitleLang1Field.setLayoutParams(buttonLP);
        subtitleLang2Field.setLayoutParams(buttonLP);

        FrameLayout.LayoutParams screenParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The whole screen starts 100 dp below the top of its parent.
        screenParams.setMargins(0, dpToPx(100), 0, 0);
        setLayoutParams(screenParams);

        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // This 100 dp bottom margin on the scroll view leaves the strip where the submit button
        // sits uncovered.
        scrollParams.setMargins(0, 0, 0, dpToPx(100));
        scrollView.setLayoutParams(scrollParams);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Adds 200 dp of scrollable space after the taller column, so the last rows can scroll
        // clear of the bottom.
        contentParams.setMargins(0, 0, 0, dpToPx(200));
        contentFrame.setLayoutParams(contentParams);

        FrameLayout.LayoutParams submitParams = new FrameLayout.LayoutParams(dpToPx(300), dpToPx(50));
        submitParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // The button sits 50 dp above the bottom in portrait and 25 dp above it otherwise.
        submitParams.setMargins(0, 0, 0, isPortrait() ? dpToPx(50) : dpToPx(25));
        submitButton.setLayoutParams(submitParams);
    }

    @Override
    protected void bindFieldsToProfile() {
        super.bindFieldsToProfile();
        avatarView.setLoginName(profileModel.getLoginName());
        SelectorButton button = profileStatusView;
        String statusKey;
        // The main profile shows the localized "admin" label; every other profile shows
        // "standard".
        if (profileModel.isMainProfile()) {
            statusKey = "admin";
        } else {
            statusKey = "standard";
        }
        button.setLabel("status", localize(statusKey));
        // The login name can be edited only on the main profile.
        avatarView.setLoginNameEnabled(profileModel.isMainProfile());
    }
}
