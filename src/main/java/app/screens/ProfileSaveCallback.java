/*
 * The second step of a profile save, run after submitProfileUpdate finishes or is skipped: it
 * ignores that response and sends the profile settings with the currently selected locked
 * channels. It keeps oldName so that ProfileUpdateTask can restore the name if the save fails.
 */
package app.screens;

import app.backend.ProfileListManager;
import app.callbacks.JsonObjectCallback;

import org.json.JSONArray;
import org.json.JSONObject;

class ProfileSaveCallback implements JsonObjectCallback {
    final ProfileEditScreen screen;
    final ProfileListManager profileManager;
    final String oldName;

    ProfileSaveCallback(ProfileEditScreen screen, ProfileListManager profileManager, String oldName) {
        this.screen = screen;
        this.profileManager = profileManager;
        this.oldName = oldName;
    }

    @Override
    public void onResult(JSONObject response) {
        JSONArray lockedChannels = screen.lockChannelsField.getSelectedItems();
        profileManager.modifyProfileSettings(screen.profileModel, lockedChannels, new ProfileUpdateCallback(this));
    }
}
