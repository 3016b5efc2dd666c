/*
 * Shows a screen for entering an account number and moving on to bill details. init builds a
 * container with a label, a phone-type input and an OK button, then layoutViews positions them by
 * adding up top margins by hand and mirrors gravity and side margins for Arabic. Tapping OK goes
 * through handleSubmitTap to submitAccountNumber, which either pushes a BillDetailsComponent with
 * the number and the screen's type or shows a localized error popup. When the screen appears, the
 * navigation bar gets a back button and a title, the input takes focus and a SHOW_KEYBOARD event
 * is published. Navigation bar button 0 pops the screen.
 */
package app.selnorel;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.components.ETButton;
import ae.quavivik.elifeon.components.ETEditText;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.views.universe.UniverseBaseView;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.reminder.EventBus;
import config.Theme;

import org.json.JSONObject;

import util.JsonUtils;

public class AccountNumberView extends UniverseBaseView {

    protected FrameLayout container;
    protected FormLabel accountField;
    protected ETEditText accountInput;
    protected ETButton submitButton;

    public AccountNumberView(@NonNull Context context) {
        super(context);
    }

    private void submitAccountNumber() {
        // Both null and empty text are rejected. The text is not trimmed, so input made only of
        // spaces passes the check.
        String accountNumber = this.accountInput.getText();
        if (accountNumber != null && !accountNumber.isEmpty()) {
            JSONObject requestData = new JSONObject();
            JsonUtils.put(requestData, "account_number", accountNumber);
            // The type is copied only when screen data is present. org.json's optString yields an
            // empty string when the key is missing.
            if (this.mData != null) {
                 JsonUtils.put(requestData, "type", this.mData.optString("type"));
            }

            UIComponent billDetailsView = new BillDetailsComponent(getContext());
            billDetailsView.setData(requestData);
            pushComponent(billDetailsView, true);
        } else {
            App.instance.showErrorPopup(localize("invalid_account_number"));
        }
    }

    /**
     * The tapped component argument is ignored; this method only adapts the listener signature to
     * submitAccountNumber.
     */
    private void handleSubmitTap(UIComponent component) {
        submitAccountNumber();
    }

    private void layoutViews() {
        int basePadding = Theme.contentTopMargin;
        int containerPadding = this.dpToPx(basePadding);
        int itemSpacing = this.dpToPx(15);
        int inputHeight = this.dpToPx(50);
        int labelHeight = this.dpToPx(30);
        int buttonWidth = this.dpToPx(100);
        int tabletMaxWidth = this.dpToPx(Theme.tabletContentWidth);

        boolean isRTL = isArabic();
        // On tablets the container is capped at the theme's tablet width and centered; elsewhere
        // it fills the parent's width.
        int containerWidth = isTablet() ? tabletMaxWidth : FrameLayout.LayoutParams.MATCH_PARENT;

        // Layout Container
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(containerWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        containerParams.gravity = Gravity.CENTER_HORIZONTAL;
        containerParams.topMargin = containerPadding;
        this.container.setLayoutParams(containerParams);

        // Layout Account Label
        int currentTopMargin = 0;
        FrameLayout.LayoutParams accountLabelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, labelHeight);
        currentTopMargin += itemSpacing;
        accountLabelParams.topMargin = currentTopMargin;
        int labelGravity;

        // For right-to-left text, the label's gravity and side margin move to the right. The input
        // already uses both side margins, so it needs no mirroring.
        if (isRTL) {
            this.accountField.getLabel().setGravity(Gravity.RIGHT);
            this.accountField.setTextGravity(Gravity.RIGHT);
            accountLabelParams.rightMargin = itemSpacing;
            labelGravity = Gravity.RIGHT;
        } else {
            this.accountField.getLabel().setGravity(Gravity.LEFT);
            this.accountField.setTextGravity(Gravity.LEFT);
            accountLabelParams.leftMargin = itemSpacing;
            labelGravity = Gravity.LEFT;
        }
        accountLabelParams.gravity = labelGravity;
        this.accountField.setLayoutParams(accountLabelParams);

        // Layout Account Input
        currentTopMargin += labelHeight;
        FrameLayout.LayoutParams accountInputParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, inputHeight);
        accountInputParams.topMargin = currentTopMargin;
        accountInputParams.leftMargin = itemSpacing;
        accountInputParams.rightMargin = itemSpacing;
        this.accountInput.setLayoutParams(accountInputParams);


        // Layout Submit Button
        currentTopMargin += inputHeight + itemSpacing;
        FrameLayout.LayoutParams submitButtonParams = new FrameLayout.LayoutParams(buttonWidth, inputHeight);
        submitButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
        submitButtonParams.topMargin = currentTopMargin;
        this.submitButton.setLayoutParams(submitButtonParams);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        this.container = new FrameLayout(context);
        this.addView(this.container);

        // Create and add label
        this.accountField = new FormLabel(context);
        this.accountField.setText(localize("account_number"));
        this.applyFont(this.accountField.getLabel(), 3, 16, Color.WHITE);
        this.container.addView(this.accountField);

        // Create and configure input field
        this.accountInput = new ETEditText(context);
        this.accountInput.getInputText().setInputType(InputType.TYPE_CLASS_PHONE);
        // The input's text gravity is set here from isArabic, separately from the label gravity
        // that layoutViews sets.
        this.accountInput.getInputText().setGravity(this.isArabic() ? Gravity.RIGHT : Gravity.LEFT);
        this.container.addView(this.accountInput);

        // Create and configure ok button
        this.submitButton = new ETButton(context);
        this.submitButton.setText(localize("ok"));
        this.container.addView(this.submitButton);
        this.submitButton.setOnTapListener(this::handleSubmitTap);

        // layoutViews sets layout params on all three children, so it must run after they are
        // created.
        layoutViews();
    }

    @Override
    public void onNavBarClick(int buttonIndex, JSONObject buttonData) {
        super.onNavBarClick(buttonIndex, buttonData);
        // Only button index 0 gets extra handling here, and it pops this screen; every index is
        // still passed to the superclass first.
        if (buttonIndex == 0) {
            popComponent(true);
        }
    }

     @Override
    public void viewWillAppear(Boolean animate) {
        super.viewWillAppear(animate);
        this.mNavigationView.resetButtons();
        this.mNavigationView.showBackButton();
        this.mNavigationView.setTitle(this.localize("bill_inquiry_service"));
        // The input takes focus, and the keyboard is requested through an event on the bus rather
        // than by this view directly.
        this.accountInput.getInputText().requestFocus();
        EventBus.publish("SHOW_KEYBOARD");
    }

    @Override
    public void viewWillDisappear(Boolean animate) {
        super.viewWillDisappear(animate);
    }
}
