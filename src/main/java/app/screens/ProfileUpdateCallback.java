package app.screens;

import app.callbacks.JsonObjectCallback;

import org.json.JSONObject;

/**
 * Made by CreateProfileResultRunnable, where the result of setting the default profile is not
 * used, or by ProfileSaveCallback, where it hands the settings response to the UI thread, where
 * ProfileUpdateTask touches views.
 */
class ProfileUpdateCallback implements JsonObjectCallback {
    
        final CreateProfileResultRunnable outer;
        final ProfileSaveCallback saveCallback;

        ProfileUpdateCallback(CreateProfileResultRunnable outer) {
            this.outer = outer;
            this.saveCallback = null;
        }

        ProfileUpdateCallback(ProfileSaveCallback saveCallback) {
            this.outer = null;
            this.saveCallback = saveCallback;
        }

        /**
         * Does nothing without a saveCallback.
         */
        @Override
        public void onResult(final JSONObject results) {
            if (saveCallback != null) {
                saveCallback.screen.runOnUiThread(new ProfileUpdateTask(this, results));
            }
        }
    }
