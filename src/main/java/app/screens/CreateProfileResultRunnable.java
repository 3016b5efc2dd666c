package app.screens;

import app.backend.BackendProxy;
import app.reminder.EventBus;
import menu.MenuManager;
import menu.ProfileModel;

import org.json.JSONObject;

class CreateProfileResultRunnable implements Runnable {
    private final JSONObject aval;
    
    final CreateProfileCallback enclosing;

    CreateProfileResultRunnable(CreateProfileCallback enclosing, JSONObject aval) {
        this.enclosing = enclosing;
        this.aval = aval;
    }

    @Override
    public void run() {
        // A null result or a nonzero "retcode" is a failure. Retcodes 3 and 85983401 get their own
        // message keys; others use the generic one.
        if (this.aval == null) {
            enclosing.component.pendingRequest = null;
            enclosing.component.showErrorPopup("create_profile_failed");
        } else if (aval.has("retcode") && aval.optInt("retcode") != 0) {
            enclosing.component.pendingRequest = null;
            int retcode = aval.optInt("retcode");
            String messageKey = "create_profile_failed";
            
            if (retcode == 3) {
                messageKey = "error_3";
            } else if (retcode == 85983401){
                messageKey = "error_85983401";
            }
            enclosing.component.showErrorPopup(messageKey);
        } else {
            // On success the new profile is found by name, and "1" in the default user field also
            // makes it the default. Then the loader hides, the id is saved to recents outside kids
            // mode, the listener runs and the screen closes.
            ProfileModel newProfile =enclosing.profileservice.findProfileByName(enclosing.component.profileModel.getName());

            if ("1".equals(enclosing.component.defaultUserField.getFirstSelectedValue())) {// set default profile                 
                enclosing.component.pendingSubscription = BackendProxy.getInstance().profileService.setDefaultProfile(newProfile, new ProfileUpdateCallback(this));
            }
            
            EventBus.publish("HIDE_LOADER");

            if (!MenuManager.getInstance().isKidsMode()) {
                enclosing.component.saveRecentProfile(newProfile.getId());
            }

            if (enclosing.component.createListener != null) {
                enclosing.component.createListener.onProfileCreated();
            }

            enclosing.component.popComponent(true);
            enclosing.component.showCompletionPopup(false);
        }
    }
}
