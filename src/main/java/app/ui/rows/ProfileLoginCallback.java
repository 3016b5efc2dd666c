/*
 * Routes a profile login response. A success goes through push-token sync and then
 * LoginSyncCallback, while a null or failed result goes to LoginResultRunnable on the UI thread.
 */
package app.ui.rows;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import menu.ProfileModel;

import org.json.JSONObject;

class ProfileLoginCallback implements JsonObjectCallback {
    final ProfilesView owner;
    final JsonObjectCallback listener;
    final ProfileModel profile;

    ProfileLoginCallback(ProfilesView owner, JsonObjectCallback listener, ProfileModel profile) {
        this.owner = owner;
        this.listener = listener;
        this.profile = profile;
    }

    @Override
    public void onResult(final JSONObject result) {

        if (result != null) {
            // optInt yields 0 for a missing retcode, so a response without one counts as success
            // here.
            int retcode = result.optInt("retcode");

            if (retcode == 0) {
                BackendProxy.getInstance().pushTokenRegistrar.synchronize(new LoginSyncCallback(this, result));
                return;
            }
        }

        owner.runOnUiThread(new LoginResultRunnable(this, result));
    }
}
