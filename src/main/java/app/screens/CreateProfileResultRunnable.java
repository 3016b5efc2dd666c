/*
 * Finishes profile creation on the UI thread from the add-profile response held for a
 * CreateProfileCallback. A null response or a non-zero retcode clears the screen's pendingRequest
 * and shows an error; otherwise it finds the new profile by name, may make it the default, records
 * it and closes the screen.
 */
package app.screens;

import app.backend.BackendProxy;
import app.reminder.EventBus;
import menu.MenuManager;
import menu.ProfileModel;

import org.json.JSONObject;

class CreateProfileResultRunnable implements Runnable {
    private final JSONObject result;
    
    final CreateProfileCallback enclosing;

    CreateProfileResultRunnable(CreateProfileCallback enclosing, JSONObject result) {
        this.enclosing = enclosing;
        this.result = result;
    }

    @Override
    public void run() {
        // A response with no retcode at all is treated as success.
        if (this.result == null) {
            enclosing.screen.pendingRequest = null;
            enclosing.screen.showErrorPopup("create_profile_failed");
        } else if (result.has("retcode") && result.optInt("retcode") != 0) {
            enclosing.screen.pendingRequest = null;
            // retcode 3 and 85983401 have their own message keys; any other non-zero code uses
            // create_profile_failed.
            int retcode = result.optInt("retcode");
            String messageKey = "create_profile_failed";
            
            if (retcode == 3) {
                messageKey = "error_3";
            } else if (retcode == 85983401){
                messageKey = "error_85983401";
            }
            enclosing.screen.showErrorPopup(messageKey);
        } else {
            ProfileModel newProfile =enclosing.profileservice.findProfileByName(enclosing.screen.profileModel.getName());

            // A default-user choice of "1" (yes) starts a set-default request kept in
            // pendingSubscription; its result is not used.
            if ("1".equals(enclosing.screen.defaultUserField.getFirstSelectedValue())) {// set default profile                 
                enclosing.screen.pendingSubscription = BackendProxy.getInstance().profileListManager.setDefaultProfile(newProfile, new ProfileUpdateCallback(this));
            }
            
            EventBus.publish("HIDE_LOADER");

            if (!MenuManager.getInstance().isKidsMode()) {
                enclosing.screen.saveRecentProfile(newProfile.getId());
            }

            if (enclosing.screen.createListener != null) {
                enclosing.screen.createListener.onProfileCreated();
            }

            enclosing.screen.popComponent(true);
            enclosing.screen.showCompletionPopup(false);
        }
    }
}
