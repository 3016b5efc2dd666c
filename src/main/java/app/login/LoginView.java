/*
 * Login screen component that builds the form from a layout, moves stored credentials into secure
 * preferences, and decides at start whether to sign in automatically, show a biometric prompt or
 * wait for the user. Manual, automatic and biometric sign-in all go through attemptLogin, which
 * calls the backend's loginWithRetry and passes the raw response to onLoginResult. On success, the
 * password and remember-me flag are saved, a restricted-password check may divert to a reset
 * screen, and otherwise a session starts and navigateToProfiles either logs a profile in directly
 * or pushes the profile picker. Failures go through showLoginError, which maps return codes to
 * localized messages shown in a single queued snackbar. Preference keys such as user_logged_out,
 * keep_me_logged_in, kids_user_logged and LAST_DEFAULT_PROFILE are state shared by init,
 * startBiometricLogin and navigateToProfiles, and autoLoginStarted limits autoLogin to one attempt
 * per instance.
 */
package app.login;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.activities.MainActivity;
import ae.quavivik.elifeon.components.ETButton;
import ae.quavivik.elifeon.components.ETCheckBox;
import ae.quavivik.elifeon.components.ETEditText;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.middleware.playerServices.DownloadManager;
import ae.quavivik.elifeon.views.common.BackendSettingsView;
import ae.quavivik.elifeon.views.offline.OfflineView;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;


import app.api.ApiClient;

import app.backend.BackendProxy;
import app.backend.PageTracker;
import app.backend.ProfileListManager;

import app.callbacks.JsonObjectCallback;

import com.huawei.phone.elife.R;

import config.Theme;

import app.reminder.EventBus;

import util.JsonUtils;

import menu.MenuManager;
import menu.ProfileModel;

import app.ui.rows.ProfilesView;

import app.screens.ResetPasswordComponent;

import ui.snackbar.SnackbarFactory;
import ui.snackbar.SnackbarQueue;

import app.util.AppUtils;
import app.util.Logger;
import app.util.PrefsHelper;

import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A UIComponent whose lifecycle hooks, viewWillAppear, onResume and viewWillDisappear, refresh the
 * form, start biometric or automatic login, and lock or unlock the navigation bar.
 */
public class LoginView extends UIComponent {

    private static final String TAG = LoginView.class.getSimpleName();
    private ETEditText username;
    private ETEditText password;
    private LinearLayout forgotLayout;
    private ETSimpleButton forgotPasswordButton;
    private ETSimpleButton forgotUsernameButton;

    private ETCheckBox keepLoggedIn;
    private ETButton loginButton;
    private ETButton signUpButton;
    private ETButton offlineButton;
    private ETButton backendButton;

    /**
     * Non-null while an error snackbar is queued or showing; onDismissed clears it, and until then
     * showErrorPopup discards new messages instead of queueing them.
     */
    private SnackbarFactory.Snackbar errorPopup;

    /**
     * Replaced on each startBiometricLogin call that gets past the credential checks; it runs the
     * prompt's callbacks on the main thread.
     */
    private Executor executor;
    private BiometricPrompt biometricPrompt;

    private BiometricPrompt.PromptInfo promptInfo;
    /**
     * Set by autoLogin and never cleared in this class; startBiometricLogin also reads it, so
     * after an automatic login no biometric prompt appears unless user_logged_out is "1".
     */
    private boolean autoLoginStarted;

    public LoginView(Context context) {
        super(context);
    }

    /**
     * Shows the offline button only when DownloadManager lists at least one download, and returns
     * the list, which may be null. viewWillAppear calls it to refresh the button, and the offline
     * tap handler uses the returned array.
     */
    private JSONArray loadDownloads(){

        JSONArray downloads = DownloadManager.getInstance().listDownloads(true);
        if (downloads != null && downloads.length() > 0){
            offlineButton.setVisibility(View.VISIBLE);
        } else {
            offlineButton.setVisibility(View.GONE);
        }
        return downloads;
    }

    /**
     * Logs a given profile in through a new ProfilesView using that profile's own password,
     * passing the inverse of isProfilePinEnabled as the fourth argument. In the callback, a null
     * result, a missing retcode or a retcode of 0 is shown as error -1, and any other retcode is
     * shown as is; for example, {"retcode":85983768} leads to the device_bind_failure message.
     */
    private void loginProfile(ProfileModel profileModel, JSONObject playbackInfo){
        ProfilesView profilesView = new ProfilesView(getContext());
        profilesView.beginLogin(profileModel.accountData, profileModel.getPassword(), true, !profileModel.isProfilePinEnabled(), playbackInfo, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject result) {
                if (result == null || !result.has("retcode") || result.optInt("retcode") == 0) {
                    showLoginError(-1);
                } else {
                    showLoginError(result.optInt("retcode"));
                }
            }
        });

    }

    /**
     * Handles the raw backend response string for the password that was sent. A null response
     * means no answer and shows error -1; otherwise retcode 0 continues the login, and any other
     * code goes to showLoginError.
     */
    private void onLoginResult(String result, String loginPassword) {

        Logger.debug(TAG, "Login Result");

        if (result != null) {

            JSONObject json = JsonUtils.parseObject(result);
            int retCode = JsonUtils.getInt(json, "retcode");

            if (retCode == 0) {
               // Stores the password that was actually sent, not the current field text, together
               // with the checkbox state that init and navigateToProfiles read later.
               PrefsHelper.putSecureStringLegacy("password", loginPassword);
               PrefsHelper.putBoolean("keep_me_logged_in", keepLoggedIn.isChecked());
                // The session start and profile navigation touch views, so they are posted to the
                // UI thread instead of running in the callback's thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When a reset screen has been pushed, no session starts here; that
                        // screen's callback logs in again and comes back through this method.
                        if (promptPasswordChange()){
                            return;
                        }
                        // Requires the view's context to be a MainActivity, because the cast
                        // throws otherwise.
                        BackendProxy.getInstance().subscriptionManager.startSession((MainActivity) getContext());
                        // The whole login response is passed on as the playback info for the
                        // profile login.
                        navigateToProfiles(json);
                    }
                });
            } else {
                showLoginError(retCode);
            }

        } else {
            showLoginError(-1);
        }

    }

    /**
     * Chooses which profile to enter after a successful account login. A kid profile from
     * last_kid_logged_in replaces the default id. In EDS mode, the LAST_DEFAULT_PROFILE profile is
     * logged in at once when the user neither logged out nor chose remember-me. Otherwise, the
     * stored profile is logged in directly only under the conditions checked below, and in every
     * other case the profile picker is pushed.
     */
    private void navigateToProfiles(JSONObject playbackInfo) {
        ProfileListManager profileService = BackendProxy.getInstance().profileListManager;
        String storedProfileId = BackendProxy.getInstance().getDefaultProfile();
        ProfilesView profilesView = new ProfilesView(getContext());
        String isLogged = PrefsHelper.getStringPref("user_logged_out");
        // The logout marker is read and removed, so an explicit logout affects only this
        // navigation, and later reads in init and startBiometricLogin find no marker.
        PrefsHelper.removePref("user_logged_out");
        boolean isUserLoggedOut = false;
        // Only the exact string "1" counts as logged out; null or any other value leaves the flag
        // false.
        if (isLogged != null && isLogged.equals("1")){
            isUserLoggedOut = true;
        }

        boolean kidsUserLogged = PrefsHelper.getBooleanPref("kids_user_logged");
        ProfileModel profile = null;

        // When the kids flag is set and last_kid_logged_in resolves to a profile, its id replaces
        // storedProfileId, so the direct-login branch below targets the kid profile.
        if (kidsUserLogged){
            String kidProfileId = PrefsHelper.getStringPref("last_kid_logged_in");
            profile = profileService.findProfileById(kidProfileId);
            BackendProxy.isEdsMode();
            if (profile != null){
                storedProfileId = profile.getId();
            }
        }

        String profileId = PrefsHelper.getStringPref("LAST_DEFAULT_PROFILE");
        Boolean keepMeLoggedIn = PrefsHelper.getBooleanPref("keep_me_logged_in");

        // Example: EDS mode, LAST_DEFAULT_PROFILE "p1", no logout, remember-me off, and "p1"
        // found, so loginProfile runs and the method returns. If "p1" is not found, profile
        // becomes null here, even if a kid profile was found earlier, and the lookup below by
        // storedProfileId restores it.
        if (BackendProxy.isEdsMode() && profileId != null && !isUserLoggedOut &&  !keepMeLoggedIn) {
            profile = profileService.findProfileById(profileId);
            if (profile != null){
                loginProfile(profile, playbackInfo);
                return;
            }
        }

        // Falls back to the backend's default profile id, or to the kid id substituted above.
        if (profile == null && storedProfileId != null) {
            profile = profileService.findProfileById(storedProfileId);
        }

        String username = PrefsHelper.getSecureStringLegacy("username");
        BackendProxy.getInstance().profileListManager.findProfileByUsername(username);
        BackendProxy.isEdsMode();

        // Direct login needs a resolved profile and id, no explicit logout, and either the kids
        // flag or all three of: PIN off or EDS mode, the id present in the profile list, and
        // admin_last_login true. For example, outside EDS with a PIN-protected profile, the picker
        // is shown even when admin_last_login is true.
        if (profile != null && storedProfileId != null
                && !isUserLoggedOut
                && (kidsUserLogged || ((!profile.isProfilePinEnabled() || BackendProxy.isEdsMode())
                && profileService.hasProfileId(storedProfileId) && PrefsHelper.getBooleanPref("admin_last_login")))) {
            // The profile password comes from profileKeys under the stored id, not from the
            // account password saved in preferences.
            String profilePassword = profileService.profileKeys.get(storedProfileId);
            profilesView.beginLogin(profile.accountData, profilePassword, true, !profile.isProfilePinEnabled(), playbackInfo, new JsonObjectCallback() {
                @Override
                public void onResult(JSONObject result) {
                    if (result == null || !result.has("retcode") || result.optInt("retcode") == 0) {
                        showLoginError(-1);
                    } else {
                        showLoginError(result.optInt("retcode"));
                    }
                }
            });
        } else {

            BackendProxy.isEdsMode();
            // No further backend call follows on this branch, so the loader is hidden before the
            // picker is pushed 250 ms later.
            EventBus.publishWithData("HIDE_LOADER", null);

            PageTracker.recordSwitchPage("LOGIN_VIEW", "PROFILES_VIEW");
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    pushComponent(profilesView, true);
                }
            }, 250);

        }

    }

    /**
     * Hides the loader at once, then builds the message 50 ms later in a runnable posted through
     * the view's postDelayed.
     */
    private void showLoginError(final int errorCode) {
        EventBus.publishWithData("HIDE_LOADER", null);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Unlisted codes fall to the default case, which shows the raw code in a fixed
                // English text; -100 is the code attemptLogin uses for an empty username or
                // password.
                switch (errorCode) {
                    case -100:
                    case 67174404:
                    case 33620481:
                        showErrorPopup(localize("invalid_username_password"), true);
                        break;
                    case 33620483:
                        Logger.debug("Debug:showLoginError", localize("error_33620483"));
                        showErrorPopup(localize("error_33620483"), false);
                        break;
                    case 85983377:
                        showErrorPopup(localize("invalid_username_password"), false);
                        break;
                    case 33619984:
                        showErrorPopup(localize("error_33619984"), true);
                        break;
                    case 85983860:
                        showErrorPopup(localize("error_85983860"), true);
                        break;
                    case 145020015:
                        showErrorPopup(localize("error_145020015"), false);
                        break;
                    case 10452:
                        showErrorPopup(localize("user_query_playlist_error"), false);
                        break;
                    case 2019: // User create playlist Error
                        showErrorPopup(localize("create_playlist_error"), false);
                        break;
                    case 1441: // Query playlists video list
                        showErrorPopup(localize("query_playlist_content_error"), false);
                        break;
                    case 85983373:
                        showErrorPopup(localize("error_85983373"), false);
                        break;
                    case 157022050:
                        showErrorPopup(localize("error_157022050"), false);
                        break;
                    case 85983384:
                    case 85983391: // device type not allowed
                        showErrorPopup(localize("blocked_by_device_type"), false);
                        break;
                    case 85983768:
                        showErrorPopup(localize("device_bind_failure"), false);
                        break;
                    case 85983240:
                        showErrorPopup(localize("request_time_out"), true);
                        showErrorPopup(localize("invalid_username_password"), true);
                        break;
                    default:
                        Logger.debug("Debug:showLoginError", localize("login_error"));
                        showErrorPopup("Unable to login (code:" + errorCode + ")", false);
                }
            }
        }, 50);

    }

    /**
     * Only one error snackbar exists at a time: while errorPopup is set, the message is dropped,
     * not queued behind the current one.
     */
    private void showErrorPopup(String message, boolean retry) {

        if (errorPopup == null) {

            errorPopup = SnackbarFactory.create(getContext());

            SnackbarQueue.getInstance().enqueue(errorPopup.withTextAndCallback(message, new SnackbarFactory.SnackbarCallback() {
                @Override
                public void onShown() {
                }

                @Override
                public void onDismissed() {
                    LoginView.this.errorPopup = null;
                }
            }));


        }

    }

    /**
     * Called from onResume outside kids mode. If USE_BIOMETRIC, the saved username or the saved
     * password is missing, it falls back to autoLogin when remember-me is set and a non-empty
     * password is stored, and otherwise does nothing. Only the presence of USE_BIOMETRIC is
     * checked, not its value. On biometric success, the saved password is put into the field and
     * attemptLogin uses whatever username the field already holds.
     */
    public void startBiometricLogin(){
        // a start that logged in from its saved credentials asks for no finger as well, until a logout
        if (autoLoginStarted && !"1".equals(PrefsHelper.getStringPref("user_logged_out"))) {
            return;
        }

        Boolean keepMeLoggedIn = PrefsHelper.getBooleanPref("keep_me_logged_in");
        String password = PrefsHelper.getSecureStringLegacy("password");
        String user = PrefsHelper.getSecureStringLegacy("username");
        String biometricStatus = PrefsHelper.getStringPref("USE_BIOMETRIC");

        if (biometricStatus == null || user == null || password == null){
            if (keepMeLoggedIn && password != null && !password.isEmpty()){
                keepLoggedIn.setChecked(true);
                this.password.setText(password);
                autoLogin();
            }

            return;
        }

        // The main executor runs the authentication callbacks on the UI thread, which they need
        // because they touch views and start a login.
        executor = ContextCompat.getMainExecutor(mContext);

        // The prompt is attached to the app's current activity as tracked by App.instance, not to
        // this view's context.
        biometricPrompt = new BiometricPrompt(App.instance.getCurrentActivity(), executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                String errMessage = "Authentication Error: "+errorCode + " , " + errString;
                // Errors and failed matches only show a message; the form stays as it is for
                // manual entry.
                App.instance.showMessageOnUiThread(errMessage, false);
                Log.d("AUTHENTICATION_TAG", errMessage);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();

                Log.d("AUTHENTICATION_TAG" , "Authentication Failed");
                App.instance.showMessageOnUiThread("Authentication Failed", false);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Log.d("AUTHENTICATION_TAG", "Authentication succeeded");
                LoginView.this.password.setText(password);
                attemptLogin();
            }
        });

        // BiometricPrompt requires negative button text when device-credential fallback is not
        // allowed, and build throws without it.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric login for eLifeON")
                .setNegativeButtonText("CANCEL")
                .build();

        biometricPrompt.authenticate(promptInfo);

    }

    /**
     * Returns true after pushing a reset-password screen when the saved password is in
     * Theme.restrictedPasswords; the caller must then stop. It expects a saved password, and
     * onLoginResult stores one just before calling it. After a successful reset, it logs in again
     * with the username field and BackendProxy.password, and that result goes back through
     * onLoginResult, which repeats this check against the newly stored password.
     */
    protected boolean promptPasswordChange(){
        String password = PrefsHelper.getSecureStringLegacy("password");
        // Only the stored password is lowercased, so "Password1" matches a set entry of
        // "password1" but not one of "Password1".
        if (Theme.restrictedPasswords.contains(password.toLowerCase())){

            ResetPasswordComponent component = new ResetPasswordComponent(getContext());
            component.showPopup = true;
            component.callback = new ResetPasswordComponent.ResultCallback() {
                @Override
                public void onResult(boolean result) {
                    if (result){
                        String enteredUsername = username.getText();
                        // Uses the static BackendProxy.password rather than the password field for
                        // the second login.
                        String savedPassword = BackendProxy.password;
                        BackendProxy.getInstance().loginWithRetry(enteredUsername, savedPassword, new ApiClient.ResultCallback() {
                            @Override
                            public void onResult(String result) {
                                onLoginResult(result, savedPassword);
                            }
                        });
                    }
                }
            };
            EventBus.publishWithData("HIDE_LOADER", null);
            pushComponent(component, true);
            return true;
        }
        return false;
    }

    /** Saved credentials log in once a start, from init or onResume, whichever comes first. */
    private void autoLogin() {
        if (!autoLoginStarted) {
            autoLoginStarted = true;
            attemptLogin();
        }
    }

    /**
     * Starts a fresh login: resets backend state and Theme.passwordCheckDone, and re-enables the
     * navigation view. A null or empty username or password shows error -100, which is the invalid
     * credentials message. Otherwise it clears auth data when the user changed, saves the
     * username, shows the loader and calls loginWithRetry. The password is captured as a final
     * local so onLoginResult stores exactly what was sent.
     */
    protected void attemptLogin() {
        BackendProxy.getInstance().reset();
        Theme.passwordCheckDone = false;
        final String username = this.username.getText();
        if (mNavigationView != null){
            mNavigationView.disabled = false;
        }
        final String password = this.password.getText();

        if (username != null && password != null && !username.isEmpty() && !password.isEmpty()) {
            BackendProxy.clearAuthDataIfUserChanged(username);
            PrefsHelper.putSecureStringLegacy("username", username);
            EventBus.publish("SHOW_LOADER");
            EventBus.publish("CLOSE_KEYBOARD");
            ProfileListManager profileService = BackendProxy.getInstance().profileListManager;
            BackendProxy.getInstance().loginWithRetry(username, password, new ApiClient.ResultCallback() {
                @Override
                public void onResult(String result) {
                    onLoginResult(result, password);
                }
            });
        } else {
            showLoginError(-100);
        }

    }

    /**
     * Seeds backend defaults, inflates and labels the form, wires tap handlers, moves plain
     * credentials into secure storage, and then tries the automatic-login cases in order, stopping
     * at the first that matches.
     */
    @Override
    protected void init(Context context) {

        super.init(context);

        // Each default is written only when the key is absent, so values already chosen in backend
        // settings are kept.
        if (!PrefsHelper.hasPref("USE_EDS_MGW")) PrefsHelper.putBoolean("USE_EDS_MGW", true);
        if (!PrefsHelper.hasPref("USE_HTTPS")) PrefsHelper.putBoolean("USE_HTTPS", true);
        if (!PrefsHelper.hasPref("EDS_MWG_BACKEND_URL")) PrefsHelper.putString("EDS_MWG_BACKEND_URL", "https://gateway.example:33428/EDS");

        LayoutInflater.from(context).inflate(R.layout.login_view, this, true);

        Logger.debug(TAG, "Screen: " + getScreenWidth() + "x" + getScreenHeight());

        setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        setFocusableInTouchMode(true);
        setBackgroundColor(Theme.colors.backgroundColor);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        forgotLayout = findViewById(R.id.forgotLayout);
        forgotPasswordButton = findViewById(R.id.forgotPassword);
        forgotUsernameButton = findViewById(R.id.forgotUsername);
        keepLoggedIn = findViewById(R.id.keepLoggedin);
        loginButton = findViewById(R.id.login);
        signUpButton = findViewById(R.id.signUp);
        offlineButton = findViewById(R.id.offline_view);
        backendButton = findViewById(R.id.backend);

        // The forgot links and the backend button are hidden, though their tap handlers are still
        // attached below.
        forgotLayout.setVisibility(View.GONE);

        backendButton.setVisibility(GONE);

        username.showTopLine = Boolean.TRUE;
        password.setPassword();

        String usernamePlaceholder = localize("username");
        String loginText = localize("login");
        String backendText = "Setup backend";

        // EDS mode swaps the username placeholder and the login button label for their EDS
        // wording.
        if (BackendProxy.isEdsMode()){
            usernamePlaceholder = localize("login_id");
            loginText = localize("signin");
        }

        username.setPlaceHolder(usernamePlaceholder);
        password.setPlaceHolder(localize("password"));
        loginButton.setText(loginText);
        backendButton.setText(backendText);
        signUpButton.setText(localize("register"));
        offlineButton.setText(localize("offline_view"));
        keepLoggedIn.setText(localize("remember_me"));
        forgotPasswordButton.setText(localize("forgot_password"));
        forgotPasswordButton.setTextGravity(Gravity.CENTER);
        forgotUsernameButton.setText(localize("forgot_username"));
        forgotUsernameButton.setTextGravity(Gravity.CENTER);

        loginButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent sender) {
                // A manual login saves the typed username, which viewWillAppear restores, and
                // clears the kids flag so navigateToProfiles and init do not treat this session as
                // a kid session.
                PrefsHelper.putSecureStringLegacy("login_username", username.getText());
                PrefsHelper.putBoolean("kids_user_logged", false);
                attemptLogin();
            }
        });

        forgotPasswordButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent sender) {
                EventBus.publish("FORGOT_PASSWORD");
            }
        });

        forgotUsernameButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent sender) {

            }
        });

        signUpButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent sender) {
                EventBus.publish("REGISTER");
            }
        });

        backendButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent sender) {
                BackendSettingsView backendSettingsView = new BackendSettingsView(context);
                pushComponent(backendSettingsView, true);
            }
        });

        offlineButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent sender) {
               OfflineView view = new OfflineView(getContext());
               // Queries downloads again, so the button visibility is refreshed and an empty or
               // null list leads to the no_downloads popup instead of an empty view.
               JSONArray downloads = loadDownloads();
               if (downloads != null && downloads.length() > 0){
                   view.showContent(downloads, localize("downloads"));
                   pushComponent(view, true);
               } else {
                   App.instance.showErrorPopup(localize("no_downloads"));
               }


            }
        });

        // Move credentials kept in plain preferences to secure storage
        String unsecuredUsername = PrefsHelper.getStringPref("username");
        String unsecuredPassword = PrefsHelper.getStringPref("password");

        // Empty plain values are left where they are; a non-empty one overwrites any secure value
        // under the same key before being removed.
        if (unsecuredUsername != null && !unsecuredUsername.isEmpty()){
            PrefsHelper.putSecureStringLegacy("username", unsecuredUsername);
            PrefsHelper.removePref("username");
        }

        if (unsecuredPassword != null && !unsecuredPassword.isEmpty()){
            PrefsHelper.putSecureStringLegacy("password", unsecuredPassword);
            PrefsHelper.removePref("password");
        }

        String username = PrefsHelper.getSecureStringLegacy("username");
        String password = PrefsHelper.getSecureStringLegacy("password");


        if (username != null){
            this.username.setText(username);
        }

        Boolean keepMeLoggedIn = PrefsHelper.getBooleanPref("keep_me_logged_in");

        // The checkbox is set checked whatever keep_me_logged_in holds, and onLoginResult saves
        // its state on success.
        keepLoggedIn.setChecked(Boolean.TRUE);
        boolean hasCredentials = password != null && !password.isEmpty() && username != null && !username.isEmpty();
        boolean isUserLogout = false;
        String loggedOut = PrefsHelper.getStringPref("user_logged_out");

        if (loggedOut != null && loggedOut.equals("1")){
            isUserLogout = true;
        }

        boolean kidsUserLogged = PrefsHelper.getBooleanPref("kids_user_logged");

        // The three automatic-login cases all require EDS mode, no explicit logout and a stored
        // username and password: a kid session, a default profile with remember-me off, or
        // remember-me on. Example: EDS mode, remember-me on, not logged out, credentials stored,
        // so the third case fills the password and calls autoLogin. Outside EDS mode, init never
        // logs in automatically.
        if (BackendProxy.isEdsMode() && kidsUserLogged && !isUserLogout && hasCredentials){
            this.password.setText(password);
            autoLogin();
            return;
        }

        String profileId = PrefsHelper.getStringPref("LAST_DEFAULT_PROFILE");

        if (BackendProxy.isEdsMode() && !keepMeLoggedIn && profileId != null && !isUserLogout
            && hasCredentials){
            this.password.setText(password);
            autoLogin();
            return;
        }

        if (BackendProxy.isEdsMode() && keepMeLoggedIn && !isUserLogout && hasCredentials){
            this.password.setText(password);
            autoLogin();
            return;
        }

        // EDS mode, remember-me off and no logout, with credentials or a default profile missing:
        // the password is prefilled only if the last profile's loginPin is "0". optString returns
        // "" when the key is absent, so {"loginPin":"1"} or a missing key clears the field.
        if (BackendProxy.isEdsMode() && !keepMeLoggedIn && !isUserLogout){
            Log.d("AUTHENTICATION_TAG", "Start Authentication");

            String lastProfile = PrefsHelper.getStringPref("LAST_PROFILE_LOGGED");
            if (lastProfile != null) {
                JSONObject profileData = JsonUtils.parseObject(lastProfile);
                if (profileData != null){
                    String profileType = profileData.optString("loginPin");
                    if (profileType != null && profileType.equals("0") && password != null){
                        this.password.setText(password);
                    } else {
                        this.password.setText("");
                    }
                }
            }

        }

    }

    /**
     * Back on the login screen finishes the activity and ends the process with System.exit(0);
     * true marks the event as consumed.
     */
    @Override
    public boolean onBackPressed() {

        Activity ctx = (Activity) getContext();
        ctx.finish();
        System.exit(0);

        return true;


    }

    /**
     * Biometric and automatic login are skipped while the menu is in kids mode.
     */
    @Override
    public void onResume() {
        super.onResume();
        MenuManager menuManager = MenuManager.getInstance();
        if (!menuManager.isKidsMode()){
            startBiometricLogin();
        }

    }

    /**
     * Puts the saved password back into the field, then, if LAST_PROFILE_LOGGED parses, keeps it
     * only when loginPin is "0" and clears it otherwise. With no last profile stored, the saved
     * password stays.
     */
    public void reset() {

        String lastPassword = PrefsHelper.getSecureStringLegacy("password");

        if (lastPassword != null){
            password.setText(lastPassword);
        } else {
            password.setText("");
        }

        String lastProfile = PrefsHelper.getStringPref("LAST_PROFILE_LOGGED");

        if (lastProfile != null) {
            JSONObject profileData = JsonUtils.parseObject(lastProfile);
            if (profileData != null) {
                String profileType = profileData.optString("loginPin");
                if (profileType != null && profileType.equals("0") && lastPassword != null) {
                    password.setText(lastPassword);
                } else {
                    password.setText("");
                }
            }
        }

    }

    /**
     * Records the page switch only when not silent, resets the navigation bar and locks it for a
     * kids profile, and fixes orientation to portrait on phones and landscape on tablets. It then
     * refreshes the offline button, restores the last typed username and checks remember-me.
     */
    @Override
    public void viewWillAppear(Boolean silent) {
        super.viewWillAppear(silent);

        if (!silent) {
            PageTracker.recordSwitchPage("GROUND_ZERO", "LOGIN_VIEW");
        }

        mNavigationView.resetLayout();
        mNavigationView.setSearchActive(false);
        mNavigationView.resetPanel();
        mNavigationView.setNavBarLocked(MenuManager.getInstance().isKidsProfile());
        mNavigationView.setTitle(localize("elife"));
        applyFont(mNavigationView.getTitleLabel(), 2, 16, Theme.colors.titleColor);

        if (!isTablet()) {
            requestPortraitOnly();
        } else {
            requestLandscapeOnly();
        }

        // On a device that AppUtils reports as restricted, all popups are replaced by one whose
        // confirm and cancel buttons both end the process.
        if (!AppUtils.isNotRestricted()) {
            PopupManager.getInstance().dismissAll();
            PopupManager.getInstance().show(PopupFactory.createBasePopup(getContext())
                    .setTexts(localize("device_is_rooted"), localize("ok"))
                    .setListener(new PopupFactory.PopupListener() {
                        @Override
                        public void onConfirm(PopupFactory.BasePopup basePopup) {
                            System.exit(0);
                        }

                        @Override
                        public void onCancel(PopupFactory.BasePopup basePopup) {
                            System.exit(0);
                        }
                    }), true);
        }

        loadDownloads();

        PrefsHelper.getSecureStringLegacy("username");
        String loginUsername = PrefsHelper.getSecureStringLegacy("login_username");
        if (loginUsername != null){
            this.username.setText(loginUsername);
        }

        keepLoggedIn.setChecked(true);

    }

    /**
     * Locks the navigation bar on leaving; viewWillAppear unlocks it again unless a kids profile
     * is active.
     */
    @Override
    public void viewWillDisappear(Boolean silent) {
        super.viewWillDisappear(silent);
        mNavigationView.setNavBarLocked(true);
    }

}
