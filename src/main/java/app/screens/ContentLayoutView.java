/*
 * Rearranges the profile form inherited from CreateProfileComponent into two side-by-side columns.
 * init lets the parent build its fields, then empties the parent's containers and re-parents the
 * fields. A status row plus account, channel and profile fields go on the left; PIN, notification,
 * rating and language fields go on the right. The avatar and both columns share one frame inside
 * the scroll view, with the submit button below. The inherited applyLayoutParams is replaced by an
 * empty one, so sizes come only from updateLayoutParams, which runs at the end of init and after
 * each configuration change.
 */
package app.screens;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ae.quavivik.elifeon.components.SelectorButton;

import androidx.annotation.NonNull;

import app.backend.BackendProxy;

public class ContentLayoutView extends CreateProfileComponent {

    private LinearLayout leftColumn;
    private LinearLayout rightColumn;
    /**
     * Extra row at the top of the left column; it has no arrow, and its label is set in
     * bindFieldsToProfile.
     */
    private SelectorButton statusToggle;
    /**
     * Holds the avatar and both columns, and is the scroll view's only child.
     */
    private FrameLayout contentFrame;

    public ContentLayoutView(@NonNull Context context) {
        super(context);
    }

    /**
     * Places the columns by margins inside contentFrame rather than by a horizontal layout.
     * Example with W = 1080px and 3px per dp: col = 540 - 150 = 390px, the left column starts at
     * 75px and the right at 540 + 75 = 615px, and both sit 450px from the top.
     */
    private void updateLayoutParams(){
        FrameLayout.LayoutParams lp;
        // MATCH_PARENT (-1), reused below as a width and as a height.
        int availableWidth = FrameLayout.LayoutParams.MATCH_PARENT;

        //  Each column takes half of the portrait width
        int W = isLandscape() ? getScreenHeight() : getScreenWidth();
        int col = (W / 2) - dpToPx(50);
        int top = dpToPx(150);

        //  COLUMNS
        lp = new FrameLayout.LayoutParams(col, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dpToPx(25), top, dpToPx(25), 0);
        leftColumn.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(col, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(W/2 + dpToPx(25), top, dpToPx(25), 0);
        rightColumn.setLayoutParams(lp);

        //  S-BUTTON
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(availableWidth,dpToPx(50));
        this.typeField.setLayoutParams(llp);
        typeField.setDividers(false, true);

        //  ZERO-MARGIN ROWS
        llp = new LinearLayout.LayoutParams(availableWidth,dpToPx(50));
        // One params object is shared by the three rows that follow, so all three get identical
        // zero-margin params.
        llp.setMargins(0, 0, 0, 0);
        genderField.setLayoutParams(llp);
        ageField.setLayoutParams(llp);
        statusToggle.setLayoutParams(llp);
        statusToggle.setDividers(true, false);

        //  ROWS
        llp = new LinearLayout.LayoutParams(availableWidth,dpToPx(50));
        pinField.setLayoutParams(llp);
        confirmPinField.setLayoutParams(llp);
        lockChannelsField.setLayoutParams(llp);
        editChannelsField.setLayoutParams(llp);
        ratingField.setLayoutParams(llp);
        quotaField.setLayoutParams(llp);
        nationalityField.setLayoutParams(llp);
        cityField.setLayoutParams(llp);
        defaultUserField.setLayoutParams(llp);
        loginPinField.setLayoutParams(llp);
        ondemandPinField.setLayoutParams(llp);
        sendSmsField.setLayoutParams(llp);
        sendEmailField.setLayoutParams(llp);
        uiLanguageField.setLayoutParams(llp);
        infobarTimeoutField.setLayoutParams(llp);
        audioLang1Field.setLayoutParams(llp);
        audioLang2Field.setLayoutParams(llp);
        subtitleLang1Field.setLayoutParams(llp);
        subtitleLang2Field.setLayoutParams(llp);

        //  SCREEN AND CONTENT CONTAINER
        lp = new FrameLayout.LayoutParams(availableWidth, availableWidth);
        lp.setMargins(0, dpToPx(100), 0, 0);
        this.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(availableWidth, availableWidth);
        lp.setMargins(0, 0, 0, dpToPx(100));
        scrollView.setLayoutParams(lp);

        //  COLUMN CONTAINER
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dpToPx(100));
        contentFrame.setLayoutParams(lp);

        //  FOOTER
        lp = new FrameLayout.LayoutParams(dpToPx(300), dpToPx(50));
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.setMargins(0, 0, 0, isPortrait() ? dpToPx(50) : dpToPx(25));
        this.submitButton.setLayoutParams(lp);

    }

    @Override
    protected void applyLayoutParams(){
    }

    /**
     * The parent's init creates the fields. They are then detached from its containers before
     * being re-added, because Android refuses to add a view that already has a parent.
     */
    @Override
    protected void init(Context context) {
        super.init(context);

        leftColumn = new LinearLayout(context);
        rightColumn = new LinearLayout(context);
        statusToggle = new SelectorButton(context);
        contentFrame = new FrameLayout(context);

        removeAllViews();
        formContainer.removeAllViews();
        scrollView.removeAllViews();

        leftColumn.setOrientation(LinearLayout.VERTICAL);
        rightColumn.setOrientation(LinearLayout.VERTICAL);

        statusToggle.hideArrow();

        //  LEFT COLUMN
        leftColumn.addView(statusToggle);
        leftColumn.addView(pinField);
        leftColumn.addView(confirmPinField);
        leftColumn.addView(typeField);
        leftColumn.addView(genderField);
        leftColumn.addView(ageField);
        leftColumn.addView(lockChannelsField);
        leftColumn.addView(editChannelsField);
        leftColumn.addView(quotaField);
        leftColumn.addView(nationalityField);
        // cityField is added only in EDS mode, but updateLayoutParams still sets its params.
        if(BackendProxy.isEdsMode()) leftColumn.addView(cityField);
        ratingField.setDividers(false, true);
        leftColumn.addView(defaultUserField);

        //  RIGHT COLUMN
        rightColumn.addView(loginPinField);
        rightColumn.addView(ondemandPinField);
        rightColumn.addView(sendSmsField);
        rightColumn.addView(sendEmailField);
        rightColumn.addView(ratingField);
        rightColumn.addView(uiLanguageField);
        rightColumn.addView(infobarTimeoutField);
        rightColumn.addView(audioLang1Field);
        rightColumn.addView(audioLang2Field);
        rightColumn.addView(subtitleLang1Field);
        rightColumn.addView(subtitleLang2Field);

        //  COLUMN CONTAINER
        contentFrame.addView(avatarView);
        contentFrame.addView(leftColumn);
        contentFrame.addView(rightColumn);
        scrollView.addView(contentFrame);

        //  CONTENT AND FOOTER
        addView(this.scrollView);
        addView(this.submitButton);

        nationalityField.setDividers(false, true);
        defaultUserField.setDividers(false, true);
        loginPinField.setDividers(true, true);
        ondemandPinField.setDividers(false, true);
        sendSmsField.setDividers(false, true);
        sendEmailField.setDividers(false, true);
        uiLanguageField.setDividers(false, false);
        infobarTimeoutField.setDividers(true, false);
        lockChannelsField.setDividers(false, true);
        audioLang2Field.setDividers(true, false);

        updateLayoutParams();

    }

    /**
     * Sets the status row's label after the parent has bound the other fields.
     */
    @Override
    protected void bindFieldsToProfile() {
        super.bindFieldsToProfile();
        statusToggle.setLabel("status", localize("standard"));
    }

    /**
     * Re-runs layout on rotation, because W and the footer margin depend on orientation.
     */
    @Override
    protected void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        updateLayoutParams();
    }

}
