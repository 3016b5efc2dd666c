package app.screens;

import app.backend.ProfileListManager;
import app.callbacks.JsonObjectCallback;

import org.json.JSONObject;

/**
 * Moves the create result to the UI thread, holding the screen and profile service for
 * CreateProfileResultRunnable.
 */
class CreateProfileCallback implements JsonObjectCallback {
    final  CreateProfileComponent profileManager2;

    final ProfileListManager profileservice;

    CreateProfileCallback(CreateProfileComponent profileManager2, ProfileListManager profileservice) {
        this.profileManager2 = profileManager2;
        this.profileservice = profileservice;
    }

    @Override
    public void onResult(final JSONObject result) {
        profileManager2.runOnUiThread(new CreateProfileResultRunnable(this,result));
        
    }

}
