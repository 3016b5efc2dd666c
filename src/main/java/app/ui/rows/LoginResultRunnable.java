/*
 * Delivers a null or failed login result on the UI thread: it hides the global loader, then gives
 * the result to the caller's listener when one is present, and otherwise to onProfileLoginSuccess,
 * which shows the login error.
 */
package app.ui.rows;

import app.reminder.EventBus;

import org.json.JSONObject;

class LoginResultRunnable implements Runnable {
    final ProfileLoginCallback callback;
    final JSONObject result;

    LoginResultRunnable(ProfileLoginCallback callback, JSONObject result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {

        EventBus.publish("HIDE_LOADER");

        if (callback.listener != null) {
            callback.listener.onResult(result);
        } else {
            callback.owner.onProfileLoginSuccess(result, callback.profile);
        }
    }
}
