/*
 * Applies a channel fetch result on the UI thread after hiding the spinner. An empty array shows a
 * popup naming the local and remote filters and rolls the selections back to the profile's stored
 * filters. A null result shows a server error popup. A non-empty result marks channels as loaded
 * and reloads the list through reloadAfterTransfer.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;

import app.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

class ChannelsResultRunnable implements Runnable {
    final ChannelsResultCallback callback;
    final JSONArray channels;

    ChannelsResultRunnable(ChannelsResultCallback callback, JSONArray channels) {
        this.callback = callback;
        this.channels = channels;
    }

    @Override
    public void run() {
        this.callback.selector.hideLoadingAndShowList();
        if (this.channels == null || this.channels.length() <= 0) {
            if (this.channels != null && this.channels.length() == 0) {
                // Builds the filter names for the message: the local filter's name and a comma,
                // then each remote name after a space, with commas between them and none after the
                // last. Local Sports with remote A and B gives "Sports, A, B".
                String filterMessage = "" + this.callback.profile.getChannelFilterName(this.callback.selectedFilterId) + ",";
                if (this.callback.selector.remoteSelections != null && this.callback.selector.remoteSelections.length() > 0) {
                    int j = this.callback.selector.remoteSelections.length();
                    for (int i = 0; i < j; i++) {
                        JSONObject remoteObj = this.callback.selector.remoteSelections.optJSONObject(i);
                        if (remoteObj != null) {
                            String remoteFilterName = remoteObj.optString("name");
                            if (i == j-1) {
                                filterMessage = filterMessage + " " + remoteFilterName;
                            } else {
                                filterMessage = filterMessage + " " + remoteFilterName + ",";
                            }
                        }
                    }
                }
                // The names replace "$filters" in the localized no-channels text.
                PopupManager.getInstance().show(PopupFactory.createBasePopup(this.callback.selector.getContext()).withMessage(this.callback.selector.localize("no_channels_in_selected").replace("$filters", filterMessage), this.callback.selector.localize("ok")).build());
                // Rolls back the failed choice: the filter view is reset to the profile's filters,
                // and the selections and title are read back from it.
                this.callback.selector.updateEpgView();
                this.callback.selector.localSelections = this.callback.selector.epgView.getLocalChannelsSelections();
                this.callback.selector.remoteSelections = this.callback.selector.epgView.getRemoteChannelsSelections();
                this.callback.selector.updateFilterTitle();
                return;
            }
            // Reached only when the result is null.
            Logger.debug("ERROR", "ERROR");
            PopupManager.getInstance().show(PopupFactory.createBasePopup(this.callback.selector.getContext()).withMessage(this.callback.selector.localize("server_error"), this.callback.selector.localize("ok")).build());
            return;
        }
        PlaybackView.getInstance().channelsLoaded = true;
        this.callback.selector.reloadAfterTransfer();
    }
}
