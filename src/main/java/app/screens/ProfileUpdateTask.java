/*
 * Finishes a profile save from the settings response. It always hides the loader first. On success
 * it rebuilds the available channels, restores a skipped birthday, triggers a language refresh
 * when needed, pops the screen, notifies the listener and shows the completion popup. On failure
 * it restores the old name and reports the error.
 */
package app.screens;

import menu.MenuManager;
import app.backend.BackendProxy;
import app.reminder.EventBus;
import app.util.Logger;

import org.json.JSONObject;

class ProfileUpdateTask implements Runnable {
    final ProfileUpdateCallback updateCallback;
    final JSONObject response;

    ProfileUpdateTask(ProfileUpdateCallback updateCallback, JSONObject response) {
        this.updateCallback = updateCallback;
        this.response = response;
    }

    @Override
    public void run() {
        EventBus.publish("HIDE_LOADER");
        // org.json's optInt returns 0 when "retcode" is absent, so a non-null response without
        // that key takes the success path.
        if (response != null && response.optInt("retcode") == 0) {
            BackendProxy.getInstance().channelService.rebuildAvailableChannels();
            if (updateCallback.saveCallback.screen.dobSkipped) {
                updateCallback.saveCallback.screen.profileModel.setBirthday(updateCallback.saveCallback.screen.originalBirthday);
            }
            String profileLang = updateCallback.saveCallback.screen.profileModel.getLanguageCode();
            // The language refresh happens only when the saved profile is the current user and
            // currentProfileId differs from the profile's saved language code.
            if (updateCallback.saveCallback.screen.currentProfileId != null
                    && MenuManager.getInstance().isCurrentUser(updateCallback.saveCallback.screen.profileModel.getId())
                    && !updateCallback.saveCallback.screen.currentProfileId.equals(profileLang)) {
                updateCallback.saveCallback.screen.currentProfileId = BackendProxy.getInstance().accountInfo.getLanguageCode();
                EventBus.publishWithData("UPDATE_LANGUAGE", "home");
            }
            updateCallback.saveCallback.screen.popComponent(true);
            if (updateCallback.saveCallback.screen.createListener != null) {
                updateCallback.saveCallback.screen.createListener.onProfileCreated();
            }
            updateCallback.saveCallback.screen.showCompletionPopup(true);
        } else {
            updateCallback.saveCallback.screen.profileModel.setName(updateCallback.saveCallback.oldName);
            if (response != null && response.has("retcode")) {
                // Codes 1 to 3 and unknown codes are logged or ignored, then fall through to the
                // generic "edit_failed" popup.
                switch (response.optInt("retcode")) {
                    case 1:
                        Logger.error(ProfileEditScreen.TAG, "Invalid Parameter");
                        break;
                    case 2:
                        Logger.error(ProfileEditScreen.TAG, "System Error");
                        break;
                    case 3:
                        Logger.error(ProfileEditScreen.TAG, "The number of profiles exceeds the upper limit");
                        break;
                    // This code shows its own popup and returns before the generic one.
                    case 85983401:
                        updateCallback.saveCallback.screen.showErrorPopup("error_85983401");
                        return;
                    default:
                        break;
                }
            }
            updateCallback.saveCallback.screen.showErrorPopup("edit_failed");
        }
    }
}
