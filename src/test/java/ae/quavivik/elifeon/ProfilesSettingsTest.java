package ae.quavivik.elifeon;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import ae.quavivik.elifeon.views.common.ChangePinView;
import ae.quavivik.elifeon.components.ButtonCard;
import ae.quavivik.elifeon.components.IconButton;
import app.screens.ContentLayoutView;
import app.screens.CreateProfileComponent;
import app.screens.ProfileDetailScreen;
import app.screens.ProfileEditScreen;
import app.ui.rows.ProfilesView;
import app.util2.Md5Codes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Settings > Profiles: adding, editing, deleting profiles, their PINs, the default profile, the
 * prompts on entering a profile, channel locks and the parental rating (alice/Alice 1234 with the
 * child Junior; vera is a VIP account with the child Kitty).
 */
public class ProfilesSettingsTest extends SettingsTestBase {

    /**
     * Logs in and enters the profile through openSettings, then opens the Profiles row; it returns
     * only once ProfilesView is current, so callers can tap its rows at once.
     */
    private void openProfiles(String user, String password, String profile, String pin) {
        openSettings(user, password, profile, pin);
        row(t("profiles"));
        waitFor(() -> current() instanceof ProfilesView);
    }

    /** Taps the profile in the profiles list and gives the admin PIN: its form opens. */
    private void edit(String name, String adminPin) {
        row(name);
        answerPin(adminPin);
        waitFor(() -> current() instanceof ProfileEditScreen);
    }

    /**
     * The add row asks for a PIN before the form opens; the PIN given is always 1234, so this
     * helper suits only accounts whose admin PIN that is, as alice's is in these tests.
     */
    private void openNewProfileForm() {
        row(t("add_profile"));
        answerPin("1234");
        waitFor(() -> current() instanceof CreateProfileComponent);
    }

    /**
     * On the phone create form the fields run name, PIN, PIN confirmation; the tablet form orders
     * them differently, as tabletFormsAddAndEditAProfile shows.
     */
    private void fillNewProfile(String name, String pin, String confirm) {
        fields().get(0).setText(name);
        fields().get(1).setText(pin);
        fields().get(2).setText(confirm);
    }

    /**
     * Returns the first entry of the account's profiles array whose name equals the given one
     * exactly, case included, or null when none matches; deleteNeedsTheAdminPin relies on that
     * null.
     */
    private static JSONObject profileNamed(JSONObject account, String name) {
        JSONArray profiles = account.optJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            if (profiles.optJSONObject(i).optString("name").equals(name)) return profiles.optJSONObject(i);
        }
        return null;
    }

    /**
     * Same lookup over the account's devices by deviceName; the tests read AndroidPhone, the
     * device whose defaultProfile they check.
     */
    private static JSONObject device(JSONObject account, String name) {
        JSONArray devices = account.optJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.optJSONObject(i).optString("deviceName").equals(name)) return devices.optJSONObject(i);
        }
        return null;
    }

    /**
     * The stored password is Md5Codes.shortCode of the PIN rather than the PIN itself, and picking
     * Dubai is stored as location 2.
     */
    @Test
    public void newProfileAppearsInTheListAndOnTheServer() throws Exception {
        openProfiles("alice", "alice123", "Alice", "1234");
        openNewProfileForm();
        fillNewProfile("Guest", "5678", "5678");
        pick(t("nationality") + "*", "Egypt");
        pick(t("city") + "*", "Dubai");
        row(t("create_profile"));

        waitFor(() -> current() instanceof ProfilesView && shows("Guest"));
        JSONObject guest = profileNamed(server.account("alice"), "Guest");
        assertEquals(Md5Codes.shortCode("5678"), guest.optString("password"));
        assertEquals("Egypt", guest.optString("nationality"));
        assertEquals("2", guest.optString("location"));
    }

    @Test
    public void takenNamesAndWeakPinsAreRefused() throws Exception {
        openProfiles("alice", "alice123", "Alice", "1234");
        openNewProfileForm();
        pick(t("nationality") + "*", "Egypt");
        pick(t("city") + "*", "Dubai");
        // Each row is name, PIN, confirmation and the text key of the expected error: ALICE
        // clashes with the existing Alice despite its case, 56a8 holds a letter, 5679 differs from
        // the PIN, 1111 is refused as a default PIN, and the three-letter Gus draws
        // profile_name_desc.
        String[][] cases = {
                {"ALICE", "5678", "5678", "username_taken"},
                {"Guest", "56a8", "56a8", "numeric_pin_only"},
                {"Guest", "5678", "5679", "miss_matched"},
                {"Guest", "1111", "1111", "pin_code_not_default"},
                {"Gus", "5678", "5678", "profile_name_desc"}};
        // Nationality and city stay picked from before the loop, so only the text fields change
        // per case; OK closes each error and settle lets the dialog go before the next fill.
        for (String[] c : cases) {
            fillNewProfile(c[0], c[1], c[2]);
            row(t("create_profile"));
            waitFor(() -> shows(t(c[3])));
            tapText(t("ok"));
            settle(300);
        }
        // No case got through: the form is still open and the account still has only its two
        // profiles, Alice and Junior.
        assertTrue(current() instanceof CreateProfileComponent);
        assertEquals(2, server.account("alice").getJSONArray("profiles").length());
    }

    @Test
    public void editedProfileIsSaved() throws Exception {
        openProfiles("alice", "alice123", "Alice", "1234");
        edit("Junior", "1234");
        fields().get(0).setText("Juniper");
        pick(t("city") + "*", "Sharjah");
        button(t("done"));

        waitFor(() -> current() instanceof ProfilesView && shows("Juniper"));
        JSONObject junior = profileNamed(server.account("alice"), "Juniper");
        // Renaming keeps the id 102, so the edit updated Junior rather than adding a profile;
        // Sharjah is stored as location 3.
        assertEquals("102", junior.optString("id"));
        assertEquals("3", junior.optString("location"));
    }

    @Test
    public void deleteNeedsTheAdminPin() throws Exception {
        openProfiles("alice", "alice123", "Alice", "1234");
        edit("Junior", "1234");
        row(t("delete_profile"));
        // A wrong admin PIN shows pincode_error and leaves the edit screen in place; only the
        // right PIN below deletes Junior.
        answerPin("9999");
        waitFor(() -> shows(t("pincode_error")));
        tapText(t("ok"));
        assertTrue(current() instanceof ProfileEditScreen);

        row(t("delete_profile"));
        answerPin("1234");
        waitFor(() -> current() instanceof ProfilesView);
        // settle gives the list time to refresh after the delete before checking that the row is
        // gone and the server lookup returns null.
        settle(500);
        assertFalse(shows("Junior"));
        assertNull(profileNamed(server.account("alice"), "Junior"));
    }

    @Test
    public void changedPinIsSavedWithTheProfile() throws Exception {
        openProfiles("alice", "alice123", "Alice", "1234");
        edit("Junior", "1234");
        // The change-PIN form takes the old PIN, the new one and its confirmation; 1234 is the
        // admin PIN, not Junior's own, so it draws wrong_pin.
        row(t("change_pin_code"));
        fields().get(0).setText("1234");
        fields().get(1).setText("4321");
        fields().get(2).setText("4321");
        button(t("done"));
        waitFor(() -> shows(t("wrong_pin")));
        tapText(t("ok"));

        // 0000 is accepted as Junior's current PIN and the edit form comes back.
        fields().get(0).setText("0000");
        fields().get(1).setText("4321");
        fields().get(2).setText("4321");
        button(t("done"));
        waitFor(() -> current() instanceof ProfileEditScreen);
        // The check comes only after the edit form is saved with a city picked, as in the other
        // edit tests.
        pick(t("city") + "*", "Dubai");
        button(t("done"));

        waitFor(() -> current() instanceof ProfilesView);
        settle(500);
        assertEquals(Md5Codes.shortCode("4321"), profileNamed(server.account("alice"), "Junior").optString("password"));
    }

    @Test
    public void defaultPinIsChangedBeforeTheProfileIsEdited() throws Exception {
        openProfiles("bob", "bob456", "Bob", null);
        // Bob is entered without a PIN, but opening his profile asks for 1111; as that is the
        // default PIN, a change is demanded before the edit form opens.
        row("Bob");
        answerPin("1111");
        waitFor(() -> shows(t("change_default_pin_code")));
        tapText(t("ok"));
        waitFor(() -> current() instanceof ChangePinView);
        // This change form has just two fields, new PIN and confirmation; 1111 again is refused.
        fields().get(0).setText("1111");
        fields().get(1).setText("1111");
        button(t("done"));
        waitFor(() -> shows(t("pin_code_not_default")));
        tapText(t("ok"));

        fields().get(0).setText("8080");
        fields().get(1).setText("8080");
        button(t("done"));
        waitFor(() -> current() instanceof ProfileEditScreen);
        // The new PIN is on the server as soon as the change is accepted, before the edit form is
        // saved.
        assertEquals(Md5Codes.shortCode("8080"), profileNamed(server.account("bob"), "Bob").optString("password"));
    }

    @Test
    public void defaultProfileIsSetForThisDevice() throws Exception {
        openProfiles("alice", "alice123", "Alice", "1234");
        edit("Junior", "1234");
        pick(t("city") + "*", "Dubai");
        // Setting the default asks yes or no and then the admin PIN; the two Done taps close the
        // forms back to the list.
        row(t("default_user"));
        row(t("yes"));
        answerPin("1234");
        button(t("done"));
        button(t("done"));

        waitFor(() -> current() instanceof ProfilesView);
        settle(500);
        // The default is kept per device: AndroidPhone's defaultProfile becomes Junior's id 102.
        assertEquals("102", device(server.account("alice"), "AndroidPhone").optString("defaultProfile"));
    }

    @Test
    public void modifyProfilePromptTurnsThePinOffAndMakesTheProfileTheDefault() throws Exception {
        loginToHome("alice", "alice123", "Alice", "1234");
        // Entering Alice right after login brings the modify_profile_text_2 prompt; answering it
        // with her PIN switches her profile PIN off (profilePINEnable 0) and makes her profile, id
        // 101, the device's default.
        waitFor(() -> shows(t("modify_profile_text_2")));
        answerPin("1234");
        // Nothing on screen is waited on here, so settle gives the background calls a second
        // before the account is read.
        settle(1000);

        JSONObject account = server.account("alice");
        assertEquals("0", profileNamed(account, "Alice").optString("profilePINEnable"));
        assertEquals("101", device(account, "AndroidPhone").optString("defaultProfile"));
    }

    /**
     * A VIP account entering its main profile is first shown that profile's form with the fields
     * it must fill; the user closes it and opens Settings > Profiles.
     */
    private void openProfilesAsVip() {
        loginToProfiles("vera", "vera2468");
        enterProfile("Vera", null);
        waitFor(() -> current() instanceof ProfileEditScreen && shows(t("ngam_fields_are_required")));
        // the prompt to make the profile this device's default comes too
        waitFor(() -> shows(t("modify_profile_text_3")));
        // Cancel and OK close the two prompts, the back press leaves the form, and Settings is
        // reached through the side menu instead of openSettings.
        tapText(t("cancel"));
        tapText(t("ok"));
        activity.onBackPressed();
        settle(500);
        openMenuItem("settings");
        row(t("profiles"));
        waitFor(() -> current() instanceof ProfilesView);
    }

    @Test
    public void createProfilePromptFollowsTheRequiredFieldsForm() {
        openProfilesAsVip();
        // On this VIP account the profiles list offers ngam_step_2_message; its create button asks
        // for vera's admin PIN 2580 and leaves App's ngam step at 2 on the create form.
        waitFor(() -> shows(t("ngam_step_2_message")));
        tapText(t("create_profile_caps"));
        answerPin("2580");
        waitFor(() -> current() instanceof CreateProfileComponent);
        assertEquals(2, App.instance.getNgamStep());
    }

    @Test
    public void channelLocksAndRatingAreSavedForTheProfile() throws Exception {
        openProfilesAsVip();
        // The create-profile offer may or may not be on screen here, so it is dismissed only when
        // shown.
        if (shows(t("no_thanks"))) tapText(t("no_thanks"));
        edit("Kitty", "2580");
        row(t("rating"));
        // The rating picker lists G, PG, PG-13 and R; picking R is saved as levels 3 on Kitty.
        assertTrue(shows("G") && shows("PG") && shows("PG-13") && shows("R"));
        row("R");
        button(t("done"));
        row(t("locked_channels"));
        row("2. Drama One");
        // Locking a channel asks for the admin PIN; the two Done taps after it close the channel
        // list and then the edit form.
        answerPin("2580");
        button(t("done"));
        button(t("done"));

        waitFor(() -> current() instanceof ProfilesView);
        settle(1000);
        assertEquals("3", profileNamed(server.account("vera"), "Kitty").optString("levels"));
        assertEquals("[\"102\"]", server.channelLists("vera", "602").getJSONArray("locks").toString());
    }

    /**
     * Runs on a landscape tablet configuration, where the add button reads new_profile and the
     * forms are tablet ones.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletFormsAddAndEditAProfile() throws Exception {
        openProfiles("alice", "alice123", "Alice", "1234");
        tapText(t("new_profile"));
        answerPin("1234");
        waitFor(() -> current() instanceof ContentLayoutView);
        // On this form the PIN and its confirmation are fields 2 and 3; field 1 is left untouched.
        fields().get(0).setText("Guest");
        fields().get(2).setText("5678");
        fields().get(3).setText("5678");
        pick(t("nationality") + "*", "India");
        pick(t("city") + "*", "Ajman");
        row(t("create_profile"));
        waitFor(() -> current() instanceof ProfilesView && shows("Guest"));
        // the thanks card is closed
        waitFor(() -> shows(t("go_to_my_list")));
        // Closes the thanks card through the IconButton inside the first shown ButtonCard, so the
        // list can be tapped again.
        tap(first(first(activity.getWindow().getDecorView(), ButtonCard.class), IconButton.class));

        edit("Guest", "1234");
        // On the tablet, editing opens ProfileDetailScreen rather than ProfileEditScreen.
        assertTrue(current() instanceof ProfileDetailScreen);
        fields().get(0).setText("Guests");
        button(t("done"));
        // the form asks for the date of birth the new profile lacks; the user skips it
        waitFor(() -> shows(t("update_DOB")));
        tapText(t("not_now_later"));
        waitFor(() -> current() instanceof ProfilesView && shows("Guests"));
        // The rename keeps the nationality picked at creation.
        assertEquals("India", profileNamed(server.account("alice"), "Guests").optString("nationality"));
    }
}
