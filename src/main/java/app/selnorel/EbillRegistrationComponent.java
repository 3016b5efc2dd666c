/*
 * Collects an email, a mobile number and a preferred language to register for e-bills. init builds
 * the fields, binds the language choices and lays everything out with absolute top margins in
 * FrameLayouts. It then requests the stored contact details, whose result prefills the form.
 * submit validates the input and calls updateEbill, then reports the outcome in a popup.
 * pendingRequest tracks the request in flight, so viewWillDisappear can cancel it.
 */
package app.selnorel;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.components.ETButton;
import ae.quavivik.elifeon.components.ETEditText;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.SelectorButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.views.universe.UniverseBaseView;

import menu.MenuManager;
import menu.ProfileModel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import app.reminder.EventBus;
import app.util.AppUtils;

import config.Theme;

import app.api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

import util.JsonUtils;

public class EbillRegistrationComponent extends UniverseBaseView {

    private SelectorButton languageSpinner;

    private ETEditText emailField;
    private ETEditText mobileField;
    private ETButton confirmButton;
    private FrameLayout container;
    private View divider;
    /**
     * Both language options as {name, value} objects. The name is localized; the value is the
     * fixed "English" or "Arabic".
     */
    private JSONArray languageNames;
    /**
     * The chosen entry, if any, passed to bindData alongside the full option list. It is replaced
     * when the prefill response names a language.
     */
    private JSONArray languageValues;
    /**
     * Set when the prefill or update request starts, and cleared by its callback or by
     * viewWillDisappear after cancelling.
     */
    private ApiClient pendingRequest;


    /**
     * Positions are stacked by hand. Inside the bordered container, email sits at 0, the divider
     * at one field height and mobile just below the divider. The spinner and button are placed
     * from the screen top. With topSpacing 20, fields 50, divider 1 and padding 15 (all dp), the
     * spinner sits at 35+100+1+15 = 151 and the button at 151+50+15 = 216.
     */
    protected void layoutViews() {
        int textFieldHeight = dpToPx(50);
        int separatorHeight = dpToPx(1);
        int containerTop = dpToPx(Theme.topSpacing + 15);
        int padding = dpToPx(15);
        int containerWidth = isTablet() ? dpToPx(Theme.tabletWidth) : ViewGroup.LayoutParams.MATCH_PARENT;

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(containerWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.gravity = Gravity.CENTER_HORIZONTAL;
        containerParams.topMargin = containerTop;
        containerParams.leftMargin = padding;
        containerParams.rightMargin = padding;
        container.setLayoutParams(containerParams);

        FrameLayout.LayoutParams emailParams = new FrameLayout.LayoutParams(containerWidth, textFieldHeight);
        emailParams.topMargin = 0;
        emailParams.leftMargin = padding;
        emailParams.rightMargin = padding;
        emailParams.gravity = Gravity.CENTER_HORIZONTAL;
        emailField.setLayoutParams(emailParams);

        FrameLayout.LayoutParams separatorParams = new FrameLayout.LayoutParams(containerWidth, separatorHeight);
        separatorParams.topMargin = textFieldHeight;
        divider.setLayoutParams(separatorParams);

        FrameLayout.LayoutParams mobileParams = new FrameLayout.LayoutParams(containerWidth, textFieldHeight);
        mobileParams.topMargin = textFieldHeight + separatorHeight;
        mobileParams.leftMargin = padding;
        mobileParams.rightMargin = padding;
        mobileParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Aligns the phone input to the reading direction: right for Arabic, left otherwise.
        if (isArabic()) {
            mobileField.getInputText().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        } else {
            mobileField.getInputText().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        mobileField.setLayoutParams(mobileParams);

        FrameLayout.LayoutParams languageParams = new FrameLayout.LayoutParams(containerWidth, textFieldHeight);
        // Adds up the container's top offset, the two fields, the divider and one padding gap, so
        // the spinner sits just below the bordered box.
        languageParams.topMargin = dpToPx(Theme.topSpacing + 15) + textFieldHeight * 2 + separatorHeight + padding;
        languageParams.leftMargin = padding;
        languageParams.rightMargin = padding;
        if (isTablet()) {
            languageParams.gravity = Gravity.CENTER_HORIZONTAL;
        }
        languageSpinner.setLayoutParams(languageParams);

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(containerWidth, textFieldHeight);
        buttonParams.leftMargin = padding;
        buttonParams.rightMargin = padding;
        // Same offset as the spinner plus the spinner's height and another padding gap.
        buttonParams.topMargin = dpToPx(Theme.topSpacing + 15) + textFieldHeight * 2 + separatorHeight + padding + textFieldHeight + padding;
        if (isTablet()) {
            buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        }
        confirmButton.setLayoutParams(buttonParams);
    }

    /**
     * Checks run in order, and the first failure shows a popup and returns before any request is
     * made. An empty or invalid email is rejected, then an empty mobile. No selected language
     * falls back to "English", the same value the English option carries.
     */
    private void submit() {
        String email = emailField.getText();
        if (email == null || email.isEmpty() || !AppUtils.isValidEmail(email)) {
            App.instance.showErrorPopup(localize("enter_valid_email_error"));
            return;
        }
        String mobile = mobileField.getText();
        if (mobile == null || mobile.isEmpty()) {
            App.instance.showErrorPopup(localize("enter_valid_contact_number_error"));
            return;
        }
        String language = languageSpinner.getFirstSelectedValue();
        if (language == null || language.isEmpty()) {
            language = "English";
        }
        EventBus.publish("SHOW_LOADER");
        // Stored so that leaving the screen mid-request can cancel it.
        pendingRequest = BackendProxy.getInstance().billService.updateEbill(email, mobile, language, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject result) {
                // Cleared before moving to the UI thread, so viewWillDisappear no longer tries to
                // cancel a request that has already answered.
                pendingRequest = null;
                runOnUiThread(() -> handleUpdateResult(result));
            }

            private void handleUpdateResult(JSONObject result) {
                EventBus.publish("HIDE_LOADER");
                String message;
                // Only a response with a "status" key equal to 0 counts as success. Both outcomes
                // use the same popup with different texts.
                if (result == null || !result.has("status") || result.optInt("status") != 0) {
                    message = localize("failed_update_ebill");
                } else {
                    message = localize("ebill_confirmation");
                }
                App.instance.showErrorPopup(message);
            }
        });
    }

    /**
     * Builds the two options with localized names and fixed values. A default is chosen only in
     * kids mode: Arabic if the profile exists and reports Arabic, English otherwise. Outside kids
     * mode, languageValues stays empty.
     */
    private void buildLanguageOptions() {
        languageNames = new JSONArray();
        JSONObject english = new JSONObject();
        JsonUtils.put(english, "name", localize("english"));
        JsonUtils.put(english, "value", "English");
        languageNames.put(english);
        JSONObject arabic = new JSONObject();
        JsonUtils.put(arabic, "name", localize("arabic"));
        JsonUtils.put(arabic, "value", "Arabic");
        languageNames.put(arabic);
        languageValues = new JSONArray();
        if (MenuManager.getInstance().isKidsMode()) {
            ProfileModel profile = BackendProxy.getInstance().accountInfo;
            if (profile != null && profile.isArabic()) {
                languageValues.put(arabic);
            } else {
                languageValues.put(english);
            }
        }
        languageSpinner.bindData(languageNames, languageValues);
    }

    public EbillRegistrationComponent(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        container = new FrameLayout(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setStroke(dpToPx(1), Theme.colors.lineColor);
        bg.setColor(Color.TRANSPARENT);
        bg.setCornerRadius(dpToPx(5));
        container.setBackground(bg);
        addView(container);
        emailField = new ETEditText(context);
        emailField.setPlaceHolder(localize("email_address"));
        // The chained assignment turns off both lines on the email field, because the container's
        // rounded border frames it instead.
        emailField.showBottomLine = emailField.showTopLine = false;
        container.addView(emailField);

        divider = new View(context);
        divider.setBackgroundColor(Theme.colors.lineColor);
        container.addView(divider);

        mobileField = new ETEditText(context);
        mobileField.setPlaceHolder(localize("mobile_number"));
        // Requests the phone keyboard for the mobile field.
        mobileField.getInputText().setInputType(InputType.TYPE_CLASS_PHONE);
        mobileField.showTopLine = mobileField.showBottomLine = false;
        container.addView(mobileField);

        languageSpinner = new SelectorButton(context);
        languageSpinner.setLabel("preferred_language", localize("choose"));
        languageSpinner.setDividers(true, true);
        // Must follow the creation of languageSpinner, because buildLanguageOptions calls bindData
        // on it.
        buildLanguageOptions();
        addView(languageSpinner);

        confirmButton = new ETButton(context);
        confirmButton.setText(localize("confirm"));
        confirmButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent uiComponent) {
                submit();
            }
        });
        addView(confirmButton);
        // Runs after every view is created and added, since it sets params on all of them.
        layoutViews();

        // Prefill the form with the stored contact details
        final ApiClient[] prefillRequest = new ApiClient[1];
        // The one-element array lets the callback compare pendingRequest with its own request. The
        // reference is only known after getContactDetails returns, and the local variable must
        // stay effectively final to be used inside the callback.
        prefillRequest[0] = pendingRequest = BackendProxy.getInstance().billService.getContactDetails(new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject result) {
                // Cleared first, but only while it is still the tracked request, so leaving the
                // screen later does not cancel a finished request.
                if (pendingRequest == prefillRequest[0]) {
                    pendingRequest = null;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null response leaves the form empty. Each field is filled only when
                        // its key is present.
                        if (result == null) return;
                        if(result.has("emailID"))
                        emailField.setText(result.optString("emailID"));
                        if (result.has("ContactNo"))
                            mobileField.setText(result.optString("ContactNo"));
                        if (result.has("PreferLang")) {
                            JSONObject obj;
                            String lang = result.optString("PreferLang");
                            // Any value other than exactly "English", including an empty string,
                            // selects Arabic.
                            if (lang != null && lang.equals("English")) {
                                obj = new JSONObject();
                                JsonUtils.put(obj, "name", localize("english"));
                                JsonUtils.put(obj, "value", "English");
                                languageValues = new JSONArray();
                                languageValues.put(obj);
                            } else {
                                obj = new JSONObject();
                                JsonUtils.put(obj, "name", localize("arabic"));
                                JsonUtils.put(obj, "value", "Arabic");
                                languageValues = new JSONArray();
                                languageValues.put(obj);
                            }
                            // Rebinds the spinner with the same options and the newly chosen
                            // language.
                            languageSpinner.bindData(languageNames, languageValues);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onNavBarClick(int index, JSONObject obj) {
        super.onNavBarClick(index, obj);
        if (index == 0) {
            popComponent(true);
        }
    }

    @Override
    public void viewWillAppear(Boolean temporarily) {
        super.viewWillAppear(temporarily);
        mNavigationView.reset();
        mNavigationView.setTitle(localize("ebill_registration"));
        mNavigationView.showBackButton();
        // Gives the spinner the current navigation view, refreshed on every appearance.
        languageSpinner.mNavigationView = mNavigationView;
    }

    @Override
    public void viewWillDisappear(Boolean temporarily) {
        super.viewWillDisappear(temporarily);
        // Cancels whichever request is still tracked and clears it, so its callback does not
        // update a screen that is leaving.
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }
}
