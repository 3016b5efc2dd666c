/*
 * Gates playback of a recording on the backend's reply to an authorization request. A zero retcode
 * first marks the channel authorized with the product manager, when a manager and a channel id
 * exist. Play is allowed for a zero code and for one other fixed code. A second fixed code allows
 * it only for a previewable program now on air. Three further codes allow it while the playback
 * override is on. Any other code shows the matching error popup and stops. When play is allowed,
 * or the reply is null, the channel goes to App.instance.checkAuthorizationOnUi with an
 * AuthorizationCallback that reads this object's fields.
 */
package app.screens;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.activities.MainController;
import ae.quavivik.elifeon.model.ContentModel;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;

import org.json.JSONObject;

class PlaybackCheckCallback implements JsonObjectCallback {
    final RecordingsView recordingsView;
    final ContentModel model;
    final JSONObject channel;
    final JSONObject recording;

    PlaybackCheckCallback(RecordingsView recordingsView, ContentModel model, JSONObject channel, JSONObject recording) {
        this.recordingsView = recordingsView;
        this.model = model;
        this.channel = channel;
        this.recording = recording;
    }

    @Override
    public void onResult(JSONObject checkResult) {
        if (checkResult != null) {
            // A reply without retcode keeps -1, matches no allowed code and ends in the error
            // popup.
            int resultCode = -1;
            if (checkResult.has("retcode")) {
                resultCode = checkResult.optInt("retcode");
            }

            if (resultCode == 0) {
                String channelId = model.getChannelId();
                if (channelId != null && !channelId.isEmpty() && BackendProxy.getInstance().productManager != null) {
                    BackendProxy.getInstance().productManager.onChannelAuthorized(channelId);
                }
            }

            boolean allowPlay = false;

            if (resultCode == 0) {
                allowPlay = true;
            } else if (resultCode == 117571585 && model.isNowOnAir() && model.isPreviewable()) {
                allowPlay = true;
            } else if (resultCode == 117571586) {
                allowPlay = true;
            } else if (BackendProxy.getInstance().isPlaybackOverrideEnabled() && (resultCode == 85983372 || resultCode == 85983859 || resultCode == 85983858)) {
                allowPlay = true;
            }

            if (allowPlay == false) {
                String message = MainController.getInstance().getErrorMessage(resultCode);
                App.instance.showErrorPopup(message);
                return;
            }
        }

        // Reached only after the gate passes or when there is no reply at all.
        App.instance.checkAuthorizationOnUi(channel, new AuthorizationCallback(this));
    }
}
