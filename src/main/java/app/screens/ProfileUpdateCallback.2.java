package app.screens;

import app.callbacks.JsonObjectCallback;

import org.json.JSONObject;

/**
 * Hands the settings response to the UI thread, where ProfileUpdateTask touches views.
 */
class ProfileUpdateCallback implements JsonObjectCallback {
    final ProfileSaveCallback saveCallback;

    ProfileUpdateCallback(ProfileSaveCallback saveCallback) {
        this.saveCallback = saveCallback;
    }

    @Override
    public void onResult(final JSONObject response) {
        saveCallback.screen.runOnUiThread(new ProfileUpdateTask(this, response));
    }
}
