/*
 * Edits an existing profile by reusing the create-profile form, and turns its submit button into a
 * delete action guarded by an admin PIN popup. bindFieldsToProfile fills the avatar, name and
 * button state from profileModel. Nav bar index 1 runs submitProfileEdits, which validates each
 * field and copies it into profileModel, shows the loader, then queries the profile list. On a
 * non-empty list it calls saveProfile, which checks the new name and calls submitProfileUpdate
 * with a ProfileSaveCallback, and that callback chain ends in ProfileUpdateTask. pendingRequest,
 * pendingUpdateRequest and dobSkipped are shared with those steps, and cancelLoading drops the
 * in-flight requests when the screen disappears.
 */
package app.screens;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.SelectorButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import menu.ProfileModel;
import app.backend.BackendProxy;
import app.backend.ProfileListManager;
import app.callbacks.JsonObjectCallback;
import app.reminder.EventBus;
import app.util2.DateUtils;
import config.Theme;
import app.api.ApiClient;
import util.JsonUtils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileEditScreen extends CreateProfileComponent {
    static final String TAG = ProfileEditScreen.class.getSimpleName();
    protected SelectorButton avatarButton;
    /**
     * Holds the request from sendAllSubscriberUpdates so that cancelLoading can cancel it.
     */
    protected ApiClient pendingUpdateRequest;
    protected String ngamRequiredFieldsMsg;
    /**
     * Set by setNGAMRequiredFieldsMsg and cleared by the next viewWillAppear, so the
     * required-fields popup shows at most once for each call.
     */
    protected boolean showNgamMessage = false;
    /**
     * Receives the profile's name as it was before submitProfileEdits applies any change.
     */
    protected String profileKey;
    /**
     * Becomes true when the user picks "later" in the DOB popup. submitProfileEdits then skips DOB
     * validation, and ProfileUpdateTask puts originalBirthday back after a successful save.
     * viewWillAppear and the popup's positive choice reset it.
     */
    protected boolean dobSkipped = false;
    /**
     * The birthday the profile had when the form was filled, or null; put back on the model after
     * a save that skipped the DOB.
     */
    protected String originalBirthday;

    public ProfileEditScreen(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void setupPinFields() {
        // The PIN and name inputs of the create form are replaced by one button that pushes a
        // ChangePinScreen for the same profileModel.
        avatarButton = new SelectorButton(getContext());
        avatarButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent v) {
                ChangePinScreen pinScreen = new ChangePinScreen(getContext());
                pinScreen.profile = profileModel;
                ProfileEditScreen.this.pushComponent(pinScreen, true);
            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        lp.setMargins(0, dpToPx(50), 0, 0);
        avatarButton.setLayoutParams(lp);

        // Removing these three views from the form does not destroy them; nameField is still
        // filled in bindFieldsToProfile. The button is inserted at index 1, so it follows whatever
        // is first in formContainer.
        formContainer.removeView(pinField);
        formContainer.removeView(confirmPinField);
        formContainer.removeView(nameField);
        formContainer.addView(avatarButton, 1);

        BackendProxy.isEdsMode();
    }

    @Override
    protected void submitProfile() {
        // The submit button is labelled "delete_profile" in bindFieldsToProfile, so submitting
        // here means deleting the profile after a PIN check.
        showAdminPinDialog();
    }

    @Override
    public void cancelLoading() {
        super.cancelLoading();
        // The field is set to null after cancel, so a second cancelLoading does nothing for this
        // request.
        if (pendingUpdateRequest != null) pendingUpdateRequest.cancel();
        pendingUpdateRequest = null;
    }

    @Override
    protected void setupLockRestriction() {
    }

    @Override
    protected void bindFieldsToProfile() {
        super.bindFieldsToProfile();
        // Captured before any edits so that ProfileUpdateTask can restore it when the DOB was
        // skipped.
        originalBirthday = profileModel.getBirthdayOrDefault(true);
        avatarView.setProfileName(profileModel.getName());
        if (BackendProxy.isEdsMode())
            avatarView.setStatusLabel(localize(profileModel.isMainProfile() ? "status_admin" : "status_standard_user"));
        else
            avatarView.setStatusLabel(localize(profileModel.isMainProfile() ? "status_admin" : "status_standard_user"));

        this.avatarButton.setLabel("change_pin_code", "");
        String loginName = profileModel.getLoginName();
        if (loginName != null && !loginName.isEmpty()) {
            nameField.setText(loginName);
        }
        if (profileModel.isMainProfile()) {
            nameField.getInputText().setEnabled(false);
        } else {
            nameField.getInputText().setEnabled(true);
        }

        submitButton.setTextColor(Theme.current.accentColor);
        // Deletion is disabled, and the button dimmed to half opacity, for the main profile and
        // for the profile whose id matches the signed-in account.
        if (profileModel.isMainProfile() || profileModel.getId().equals(BackendProxy.getInstance().accountInfo.getId())) {
            submitButton.setEnabled(false);
            submitButton.setAlpha(0.5f);
        } else {
            submitButton.setEnabled(true);
            submitButton.setAlpha(1.0f);
        }
        submitButton.setText(localize("delete_profile"));
        submitButton.setColors(Theme.current.accentColor, Color.BLACK);
        String urlLogo = profileModel.getLogoUrl();
        // Shows the profile's logo without the kid variant, so "a_kid.png" becomes "a.png".
        if (urlLogo.contains("_kid.png")) {
            urlLogo = urlLogo.replaceAll("_kid.png", ".png");
        }
        avatarView.setSelectedProfileLogo(urlLogo);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
    }

    @Override
    public void onAvatarClicked(View v) {
    }

    /**
     * The entered PIN is accepted when isSelectedProfile returns true for it. The delete request
     * is then sent, the listener is notified and the screen is popped straight away; the delete
     * callback does nothing with the response. A wrong PIN shows "pincode_error" and leaves the
     * screen open.
     */
    protected void showAdminPinDialog() {
        PopupManager.getInstance().show(PopupFactory.createInputPopup(getContext())
                .setTextsWithCancel(localize("enter_admin_pin_code"), localize("ok"), localize("cancel"))
                .setListener(new PopupFactory.PopupListener() {
                    @Override
                    public void onPositive(PopupFactory.BasePopup popup) {
                        String input = popup.getInputText();
                        if (BackendProxy.getInstance().profileListManager.isSelectedProfile(input)) {
                            BackendProxy.getInstance().profileListManager.deleteProfile(profileModel.getId(), new JsonObjectCallback() {
                                @Override
                                public void onResult(final JSONObject response) {
                                }
                            });
                            if (ProfileEditScreen.this.createListener != null) {
                                ProfileEditScreen.this.createListener.onProfileCreated();
                            }
                            ProfileEditScreen.this.popComponent(true);
                        } else {
                            ProfileEditScreen.this.showErrorPopup("pincode_error");
                        }
                    }

                    @Override
                    public void onNegative(PopupFactory.BasePopup popup) {
                    }
                }).showAnimated());
    }

    @Override
    public void onNavBarClick(int index, JSONObject newValue) {
        // For index 0, a VIP main profile that is missing its nationality, birthday or gender gets
        // a popup. The method then returns before super, so the inherited handling of that button
        // does not run.
        if (index == 0) {
            BackendProxy backend = BackendProxy.getInstance();
            ProfileModel profile = this.profileModel;
            if (profile != null) {
                String nationality = profile.getNationalityOrNull();
                String birthDate = profile.getBirthdayOrDefault(true);
                String gender = profile.getGenderOrDefault(true);
                boolean missing = nationality == null || birthDate == null || gender == null;
                if (backend.isVipUser() && profile.isMainProfile() && missing) {
                    App.instance.showPopup(localize("ngam_fields_are_required"), true);
                    return;
                }
            }
        }
        super.onNavBarClick(index, newValue);
        // Index 1 runs the inherited handling first, then starts the save.
        if (index == 1) {
            submitProfileEdits();
        }
    }

    protected void saveProfile() {
        if (profileModel == null) {
            // Hides the loader that submitProfileEdits showed, since no save will follow.
            EventBus.publish("HIDE_LOADER");
            return;
        }
        String newName = avatarView.getProfileName();
        String oldName = profileModel.getName();
        // The comparison ignores case, so renaming "Anna" to "anna" skips the check for a taken
        // name.
        if (newName != null && !newName.equalsIgnoreCase(oldName)) {
            if (BackendProxy.getInstance().profileListManager.hasProfileName(newName)) {
                showErrorPopup("username_taken");
                return;
            }
        }
        // The name is written to the model before the request; ProfileUpdateTask restores oldName
        // if the save fails.
        profileModel.setName(newName);
        ProfileListManager profileManager = BackendProxy.getInstance().profileListManager;
        submitProfileUpdate(new ProfileSaveCallback(this, profileManager, oldName));
    }

    protected void submitProfileEdits() {
        ProfileModel currentProfile = profileModel;
        if (currentProfile == null) return;

        this.profileKey = currentProfile.getName();
        String newProfileName = avatarView.getProfileName();
        // Outside EDS mode, this flag is what makes DOB and gender required; nationality is
        // required when this flag is set or in EDS mode.
        boolean isMainUser = BackendProxy.getInstance().isVipUser() && profileModel.isMainProfile();
        ProfileListManager profileManager = BackendProxy.getInstance().profileListManager;

        // Validation and copying are interleaved, so any return below happens after the earlier
        // fields were already written into profileModel.
        if (newProfileName == null || newProfileName.isEmpty()) {
            showErrorPopup(localize("name_required"));
            return;
        }
        if (BackendProxy.isEdsMode()) {
            // EDS names must be 4 to 64 characters inclusive, so "Bob" is rejected. The DOB is
            // then checked unless it was skipped; validateDob shows its own popup.
            if (newProfileName.length() < 4 || newProfileName.length() > 64) {
                showErrorPopup("profile_name_desc");
                return;
            }
            if (!this.dobSkipped && !validateDob(this.ageField.getFirstSelectedValue())) {
                return;
            }
        }

        String lang;
        if (BackendProxy.isEdsMode()) {
            lang = uiLanguageField.getFirstSelectedValue();
            if (lang != null) {
                profileModel.setLanguageCode(lang);
            }
        } else {
            lang = uiLanguageField.getFirstSelectedValue();
            if (lang != null) {
                profileModel.setLanguageCode(lang);
            }
        }

        if (BackendProxy.isEdsMode()) {
            String ageValue = this.ageField.getFirstSelectedValue();
            // With no age selected, EDS mode removes the birthday key from accountData. Outside
            // EDS mode the previous birthday is kept unless isMainUser requires one.
            if (ageValue == null) {
                profileModel.accountData.remove("birthday");
            } else {
                profileModel.setBirthday(ageValue);
            }
        } else {
            String ageValue = this.ageField.getFirstSelectedValue();
            if (ageValue == null) {
                if (isMainUser) {
                    showErrorPopup("dob_is_required");
                    return;
                }
            } else {
                profileModel.setBirthday(ageValue);
            }
        }

        String gender = genderField.getFirstSelectedValue();
        if (gender != null) {
            profileModel.setGender(gender);
        } else if (isMainUser) {
            showErrorPopup("gender_is_required");
            return;
        }

        String selectedRole = typeField.getFirstSelectedValue();
        String logoUrl = profileModel.getLogoUrl();
        // Roles "3" and "4" use the kid logo. A non-parent profile gets "_kid" inserted before
        // ".png", so "a.png" becomes "a_kid.png"; this needs ".png" in the URL, because insert at
        // index -1 throws. A parent profile moved to any other role has "_kid" removed.
        if (!profileModel.isParentRole()) {
            if (logoUrl != null && selectedRole != null && !logoUrl.contains("_kid")) {
                if (selectedRole.equals("4") || selectedRole.equals("3")) {
                    logoUrl = new StringBuilder(logoUrl).insert(logoUrl.indexOf(".png"), "_kid").toString();
                }
            }
        } else if (logoUrl != null && selectedRole != null && logoUrl.contains("_kid")) {
            if (!selectedRole.equals("4") && !selectedRole.equals("3")) {
                logoUrl = logoUrl.replace("_kid", "");
            }
        }
        if (selectedRole != null) {
            profileModel.setFamilyRole(selectedRole);
        }
        if (logoUrl != null) {
            profileModel.setLogoUrl(logoUrl);
        }

        // The quota is set only for non-main profiles. A selected "5" is stored as "500", while
        // "-1" is stored unchanged. A non-numeric value makes parseInt throw.
        if (!profileModel.isMainProfile()) {
            String quotaValue = quotaField.getFirstSelectedValue();
            if (quotaValue != null) {
                int quotaInt = Integer.parseInt(quotaValue);
                if (quotaInt != -1) {
                    quotaInt *= 100;
                }
                profileModel.setQuota(String.valueOf(quotaInt));
            }
        } else {
            quotaField.errorMessage = localize("admin_quota_restriction");
        }

        String rating = ratingField.getFirstSelectedValue();
        if (rating != null) {
            profileModel.setLevels(rating);
        }

        String needConfirm = ondemandPinField.getFirstSelectedValue();
        if (needConfirm != null) {
            profileModel.setNeedSubscriberConfirmFlag(needConfirm);
        }

        String nationality = nationalityField.getFirstSelectedValue();
        if (nationality != null) {
            profileModel.setNationality(nationality);
        } else if (isMainUser || BackendProxy.isEdsMode()) {
            showErrorPopup("nationality_is_required");
            return;
        }

        String location = cityField.getFirstSelectedValue();
        // An empty city counts as missing, but it blocks the save only in EDS mode.
        if (location != null && !location.isEmpty()) {
            profileModel.setLocation(location);
        } else if (BackendProxy.isEdsMode()) {
            showErrorPopup("location_is_required");
            return;
        }

        String loginPin = loginPinField.getFirstSelectedValue();
        if (loginPin != null) {
            profileModel.setProfilePinEnable(loginPin);
        }
        String infobar = infobarTimeoutField.getFirstSelectedValue();
        if (infobar != null) {
            profileModel.setInfobar(infobar);
        }
        String audio1 = audioLang1Field.getFirstSelectedValue();
        if (audio1 != null) {
            profileModel.setAudio1(audio1);
        }
        String audio2 = audioLang2Field.getFirstSelectedValue();
        if (audio2 != null) {
            profileModel.setAudio2(audio2);
        }
        String sub1 = subtitleLang1Field.getFirstSelectedValue();
        if (sub1 != null) {
            profileModel.setSubtitles1(sub1);
        }
        String sub2 = subtitleLang2Field.getFirstSelectedValue();
        if (sub2 != null) {
            profileModel.setSubtitles2(sub2);
        }

        JSONArray lockedChannels = lockChannelsField.getSelectedItems();
        if (lockedChannels != null && lockedChannels.length() >= 0) {
            // Up to 300 channels are accepted; 301 shows the limit popup and stops the save.
            if (lockedChannels.length() > 300) {
                showErrorPopup("reached_max_lock");
                return;
            }
            profileModel.setLockedChannels(lockedChannels);
        }

        JSONArray disabledChannels = editChannelsField.getSelectedItems();
        if (disabledChannels != null && disabledChannels.length() >= 0) {
            if (disabledChannels.length() > 300) {
                showErrorPopup("reached_max_hide");
                return;
            }
            profileModel.setDisabledChannels(disabledChannels);
        }

        // The loader appears only after every validation step has passed.
        EventBus.publish("SHOW_LOADER");
        EventBus.publish("CLOSE_KEYBOARD");

        String defaultVal = defaultUserField.getFirstSelectedValue();
        if (defaultVal != null) {
            // A "1" makes this profile the default. Any other value sends sendSetDefaultProfile
            // with true, but only when this is the current profile; either request is kept in
            // pendingSubscription.
            if (defaultVal.equals("1")) {
                pendingSubscription = BackendProxy.getInstance().profileListManager.setDefaultProfile(profileModel, new JsonObjectCallback() {
                    @Override
                    public void onResult(JSONObject response) {
                    }
                });
            } else if (profileModel.isCurrentProfile()) {
                pendingSubscription = BackendProxy.getInstance().profileListManager.sendSetDefaultProfile(profileModel, new JsonObjectCallback() {
                    @Override
                    public void onResult(final JSONObject response) {
                    }
                }, true);
            }
        }

        String sendSms = sendSmsField.getFirstSelectedValue();
        // These flags are set only when JsonUtils.isNumeric accepts the value, so Integer.valueOf
        // gets numeric text.
        if (sendSms != null && JsonUtils.isNumeric(sendSms)) {
            profileModel.setSendSmsToAdmin(Integer.valueOf(sendSms));
        }
        String sendEmail = sendEmailField.getFirstSelectedValue();
        if (sendEmail != null && JsonUtils.isNumeric(sendEmail)) {
            profileModel.setSendEmailToAdmin(Integer.valueOf(sendEmail));
        }

        pendingRequest = profileManager.queryProfiles(new JsonObjectCallback() {
            @Override
            public void onResult(final JSONObject response) {
                // The reference is cleared before the UI work is posted, so a later cancelLoading
                // no longer targets this completed query.
                ProfileEditScreen.this.pendingRequest = null;
                ProfileEditScreen.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The save continues only when the response holds a non-empty
                        // "profilelist" array; a null or empty reply shows "edit_failed".
                        if (response != null && response.has("profilelist") && response.optJSONArray("profilelist") != null && response.optJSONArray("profilelist").length() > 0) {
                            ProfileEditScreen.this.saveProfile();
                        } else {
                            ProfileEditScreen.this.showErrorPopup("edit_failed");
                        }
                    }
                });
            }
        });
    }

    protected boolean validateDob(String dob) {
        // An invalid date shows the DOB popup and stops the caller; the popup's buttons decide
        // whether the save is retried.
        if (!DateUtils.isRealDate(dob)) {
            showDobPopup();
            return false;
        }
        return true;
    }

    protected void showDobPopup() {
        PopupManager.getInstance().show(PopupFactory.createDualButtonPopup(getContext())
                .setTextsWithCancel(localize("update_DOB"), localize("ok"), localize("not_now_later"))
                .setListener(new PopupFactory.PopupListener() {
                    @Override
                    public void onPositive(PopupFactory.BasePopup popup) {
                        // Scrolls so the age field sits 30 dp below the top, preselects "19700101"
                        // and opens the picker. The user then submits again.
                        ProfileEditScreen.this.scrollView.smoothScrollTo(0, (int) ProfileEditScreen.this.ageField.getY() - ProfileEditScreen.this.dpToPx(30));
                        ProfileEditScreen.this.ageField.setupDefaultValueIndex("19700101");
                        ProfileEditScreen.this.ageField.openPicker();
                        ProfileEditScreen.this.dobSkipped = false;
                    }

                    @Override
                    public void onNegative(PopupFactory.BasePopup popup) {
                        // Empties the age picker, labels it "None" and resubmits at once;
                        // dobSkipped now makes submitProfileEdits skip validateDob.
                        ProfileEditScreen.this.ageField.bindData(new JSONArray(), null);
                        ProfileEditScreen.this.ageField.setLabel("age", "None");
                        ProfileEditScreen.this.dobSkipped = true;
                        ProfileEditScreen.this.submitProfileEdits();
                    }
                }).showAnimated());
    }

    /**
     * Call this before the screen appears; viewWillAppear consumes the flag.
     */
    public void setNGAMRequiredFieldsMsg(String msg) {
        this.showNgamMessage = true;
        this.ngamRequiredFieldsMsg = msg;
    }

    protected void submitProfileUpdate(JsonObjectCallback callback) {
        ProfileListManager profileManager = BackendProxy.getInstance().profileListManager;
        profileManager.getProfileList().size();
        JSONArray lockedChannels = profileModel.getLockedChannels();
        JSONArray disabledChannels = profileModel.getDisabledChannels();
        // Only the main profile with locked or hidden channels needs the subscriber update
        if (profileModel.isMainProfile() && (lockedChannels != null && lockedChannels.length() != 0 || disabledChannels != null && disabledChannels.length() != 0)) {
            // The callback receives the subscriber-update response. Otherwise it is called
            // synchronously with null, and ProfileSaveCallback ignores the value either way.
            pendingUpdateRequest = profileManager.sendAllSubscriberUpdates(callback);
            return;
        }
        if (callback != null) {
            callback.onResult(null);
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        // Each appearance starts with the DOB unskipped.
        this.dobSkipped = false;
        mNavigationView.resetButtons();
        mNavigationView.showBackButton();
        mNavigationView.showRightButton(localize("done"));
        mNavigationView.setTitle(localize("edit_profile"));
        // If the signed-in account is not the main profile, the on-demand PIN row carries the
        // "admin_restriction" message.
        if (!BackendProxy.getInstance().accountInfo.isMainProfile()) {
            ondemandPinField.errorMessage = localize("admin_restriction");
        }
        ondemandPinField.sortable = true;
        defaultUserField.sortable = true;
        loginPinField.sortable = true;
        loginPinField.searchable = true;

        if (this.showNgamMessage) {
            this.showNgamMessage = false;
            App.instance.showPopup(this.localize("ngam_fields_are_required"), true);
        }
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
        // Cancels any in-flight query or subscriber update when the screen goes away.
        this.cancelLoading();
    }
}
