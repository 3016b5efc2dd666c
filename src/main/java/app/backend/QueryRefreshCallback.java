/*
 * Runs after the profile list is re-queried following a successful change. It reloads the list and
 * copies the edited profile's settings and account data onto the reloaded entry and into shared
 * caches. It then reports the query result to the caller, either directly or after a lock update.
 */
package app.backend;

import org.json.JSONObject;

import menu.MenuManager;
import menu.ProfileModel;
import app.callbacks.JsonObjectCallback;

class QueryRefreshCallback implements JsonObjectCallback {
    final ModifyProfileCallback parent;

    QueryRefreshCallback(ModifyProfileCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(JSONObject result) {

        // An absent or empty list is not loaded, so the profiles already held stay in place.
        if (result != null && result.has("profilelist")
                && result.optJSONArray("profilelist").length() > 0) {
            this.parent.profileManager.loadProfiles(result.optJSONArray("profilelist"));
        }

        ProfileModel next = this.parent.profileManager.profilesById.get(this.parent.profile.getId());
        if (next != null) {

            // For a kids profile the caller gets the result at once, skipping the settings copy
            // and the lock update.
            if (MenuManager.getInstance().isKidsProfile()) {
                if (this.parent.callback != null) {
                    this.parent.callback.onResult(result);
                }
                return;
            }

            // Get current settings and apply
            this.parent.profileManager.updateSubscriber(next.getId(), this.parent.profile.getSettingsJson(), null,
                    false);

            // Update ext settings
            next.settingsData = this.parent.profile.getSettingsJson();
            next.accountData = this.parent.profile.accountData;

            // Only ids already in the settings cache are overwritten; none are added.
            if (this.parent.profileManager.profileSettings != null
                    && this.parent.profileManager.profileSettings.containsKey(next.getId())) {
                this.parent.profileManager.profileSettings.put(next.getId(), next.settingsData);
            }

            if (MenuManager.getInstance().hasCurrentUser() && MenuManager.getInstance().isCurrentUser(next.getId())) {
                BackendProxy.getInstance().accountInfo.accountData = next.accountData;
                BackendProxy.getInstance().accountInfo.settingsData = next.settingsData;
            }

        }

        // In EDS mode the caller is answered through ForwardCallback when the lock manager invokes
        // it.
        if (BackendProxy.isEdsMode()) {
            BackendProxy.getInstance().lockManager.updateLocks(this.parent.settings, this.parent.profile.getId(),
                    new ForwardCallback(this, result));
        } else {
            if (this.parent.callback != null) {
                this.parent.callback.onResult(result);
            }
        }
    }
}
