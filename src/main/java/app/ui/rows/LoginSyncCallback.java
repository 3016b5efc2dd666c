/*
 * Finishes a successful login once the push-token sync answers. The sync response itself is
 * ignored: the loader is hidden, cities are reloaded in EDS mode, and the original login result
 * goes to onProfileLoginSuccess.
 */
package app.ui.rows;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import app.reminder.EventBus;
import menu.MenuManager;

import org.json.JSONObject;

class LoginSyncCallback implements JsonObjectCallback {
    final ProfileLoginCallback callback;
    final JSONObject result;

    LoginSyncCallback(ProfileLoginCallback callback, JSONObject result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void onResult(JSONObject response) {
        EventBus.publish("HIDE_LOADER");

        if (BackendProxy.isEdsMode()) {
            MenuManager.getInstance().loadCities();
        }

        callback.owner.onProfileLoginSuccess(result, callback.profile);
    }
}
