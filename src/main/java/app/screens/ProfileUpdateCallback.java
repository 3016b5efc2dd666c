package app.screens;

import app.callbacks.JsonObjectCallback;

import org.json.JSONObject;

class ProfileUpdateCallback implements JsonObjectCallback {
    
        final CreateProfileResultRunnable outer;

        ProfileUpdateCallback(CreateProfileResultRunnable outer) {
            this.outer = outer;
        }

        /**
         * The result of setting the default profile is not used.
         */
        @Override
        public void onResult(JSONObject results) {
        }
    }
