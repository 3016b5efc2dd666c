/*
 * Receives the add-profile response from ProfileListManager and hands it, with the screen and the
 * manager, to a CreateProfileResultRunnable that runs on the screen's UI thread.
 */
package app.screens;

import app.backend.ProfileListManager;
import app.callbacks.JsonObjectCallback;

import org.json.JSONObject;

class CreateProfileCallback implements JsonObjectCallback {
    final  CreateProfileComponent screen;

    final ProfileListManager profileservice;

    CreateProfileCallback(CreateProfileComponent screen, ProfileListManager profileservice) {
        this.screen = screen;
        this.profileservice = profileservice;
    }

    @Override
    public void onResult(final JSONObject result) {
        screen.runOnUiThread(new CreateProfileResultRunnable(this,result));
        
    }

}
