/*
 * Shows the account's profiles in a RecyclerView, horizontal on tablets and vertical on phones,
 * and gates logging in, creating and editing profiles behind PIN popups. A login tap runs through
 * onItemClick, performProfileLogin, loginProfile, beginLogin and requestLogin, whose
 * ProfileLoginCallback ends in onProfileLoginSuccess or showLoginError. An edit request runs
 * through selectProfile and showPinDialog, whose PinConfirmListener chain ends in
 * openProfileEditor or showChangeDefaultPinDialog. The selectedProfile, pinRequest and loadRequest
 * fields are shared with those helper classes. The global loader is driven through SHOW_LOADER and
 * HIDE_LOADER events alongside a local overlay.
 */
package app.ui.rows;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.activities.MainController;
import ae.quavivik.elifeon.backend.services.ServiceFactory;
import ae.quavivik.elifeon.components.ETButton;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.components.universe.ItemTouchDetector;
import ae.quavivik.elifeon.middleware.playerServices.DownloadManager;
import ae.quavivik.elifeon.player.PlaybackView;
import ae.quavivik.elifeon.views.common.ChangePinView;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.huawei.phone.elife.R;

import app.api.ApiClient;
import app.backend.BackendProxy;
import app.backend.PageTracker;
import app.backend.ProfileListManager;
import app.backend.RollMessageService;
import app.callbacks.JsonObjectCallback;
import util.JsonUtils;
import app.message.BaseComponent;
import app.message.MessagesContainerView;
import app.message.MessagesListView;
import app.reminder.EventBus;
import app.screens.ContentLayoutView;
import app.screens.CreateProfileComponent;
import app.screens.ProfileDetailScreen;
import app.screens.ProfileEditScreen;
import app.util.Logger;
import app.util.PrefsHelper;
import app.util2.Md5Codes;
import config.Theme;
import menu.MenuManager;
import menu.ProfileModel;
import message.FileMessageDatabase;
import ui.loading.ProcessingSpinner;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfilesView extends UIComponent implements CreateProfileComponent.ProfileCreateListener {
    /**
     * Set to this in init and used as the create screen's listener in addNewProfile, so
     * onProfileCreated redraws the list.
     */
    private ProfilesView owner;
    private FrameLayout profilesContainer;
    private RecyclerView profilesList;
    private LinearLayoutManager layoutManager;
    public final String tag = this.getClass().getSimpleName();
    /**
     * Profile targeted by the edit flows. It is set by onItemClick, onNavBarClick and
     * addNewProfile, and read by PinVerifyRunnable and by the change-PIN result to pick what the
     * editor opens.
     */
    ProfileModel selectedProfile;
    private ETButton logoutButton;
    private FrameLayout loadingOverlay;
    private ProcessingSpinner loader;
    private BaseComponent settingsView;
    private IconButton addProfileButton;
    private AddProfileAdapter phoneAdapter;
    private ProfileListAdapter tabletAdapter;
    /**
     * When true, taps pick a profile to edit instead of logging in, the nav bar is in edit mode,
     * and a fresh appearance in EDS mode refetches profiles first.
     */
    public boolean editing;
    private UnreadMessagesView notificationButton;
    /**
     * In-flight queryProfiles request from refreshProfiles; it is cleared on its result and
     * cancelled by cancelLoading.
     */
    private ApiClient loadRequest;

    public ProfilesView(@NonNull Context context) {
        super(context);
    }

    /**
     * Kept as a field so viewWillAppear can reattach it after viewWillDisappear removed it.
     */
    KeyboardListener keyboardListener;

    /**
     * Only a main account gets the right-hand edit button, and onNavBarClick index 1 handles its
     * tap. The local variable shadows the selectedProfile field and leaves it unchanged.
     */
    private void updateNavigationBar() {
        ProfileModel selectedProfile = BackendProxy.getInstance().accountInfo;
        if (selectedProfile != null && selectedProfile.isMainProfile()) {
            mNavigationView.showRightButton(localize("edit"));
        } else
            mNavigationView.hideRightButton();
    }

    /**
     * Asks for a PIN before editing. The prompt reads current_pin_code when selectedProfile is the
     * logged-in user and the admin prompt otherwise. Confirmation goes to PinConfirmListener,
     * which checks the PIN with the backend.
     */
    private void showPinDialog() {

        final ProfilesView owner = this;

        String pinMessage = localize("enter_admin_pin_code");

        if (selectedProfile != null) {
            String profileId = selectedProfile.getId();

            if (MenuManager.getInstance().isCurrentUser(profileId))
                pinMessage = localize("current_pin_code");
        }

        PopupManager.getInstance().show(PopupFactory.createInputPopup(this.getContext())
                .setMessageWithButtons(pinMessage, localize("ok"), localize("cancel"))
                .setListener(new PinConfirmListener(owner))
                .build());
    }

    /**
     * Always redraws the list, then offers profile creation only while the ngam step is 1. Confirm
     * and dismiss both move the step to 2 and record the prompt date, so the offer is not repeated
     * once answered.
     */
    private void maybeShowCreateProfilePrompt() {
        displayLoadedProfiles();

        String title = localize("ngam_step_2_message");
        String createLabel = localize("create_profile_caps");
        String cancelLabel = localize("no_thanks");
        final ProfilesView self = this;

        int ngamStep = App.instance.getNgamStep();

        if (ngamStep == 1) {
            PopupManager.getInstance().queuePopup(PopupFactory.createConfirmPopup(this.getContext())
                    .setListener(new PopupFactory.PopupListener() {
                        @Override
                        public void onConfirm(PopupFactory.BasePopup popup) {
                            App.instance.setNgamStep(2);
                            self.addNewProfile();

                            BackendProxy.getInstance().playRecordReporter.setLastPromptDate(new Date());

                        }

                        @Override
                        public void onDismiss(PopupFactory.BasePopup popup) {
                            App.instance.setNgamStep(2);
                            BackendProxy.getInstance().playRecordReporter.setLastPromptDate(new Date());
                        }
                    })
                    .setMessageWithButtons(title, createLabel, cancelLabel), true);

        }
    }

    /**
     * True only on phones, in EDS mode, with an account logged in. init reads it once to decide
     * whether the unread-messages button exists at all.
     */
    protected boolean showsNotificationButton() {
        return !isTablet() && BackendProxy.isEdsMode() && BackendProxy.getInstance().accountInfo != null;
    }

    /**
     * Creates the overlay lazily on first use; hideLoader does nothing until this has run once.
     */
    public void showLoader() {

        if (loadingOverlay == null)
            createLoadingOverlay();

        loadingOverlay.setVisibility(VISIBLE);
        loader.startSpinning();
    }

    /**
     * Called after an EDS login to offer a change to how the account profile is protected, with a
     * state chosen from whether it is the current profile and from its PIN flag. Example: a
     * profile that is not current with flag "0" gives state 3; the current profile with flag "0",
     * or any flag other than "0" or "1", gives state 0 and no popup.
     */
    protected void showModifyProfilePrompt() {

        final ProfileModel accountInfo = BackendProxy.getInstance().accountInfo;

        if (accountInfo != null) {
            boolean defaultProfileSelected = accountInfo.isCurrentProfile();
            String enablePassword = accountInfo.getProfilePinEnable();

            final int state;

            if (defaultProfileSelected && enablePassword.equals("1")) {
                state = 1;
            } else if (!defaultProfileSelected && enablePassword.equals("1")) {
                state = 2;
            } else if (!defaultProfileSelected && enablePassword.equals("0")) {
                state = 3;
            } else {
                state = 0;
            }

            if (state != 0) {
                // Keys run from modify_profile_text_1 to modify_profile_text_3, one per state.
                String message = localize("modify_profile_text_" + state);

                PopupManager.getInstance().show(PopupFactory.createInputPopup(this.getContext())
                        .setMessageWithButtons(message, localize("ok"), localize("cancel"))
                        .setListener(new PopupFactory.PopupListener() {
                            @Override
                            public void onConfirm(PopupFactory.BasePopup popup) {
                                String enteredPin = popup.getInputText();
                                // The entered PIN is checked with
                                // profileListManager.isSelectedProfile before any change is sent.
                                boolean pinCorrect = BackendProxy.getInstance().profileListManager.isSelectedProfile(enteredPin);
                                if (pinCorrect) {
                                    switch (state) {
                                        case 1: {
                                            // The flag is changed before the request and set back
                                            // to "1" if the edit fails (a null result or a nonzero
                                            // retcode), so the model follows the server.
                                            accountInfo.setProfilePinEnable("0");
                                            BackendProxy.getInstance().profileListManager.editProfile(accountInfo, new JsonObjectCallback() {
                                                @Override
                                                public void onResult(JSONObject result) {
                                                    if (result == null || JsonUtils.getInt(result, "retcode") != 0)
                                                        accountInfo.setProfilePinEnable("1");
                                                }
                                            });
                                        }
                                        break;
                                        case 2: {
                                            // Same optimistic disable as state 1, followed by
                                            // making this profile the default; the result of the
                                            // default request is ignored.
                                            accountInfo.setProfilePinEnable("0");
                                            BackendProxy.getInstance().profileListManager.editProfile(accountInfo, new JsonObjectCallback() {
                                                @Override
                                                public void onResult(JSONObject result) {
                                                    if (result == null || JsonUtils.getInt(result, "retcode") != 0)
                                                        accountInfo.setProfilePinEnable("1");
                                                }
                                            });
                                            BackendProxy.getInstance().profileListManager.setDefaultProfile(accountInfo, new JsonObjectCallback() {
                                                @Override
                                                public void onResult(JSONObject result) {

                                                }
                                            });
                                        }
                                        break;
                                        case 3: {
                                            // Only makes the profile the default; its PIN flag is
                                            // left as it is.
                                            BackendProxy.getInstance().profileListManager.setDefaultProfile(accountInfo, new JsonObjectCallback() {
                                                @Override
                                                public void onResult(JSONObject result) {

                                                }
                                            });
                                        }
                                        break;
                                    }
                                } else {
                                    showErrorDialog("pincode_error");
                                }
                            }

                            @Override
                            public void onDismiss(PopupFactory.BasePopup popup) {

                            }
                        })
                        .build());
            }
        }
    }

    /**
     * Maps known backend codes to localized keys, with login_error for any other code, including
     * the -1 used for a null result. The popup is posted 50 ms later and then forced onto the UI
     * thread.
     */
    protected void showLoginError(int errorCode) {
        String errorString = localize("login_error");

        switch (errorCode) {
            case 145020015:
                errorString = localize("error_145020015");
                break;
            case 10452:
                errorString = localize("user_query_playlist_error");
                break;
            case 1441:
                errorString = localize("query_playlist_content_error");
                break;
            case 5:
                errorString = localize("pincode_error");
                break;
            case 67174404:
                errorString = localize("error_67174404");
                break;
            case 2019:
                errorString = localize("create_playlist_error");
                break;
            default:
                errorString = localize("login_error");
                break;
        }

        final String finalErrorString = errorString;

        final ProfilesView self = this;

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                self.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        App.instance.showErrorPopup(finalErrorString);
                    }
                });
            }
        };

        postDelayed(r, 50);
    }

    /**
     * Sizes the tablet container to at most four 130 dp cells. Example: 2 profiles give 260 dp; a
     * null array or 4 or more profiles give 520 dp; an empty array gives 0.
     */
    protected void resizeProfileContainer() {
        JSONArray profiles = BackendProxy.getInstance().profileListManager.getProfileArray();

        int cellCount = 4;

        if (profiles != null && profiles.length() < 4)
            cellCount = profiles.length();

        int containerWidth = cellCount * dpToPx(130);

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(containerWidth, dpToPx(165));
        containerParams.gravity = Gravity.CENTER_HORIZONTAL;
        containerParams.setMargins(0, dpToPx(100), 0, 0);

        profilesContainer.setLayoutParams(containerParams);
    }

    /**
     * Shows the unread count from FileMessageDatabase when the button applies, and otherwise hides
     * an existing button. The button is null when init skipped it.
     */
    protected void updateNotificationBadge() {
        if (showsNotificationButton() && notificationButton != null) {
            int count = FileMessageDatabase.getInstance().getUnreadCount();
            notificationButton.setNotificationValue(count);
        } else {
            if (notificationButton != null) {
                notificationButton.setVisibility(GONE);
            }
        }
    }

    /**
     * Cancels a pending profile refresh and hides the overlay. viewWillDisappear calls this unless
     * the view is being recreated.
     */
    @Override
    public void cancelLoading() {
        super.cancelLoading();

        if (loadRequest != null) {
            loadRequest.cancel();
            loadRequest = null;
        }

        hideLoader();
    }

    /**
     * Called by the create and edit screens through createListener; redraws from the manager's
     * current profile array.
     */
    @Override
    public void onProfileCreated() {
        JSONArray profiles = BackendProxy.getInstance().profileListManager.getProfileArray();
        displayProfiles(profiles);
    }

    /**
     * Looks the profile up by id in profileListManager, and an unknown id sends no login. Before
     * the request it cancels the app timer and clears the service map. The passed callback only
     * reaches ProfileLoginCallback as its listener, which LoginResultRunnable uses for non-success
     * results.
     */
    protected void requestLogin(JSONObject profileData, String pincode, boolean b, boolean userObtained, JSONObject context, JsonObjectCallback callback) {

        final String profileId = JsonUtils.getString(profileData, "id");
        ProfileModel profile = BackendProxy.getInstance().profileListManager.findProfileById(profileId);
        ProfileModel accountInfo;

        if (profile != null) {
            EventBus.publish("SHOW_LOADER");
            App.instance.cancelTimer();

            if (BackendProxy.isEdsMode()) {
                accountInfo = BackendProxy.getInstance().accountInfo;
            }

            ServiceFactory.clearServicesMap();

            BackendProxy.getInstance().contentService.login(profile, pincode, b, new ProfileLoginCallback(this, callback, profile));
        }
    }

    /**
     * Builds the layout: the container and list, an optional unread-messages button, the tablet
     * add-profile button or the phone margins, and the logout button. It then wires list taps and
     * keyboard handling.
     */
    @Override
    protected void init(Context context) {
        super.init(context);

        profilesContainer = new FrameLayout(context);
        owner = this;

        FrameLayout.LayoutParams params;

        addView(profilesContainer);

        // The button exists only when showsNotificationButton holds at build time, so later code
        // must null-check it.
        if (showsNotificationButton()) {
            notificationButton = new UnreadMessagesView(context);
            profilesContainer.addView(notificationButton);

            notificationButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The unread button opens the messages view through openOptions.
                    openOptions();
                }
            });
        }

        profilesList = new RecyclerView(context);
        profilesContainer.addView(profilesList);

        // Tablets lay profiles out horizontally, reversed for Arabic so the first profile sits on
        // the right.
        if (isTablet()) {
            resizeProfileContainer();

            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

            if (isArabic())
                layoutManager.setReverseLayout(true);
            else
                layoutManager.setReverseLayout(false);

            params = new FrameLayout.LayoutParams(dpToPx(85), dpToPx(85));
            params.gravity = Gravity.CENTER;

            addProfileButton = new IconButton(context);
            addProfileButton.setLayoutParams(params);
            addProfileButton.setIconLayout(LayoutParams.MATCH_PARENT, dpToPx(65), LinearLayout.VERTICAL);
            addProfileButton.setIcon(R.drawable.profileadd, R.drawable.profileadd);
            addProfileButton.setLabelText(localize("new_profile"), 20);

            // The add button is shown outside EDS mode, or in EDS mode only for a main account;
            // its tap listener is wired either way.
            if (!BackendProxy.isEdsMode() || (BackendProxy.getInstance().accountInfo != null && BackendProxy.getInstance().accountInfo.isMainProfile())) {
                addView(addProfileButton);
            }

            addProfileButton.setOnTapListener(new IconButton.TapListener() {
                @Override
                public void onTap(UIComponent component) {
                    addNewProfile();
                }
            });
        } else {
            layoutManager = new LinearLayoutManager(context);

            // On phones with the unread button, the button takes the top 70 dp and the list starts
            // below it. The container spans from the nav bar to 70 dp above the bottom, leaving
            // room for the logout button.
            if (showsNotificationButton()) {
                params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(70));
                notificationButton.setLayoutParams(params);

                int containerMargin = dpToPx(20);

                params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                params.setMargins(containerMargin, dpToPx(70), containerMargin, 0);
                profilesList.setLayoutParams(params);

                params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                // The container keeps its sides flush here because the list inside carries the 20
                // dp side margins.
                params.setMargins(0, dpToPx(Theme.navBarHeight), 0, dpToPx(70));
            } else {
                params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                // Without the unread button, the container itself carries the 20 dp side margins.
                params.setMargins(dpToPx(20), dpToPx(Theme.navBarHeight), dpToPx(20), dpToPx(70));
            }

            profilesContainer.setLayoutParams(params);
        }

        logoutButton = new ETButton(context);

        // On tablets the logout button matches the widest profile container, four 130 dp cells.
        if (isTablet()) {
            params = new FrameLayout.LayoutParams(dpToPx(130) * 4, dpToPx(50));
        } else {
            params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(50));
        }

        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.setMargins(dpToPx(20), 0, dpToPx(20), dpToPx(10));
        logoutButton.setLayoutParams(params);
        logoutButton.setText(localize("logout"));

        addView(logoutButton);

        logoutButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent component) {
                // Logs out on the backend first, then broadcasts LOGOUT for the rest of the app.
                BackendProxy.getInstance().logout(null);
                EventBus.publish("LOGOUT");
            }
        });

        profilesList.setLayoutManager(layoutManager);
        // Item taps are detected by ItemTouchDetector; long presses do nothing.
        profilesList.addOnItemTouchListener(new ItemTouchDetector(context, profilesList, new ItemTouchDetector.ItemListener() {
            @Override
            public void onItemLongPress(View view, int position) {

            }

            @Override
            public void onItemClick(View view, int position) {
                // Every list item view is cast to ProfileItemView to read the profile JSON it
                // shows.
                JSONObject profileData = ((ProfileItemView) view).getData();
                ProfileListManager profileManager = BackendProxy.getInstance().profileListManager;

                // A placeholder item flagged isCreateProfileButton starts profile creation instead
                // of a login.
                if (profileData != null && profileData.optBoolean("isCreateProfileButton")) {
                    addNewProfile();
                    return;
                }


                if (profileData != null && !editing) {
                    String id = profileData.optString("id");

                    // If user doesn't want to edit profiles, check if it's the currently selected profile
                    if (!MenuManager.getInstance().isCurrentUser(id)) {
                        // The profile is looked up by the same id and read in the condition below
                        // and in the PIN popup.
                        final ProfileModel profile = BackendProxy.getInstance().profileListManager.findProfileById(JsonUtils.getString(profileData, "id"));

                        String lastKidLoggedIn = PrefsHelper.getStringPref("last_kid_logged_in");
                        // An extra admin PIN is required in two cases. One is when
                        // kids_user_logged is set and last_kid_logged_in differs from the tapped
                        // id. The other is when admin_last_login exists and is false and the
                        // tapped profile is not parent-role. onProfileLoginSuccess writes these
                        // prefs.
                        if ((PrefsHelper.getBooleanPref("kids_user_logged") && (lastKidLoggedIn == null || !lastKidLoggedIn.equals(JsonUtils.getString(profileData, "id")))) || (PrefsHelper.hasPref("admin_last_login") && !PrefsHelper.getBooleanPref("admin_last_login") && !profile.isParentRole())) {

                            PopupManager.getInstance().show(PopupFactory.createInputPopup(ProfilesView.this.getContext())
                                    .setMessageWithButtons(localize("enter_admin_pin_code_after_sub_profile"), localize("ok"), localize("cancel"))
                                    .setListener(new PopupFactory.PopupListener() {
                                        @Override
                                        public void onConfirm(PopupFactory.BasePopup popup) {
                                            String enteredPin = popup.getInputText();

                                            // Both branches run the same isSelectedProfile check,
                                            // and on success the profile's own PIN step in
                                            // performProfileLogin still follows.
                                            if (profile.isMainProfile()) {
                                                boolean isCorrectPin = BackendProxy.getInstance().profileListManager.isSelectedProfile(enteredPin);

                                                if (isCorrectPin) {
                                                    performProfileLogin(profileData);
                                                } else {
                                                    showErrorDialog("pincode_error");
                                                }

                                            } else {
                                                if (BackendProxy.getInstance().profileListManager.isSelectedProfile(enteredPin))
                                                    performProfileLogin(profileData);
                                                else
                                                    showErrorDialog("pincode_error");
                                            }
                                        }

                                        @Override
                                        public void onDismiss(PopupFactory.BasePopup popup) {

                                        }
                                    })
                                    .build());
                        } else {
                            // Without the extra check, the tap goes straight to the profile's own
                            // PIN step.
                            performProfileLogin(profileData);
                        }

                        return;
                    }

                    // Tapping the current user's own profile outside edit mode leads into the edit
                    // flow below.
                    selectedProfile = profileManager.findProfileById(profileData.optString("id"));

                    // Not found, or a restricted profile
                    if (selectedProfile == null || selectedProfile.isParentRole()) {
                        showAdminRestriction("admin_restriction");
                        return;
                    }
                } else {
                    // In edit mode the profile comes from the adapter by position, and the phone
                    // branch bounds-checks the position first. With editing off and no profile
                    // data, the tap is ignored.
                    if (isTablet() && editing) {
                        String profileId = tabletAdapter.getProfileIdAt(position);

                        selectedProfile = profileManager.findProfileById(profileId);

                        // An id the manager no longer knows leaves the tap unhandled.
                        if (selectedProfile == null)
                            return;
                    } else if ((editing) && (position < phoneAdapter.getItemCount())) {
                        String profileId = phoneAdapter.getProfileIdAt(position);

                        selectedProfile = profileManager.findProfileById(profileId);

                        if (selectedProfile == null) {
                            return;
                        }
                    } else {
                        return;
                    }
                }

                // Reached only with selectedProfile set: either the current user's profile outside
                // edit mode, or the profile being edited.
                selectProfile(selectedProfile);
            }
        }));

        // While the keyboard is up, the logout button is hidden and the container's bottom margin
        // is dropped to use the space. Hiding the keyboard restores the 70 dp margin and shows the
        // button again after 100 ms. Side margins are 0 with the unread button and 20 dp without.
        keyboardListener = new KeyboardListener() {
            @Override
            public void onKeyboardShown() {
                logoutButton.hide();

                if (!isTablet()) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

                    int containerMargin = dpToPx(20);

                    if (showsNotificationButton())
                        containerMargin = 0;

                    params.setMargins(containerMargin, dpToPx(Theme.navBarHeight), containerMargin, 0);
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    profilesContainer.setLayoutParams(params);
                }
            }

            @Override
            public void onKeyboardHidden() {
                if (!isTablet()) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

                    int containerMargin = dpToPx(20);

                    if (showsNotificationButton())
                        containerMargin = 0;

                    params.setMargins(containerMargin, dpToPx(Theme.navBarHeight), containerMargin, dpToPx(70));
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    profilesContainer.setLayoutParams(params);
                }

                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        logoutButton.show();
                    }
                };

                postDelayed(r, 100);
            }
        };

        setKeyboardListener(keyboardListener);
    }

    /**
     * A null result keeps retcode -1, and any nonzero code goes to showLoginError. On success, on
     * the UI thread, it records which profile logged in, handles a change of backend mode, opens
     * any pending message and enters player mode.
     */
    protected void onProfileLoginSuccess(final JSONObject result, final ProfileModel profile) {

        int retcode = -1;
        final ProfilesView owner = this;

        if (result != null) {
            // The retcode here is read through JsonUtils.getInt, separately from the optInt check
            // in ProfileLoginCallback.
            retcode = JsonUtils.getInt(result, "retcode");

            if (retcode == 0) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String loginVersion;

                        Theme.firstLogin = false;
                        // kids_user_logged, last_kid_logged_in and admin_last_login feed the extra
                        // admin-PIN check in onItemClick on the next tap.
                        if (profile.isParentRole()) {
                            PrefsHelper.putBoolean("kids_user_logged", true);
                            PrefsHelper.putString("last_kid_logged_in", profile.getId());
                        } else {
                            PrefsHelper.putBoolean("kids_user_logged", false);
                        }

                        PrefsHelper.putBoolean("admin_last_login", profile.isMainProfile());

                        String profilePassword = profile.getProfilePinEnable();
                        // LAST_DEFAULT_PROFILE is kept only when the current profile has its PIN
                        // flag at "0", and removed otherwise.
                        if (profile.isCurrentProfile() && profilePassword.equals("0"))
                            PrefsHelper.putString("LAST_DEFAULT_PROFILE", profile.getId());
                        else
                            PrefsHelper.removePref("LAST_DEFAULT_PROFILE");

                        // Stored as JSON text holding profileId and loginPin, the profile's PIN
                        // flag.
                        JSONObject lastLoggedProfile = new JSONObject();

                        JsonUtils.put(lastLoggedProfile, "profileId", profile.getId());
                        JsonUtils.put(lastLoggedProfile, "loginPin", profile.getProfilePinEnable());

                        PrefsHelper.putString("LAST_PROFILE_LOGGED", lastLoggedProfile.toString());

                        // LAST_ADMIN_PROFILE_LOGGED stores the id from findSelectedProfile as a
                        // secure pref, and is removed when there is no such profile or its id is
                        // empty.
                        ProfileModel lastAdminProfile = BackendProxy.getInstance().profileListManager.findSelectedProfile();
                        String profileId = lastAdminProfile != null ? lastAdminProfile.getId() : null;

                        if (profileId != null && !profileId.isEmpty()) {
                            PrefsHelper.putSecureString("LAST_ADMIN_PROFILE_LOGGED", profileId);
                        } else
                            PrefsHelper.removePref("LAST_ADMIN_PROFILE_LOGGED");

                        // LAST_LOGIN_VERSION records the mode of the last login, and a mode switch
                        // destroys the player. Example: a stored "V6" with a non-EDS login
                        // destroys playback, deletes all downloads and writes "V2". A stored "V2"
                        // with an EDS login only destroys playback and writes "V6".
                        if (BackendProxy.isEdsMode()) {
                            loginVersion = PrefsHelper.getStringPref("LAST_LOGIN_VERSION");

                            if (loginVersion != null && loginVersion.equals("V2")) {
                                PlaybackView.getInstance().destroy();
                            }

                            PrefsHelper.putString("LAST_LOGIN_VERSION", "V6");
                        } else {
                            loginVersion = PrefsHelper.getStringPref("LAST_LOGIN_VERSION");

                            if (loginVersion != null && loginVersion.equals("V6")) {
                                PlaybackView.getInstance().destroy();
                                DownloadManager.getInstance().deleteAllDownloads();
                            }

                            PrefsHelper.putString("LAST_LOGIN_VERSION", "V2");
                        }

                        int ngamStep = App.instance.getNgamStep();

                        PageTracker.trackNavigation("PROFILES_VIEW", "HOME_VIEW");

                        // A pending OPEN_MESSAGE_ID with mode "0" returns home and shows the roll
                        // message 300 ms later. Any other mode opens the settings view, and an
                        // unknown id or no id just returns home.
                        String messageId = PrefsHelper.getStringPref("OPEN_MESSAGE_ID");

                        if (messageId != null && !messageId.isEmpty()) {
                            FileMessageDatabase messageDatabase = FileMessageDatabase.getInstance();

                            JSONObject messageModel = messageDatabase.getMessageObject(messageId);

                            if (messageModel != null) {
                                if (messageModel.optString("mode").equals("0")) {
                                    EventBus.publishWithData("UPDATE_LANGUAGE", "home");
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            RollMessageService.getInstance().showRollMessage();
                                        }
                                    }, 300);
                                } else {
                                    MainController.getInstance().openSettingsView(true);
                                }
                            } else {
                                EventBus.publishWithData("UPDATE_LANGUAGE", "home");
                            }
                        } else {
                            EventBus.publishWithData("UPDATE_LANGUAGE", "home");
                        }

                        // Non-VIP users always enter player mode. VIP users do so, plus a retry
                        // check, only once the ngam step is past 1.
                        if (!BackendProxy.getInstance().isVipUser()) {
                            App.instance.switchToPlayerMode();
                        } else if (ngamStep > 1) {
                            App.instance.switchToPlayerMode();
                            App.instance.scheduleRetryCheck();
                        }

                        // EDS logins also finalize downloads and may offer the PIN or
                        // default-profile change through showModifyProfilePrompt.
                        if (BackendProxy.isEdsMode()) {
                            DownloadManager.getInstance().finalizeCompletedDownloads();
                            owner.showModifyProfilePrompt();
                        }
                    }
                });

                return;
            }
        }

        owner.showLoginError(retcode);
    }

    /**
     * Checks loader rather than the overlay; both are created together in createLoadingOverlay.
     */
    public void hideLoader() {
        if (loader != null) {
            loader.stopSpinning();
            loadingOverlay.setVisibility(GONE);
        }
    }

    /**
     * Builds the overlay once. It covers everything below the nav bar in the theme background,
     * with the spinner centered.
     */
    protected void createLoadingOverlay() {
        if (loadingOverlay == null) {
            loadingOverlay = new FrameLayout(this.getContext());

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.topMargin = dpToPx(Theme.navBarHeight);
            loadingOverlay.setLayoutParams(params);
            loadingOverlay.setBackgroundColor(Theme.colors.background);

            addView(loadingOverlay);

            loader = ProcessingSpinner.create(this.getContext());

            FrameLayout.LayoutParams loaderParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            loaderParams.gravity = Gravity.CENTER;

            loader.setLayoutParams(loaderParams);

            loadingOverlay.addView(loader);
        }
    }

    /**
     * Reads the manager's profile array on the UI thread and passes it to displayProfiles.
     */
    protected void displayLoadedProfiles() {
        final ProfilesView self = this;
        self.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONArray profiles = BackendProxy.getInstance().profileListManager.getProfileArray();
                displayProfiles(profiles);
            }
        });
    }

    @Override
    public void onNavBarClick(int itemIndex, JSONObject itemData) {
        super.onNavBarClick(itemIndex, itemData);

        final ProfilesView owner = this;

        if (itemIndex == 0) {
            owner.popComponent(true);
        } else if (itemIndex == 1) {
            ProfileModel accountProfile = BackendProxy.getInstance().accountInfo;

            if (accountProfile != null && accountProfile.isMainProfile()) {
                String userSelectedProfile = accountProfile.getId();

                if (userSelectedProfile != null && !userSelectedProfile.isEmpty())
                    selectedProfile = BackendProxy.getInstance().profileListManager.findProfileById(userSelectedProfile);

                if (selectedProfile == null) {
                    selectedProfile = accountProfile;
                }

                owner.selectProfile(selectedProfile);
            }
        }
    }

    /**
     * With no account logged in, creation is not blocked. The admin PIN is checked with
     * isSelectedProfile. On success, a fresh default ProfileModel goes into a tablet
     * ContentLayoutView or a phone CreateProfileComponent, with this view as listener so
     * onProfileCreated redraws.
     */
    public void addNewProfile() {
        ProfileModel accountProfile = BackendProxy.getInstance().accountInfo;

        // Block profile creation if not main profile
        if (accountProfile != null && !accountProfile.isMainProfile()) {
            showAdminRestriction("admin_restriction");
            return;
        }

        PopupManager.getInstance().show(PopupFactory.createInputPopup(this.getContext())
                .setMessageWithButtons(localize("enter_admin_pin_code"), localize("ok"), localize("cancel"))
                .setListener(new PopupFactory.PopupListener() {
                    @Override
                    public void onConfirm(PopupFactory.BasePopup popup) {

                        String enteredPin = popup.getInputText();
                        boolean isCorrectPin = BackendProxy.getInstance().profileListManager.isSelectedProfile(enteredPin);

                        if (isCorrectPin) {
                            CreateProfileComponent createComponent;

                            if (isTablet()) {
                                createComponent = new ContentLayoutView(ProfilesView.this.getContext());
                            } else {
                                createComponent = new CreateProfileComponent(ProfilesView.this.getContext());
                            }

                            // selectedProfile is replaced by the new model, so later edit flows
                            // start from it until another tap or nav action resets it.
                            selectedProfile = new ProfileModel();
                            selectedProfile.initDefaults();

                            createComponent.setProfileModel(selectedProfile);
                            createComponent.createListener = owner;

                            PageTracker.trackNavigation("PROFILES_VIEW", "CREATE_PROFILE_VIEW");
                            pushComponent(createComponent, true);
                        } else {
                            String errorMessage;

                            // A wrong PIN shows admin_restriction in kids mode for a non-main
                            // account, and pincode_error otherwise.
                            if (MenuManager.getInstance().isKidsMode() && !BackendProxy.getInstance().accountInfo.isMainProfile()) {
                                errorMessage = "admin_restriction";
                            } else {
                                errorMessage = "pincode_error";
                            }

                            showAdminRestriction(errorMessage);
                        }
                    }

                    @Override
                    public void onDismiss(PopupFactory.BasePopup popup) {

                    }
                })
                .build());
    }

    /**
     * A non-main account may only open its own profile, while a main account may open any; both
     * pass through the PIN dialog. accountInfo is dereferenced, so it must be non-null. Example: a
     * non-main account tapping another id gets admin_restriction.
     */
    protected void selectProfile(ProfileModel profile) {
        if (profile == null)
            return;

        String profileId = profile.getId();
        String mainProfileId = BackendProxy.getInstance().accountInfo.getId();

        if (!BackendProxy.getInstance().accountInfo.isMainProfile() && !profileId.equals(mainProfileId)) {
            showAdminRestriction("admin_restriction");
        } else {
            showPinDialog();
        }
    }

    /**
     * The messages view is created once, as a list on phones and a container on tablets, and
     * reused on later calls.
     */
    public void openOptions() {
        if (settingsView == null) {
            if (!App.instance.isTablet()) {
                settingsView = new MessagesListView(this.getContext());
            } else {
                settingsView = new MessagesContainerView(this.getContext());
            }
        }

        pushComponent(settingsView, true);
    }

    protected void showAdminRestriction(String message) {
        String restrictionMessage = localize(message);
        String okButton = localize("ok");

        PopupManager.getInstance().show(PopupFactory.createMessagePopup(this.getContext())
                .setMessageWithButton(restrictionMessage, okButton)
                .setListener(new PopupFactory.PopupListener() {
                    @Override
                    public void onConfirm(PopupFactory.BasePopup popup) {

                    }

                    @Override
                    public void onDismiss(PopupFactory.BasePopup popup) {

                    }
                })
                .build());
    }

    /**
     * In-flight verifyPin request from PinConfirmListener. PinVerifyCallback clears it and drops
     * any response that arrives while it is null.
     */
    ApiClient pinRequest;

    /**
     * Starts a login for tapped profile JSON. The current user gets already_logged_in instead.
     * Whether a PIN popup appears depends on the profile's PIN flag.
     */
    protected void performProfileLogin(JSONObject profileData) {
        if (profileData == null)
            return;

        Logger.debug(tag, "performProfileLogin");

        String promptMessage = localize("enter_pin_code").replace("$name", JsonUtils.getString(profileData, "name"));
        final ProfileModel model = new ProfileModel();
        model.accountData = profileData;
        final JSONObject profileDataFinal = profileData;

        // Comparing against MenuManager's current user stops a re-login into the profile already
        // in use.
        if (MenuManager.getInstance().isCurrentUser(model.getId())) {
            showAdminRestriction("already_logged_in");
            return;
        }

        if (model.isProfilePinEnabled()) {

            PopupManager.getInstance().show(PopupFactory.createInputPopup(this.getContext())
                    .setMessageWithButtons(promptMessage, localize("ok"), localize("cancel"))
                    .setListener(new PopupFactory.PopupListener() {
                        @Override
                        public void onConfirm(PopupFactory.BasePopup popup) {
                            String enteredPin = popup.getInputText();
                            // Only the shortCode of the input is compared with the profile JSON's
                            // password field; the raw PIN is what loginProfile sends.
                            String hashedPin = Md5Codes.shortCode(enteredPin);
                            String profilePin = profileDataFinal.optString("password");
                            if (hashedPin.equals(profilePin)) {
                                loginProfile(profileDataFinal, enteredPin, false, false);
                            } else {
                                showAdminRestriction("pincode_error");
                            }
                        }

                        @Override
                        public void onDismiss(PopupFactory.BasePopup popup) {

                        }
                    }).build());
        } else {
            // With no profile PIN, the model's stored password is sent, with both flags true.
            loginProfile(profileDataFinal, model.getPassword(), true, true);
        }
    }

    /**
     * Passes no callback, so every outcome lands in onProfileLoginSuccess.
     */
    public void loginProfile(JSONObject profileData, String pin, boolean b, boolean userObtained) {
        beginLogin(profileData, pin, b, userObtained, null, null);
    }

    /**
     * Locks orientation by device type, shows the back button only when an account is logged in,
     * and sets edit or browse mode.
     */
    @Override
    public void viewWillAppear(Boolean restored) {
        super.viewWillAppear(restored);

        if (!isTablet())
            requestPortraitOnly();
        else
            requestLandscapeOnly();

        mNavigationView.resetButtons();
        mNavigationView.setBackButtonVisible(BackendProxy.getInstance().accountInfo == null ? false : true);

        updateNavigationBar();

        mNavigationView.setTitle(localize("profiles"));
        applyFont(mNavigationView.getTitleLabel(), 0, 16, Color.WHITE);

        if (editing)
            mNavigationView.setEditMode();
        else
            mNavigationView.setBrowseMode();

        // A restored view only reattaches the keyboard listener. A fresh appearance in edit mode
        // under EDS shows the overlay and refetches profiles after 500 ms, and refreshProfiles
        // later runs the create prompt. Every other case runs the prompt now.
        if (restored) {
            setKeyboardListener(keyboardListener);
        } else {
            if (editing && BackendProxy.isEdsMode()) {
                showLoader();

                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        refreshProfiles();
                    }
                };

                postDelayed(r, 500);

                return;
            }
        }

        maybeShowCreateProfilePrompt();
    }

    /**
     * The query's result is not read here; maybeShowCreateProfilePrompt redraws from the manager's
     * array afterward on the UI thread.
     */
    private void refreshProfiles() {
        final ProfilesView self = this;

        loadRequest = BackendProxy.getInstance().profileListManager.queryProfiles(new JsonObjectCallback() {

            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    hideLoader();
                    maybeShowCreateProfilePrompt();
                }
            };

            public void onResult(JSONObject result) {
                // Clearing loadRequest first means a later cancelLoading has nothing to cancel.
                loadRequest = null;
                self.runOnUiThread(r);
            }
        });
    }

    @Override
    public void viewWillDisappear(Boolean recreation) {
        super.viewWillDisappear(recreation);

        mNavigationView.setBackButtonVisible(true);

        removeKeyboardListener();

        if (!recreation)
            cancelLoading();
    }

    /**
     * Shows the global loader and forwards everything to requestLogin. A given callback receives
     * only non-success results, since a success always ends in onProfileLoginSuccess.
     */
    public void beginLogin(JSONObject profileData, String pin, boolean keepSession, boolean userObtained, JSONObject context, JsonObjectCallback callback) {

        EventBus.publish("SHOW_LOADER");
        requestLogin(profileData, pin, keepSession, userObtained, context, callback);
    }

    /**
     * Clears the global loader, which a login flow may have shown, before the popup.
     */
    protected void showErrorDialog(String message) {
        EventBus.publish("HIDE_LOADER");

        String errorMessage = localize(message);
        String okButton = localize("ok");

        PopupManager.getInstance().show(PopupFactory.createMessagePopup(this.getContext())
                .setMessageWithButton(errorMessage, okButton)
                .setListener(new PopupFactory.PopupListener() {
                    @Override
                    public void onConfirm(PopupFactory.BasePopup popup) {

                    }

                    @Override
                    public void onDismiss(PopupFactory.BasePopup popup) {

                    }
                })
                .build());
    }

    /**
     * Updates the badge first. A null or empty array shows profiles_fetch_error, and both
     * confirming and dismissing that popup log out. Otherwise the adapter for the device type gets
     * the new array, and tablets resize the container to the count.
     */
    protected void displayProfiles(JSONArray profiles) {
        updateNotificationBadge();

        if (profiles == null || profiles.length() <= 0) {

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String profileErrorMessage = localize("profiles_fetch_error");
                    String okButton = localize("ok");

                    PopupManager.getInstance().show(PopupFactory.createMessagePopup(ProfilesView.this.getContext())
                            .setMessageWithButton(profileErrorMessage, okButton)
                            .setListener(new PopupFactory.PopupListener() {
                                @Override
                                public void onConfirm(PopupFactory.BasePopup popup) {
                                    PageTracker.trackNavigation("PROFILES_VIEW", "LOGIN_VIEW");

                                    BackendProxy.getInstance().logout(null);
                                    EventBus.publish("LOGOUT");
                                }

                                @Override
                                public void onDismiss(PopupFactory.BasePopup popup) {
                                    PageTracker.trackNavigation("PROFILES_VIEW", "LOGIN_VIEW");

                                    BackendProxy.getInstance().logout(null);
                                    EventBus.publish("LOGOUT");
                                }
                            })
                            .build());
                }
            });

        } else {
            if (isTablet()) {
                if (tabletAdapter == null) {
                    // Each adapter is created once per device type, then only gets a new profiles
                    // array before being set again.
                    tabletAdapter = new ProfileListAdapter();
                }

                tabletAdapter.profiles = profiles;
                profilesList.setAdapter(tabletAdapter);
                resizeProfileContainer();
            } else {
                if (phoneAdapter == null) {
                    phoneAdapter = new AddProfileAdapter();
                }

                phoneAdapter.profiles = profiles;
                profilesList.setAdapter(phoneAdapter);
            }
        }
    }

    /**
     * Offers to change the PIN on the UI thread. After a successful change in ChangePinView, the
     * editor opens for selectedProfile if it is still set.
     */
    final void showChangeDefaultPinDialog() {

        final ProfilesView self = ProfilesView.this;

        final Runnable r = new Runnable() {
            public void run() {
                String changePinMessage = localize("change_default_pin_code");
                String okButton = localize("ok");
                String cancelButton = localize("cancel");

                PopupManager.getInstance().show(PopupFactory.createConfirmPopup(self.getContext())
                        .setMessageWithButtons(changePinMessage, okButton, cancelButton)
                        .setListener(new PopupFactory.PopupListener() {
                            @Override
                            public void onConfirm(PopupFactory.BasePopup popup) {
                                final ChangePinView changePinView = new ChangePinView(self.getContext());

                                changePinView.resultListener = new ChangePinView.ResultListener() {

                                    @Override
                                    public void onResult(boolean success) {
                                        if (success && selectedProfile != null) {
                                            self.openProfileEditor(selectedProfile);
                                        }
                                    }
                                };

                                PageTracker.trackNavigation("PROFILES_VIEW", "CHANGE_DEFAULT_PIN_VIEW");
                                self.pushComponent(changePinView, true);
                            }

                            @Override
                            public void onDismiss(PopupFactory.BasePopup popup) {

                            }
                        })
                        .build());
            }
        };

        self.runOnUiThread(r);
    }

    /**
     * Opens the tablet detail screen or the phone edit screen on a clone() of the profile rather
     * than the instance passed in, with this view as listener. A null profile does nothing.
     */
    final void openProfileEditor(ProfileModel profile) {

        if (profile == null)
            return;

        ProfilesView owner = this;

        CreateProfileComponent editorScreen;

        if (isTablet()) {
            editorScreen = new ProfileDetailScreen(this.getContext());
        } else {
            editorScreen = new ProfileEditScreen(this.getContext());
        }

        profile = profile.clone();

        editorScreen.setProfileModel(profile);
        editorScreen.createListener = owner;

        PageTracker.trackNavigation("PROFILES_VIEW", "EDIT_PROFILE_VIEW");
        pushComponent(editorScreen, true);
    }
}
