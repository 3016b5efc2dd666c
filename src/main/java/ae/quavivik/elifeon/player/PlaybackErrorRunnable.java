/*
 * Reads a playback check reply on the UI thread. Retcode 0 schedules hiding of the controls; any
 * other result shows an error popup when a message exists. It then either closes the details view
 * for preview content or releases the player and shows the controls again.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.App;

import org.json.JSONObject;

class PlaybackErrorRunnable implements Runnable {
    final PlaybackCheckCallback parent;
    final JSONObject json;
    PlaybackErrorRunnable(PlaybackCheckCallback parent, JSONObject json){ this.parent = parent; this.json = json;}
    @Override
    public void run() {
        // Code starts at -1, so a null reply or one without a retcode takes the error path.
        int code = -1;
        String message = null;
        if (json != null && json.has("retcode")) {
            code = json.optInt("retcode");
            switch (code) {
                // Each known retcode maps to a localized message key; unmapped codes leave message
                // null.
                case 85983859: case 85983372: message = parent.parent.playbackView.localize("content_geo_restricton"); break;
                case 85983858: message = parent.parent.playbackView.localize("content_geo_restricton_ISP"); break;
                case 85983382: message = parent.parent.playbackView.localize("content_device_restriction"); break;
                case 117571585: case 85983383: message = parent.parent.playbackView.localize("no_available_content_devices"); break;
                case 67242120: message = parent.parent.playbackView.localize("content_not_exist"); break;
                default: break;
            }
        }
        if (code == 0) {
            // The delay comes from ValidityCheckCallback's delayMillis, and nothing is scheduled
            // when the handler is null.
            if (parent.parent.playbackView.handler != null)
                parent.parent.playbackView.handler.postDelayed(parent.parent.playbackView.hideControlsRunnable, parent.parent.delayMillis);
        } else {
            // The server's retmsg is used only when no mapped message was found; with neither, no
            // popup appears.
            if (message == null && json != null && json.has("retmsg")) message = json.optString("retmsg");
            if (message != null) App.instance.showErrorPopup(message);
            if (parent.parent.playbackView.contentDetailsView != null ) {
                // Preview content closes the details view instead of releasing the player.
                if ( parent.parent.playbackView.content != null &&  parent.parent.playbackView.content.isPreview()) {
                    parent.parent.playbackView.contentDetailsView.close();
                } else {
                    // releasingPlayer stays true only for the duration of the releasePlayer call.
                    parent.parent.playbackView.releasingPlayer = true;
                    parent.parent.playbackView.releasePlayer();
                    parent.parent.playbackView.releasingPlayer = false;
                    parent.parent.playbackView.hideLoading();
                    parent.parent.playbackView.controls.show();
                    // The details view's play button is made visible again after the release.
                    parent.parent.playbackView.contentDetailsView.setPlayButtonVisible(true);
                }
            } else {
                // With no details view, the same release steps run, without the play button.
                parent.parent.playbackView.releasingPlayer = true;
                parent.parent.playbackView.releasePlayer();
                parent.parent.playbackView.releasingPlayer = false;
                parent.parent.playbackView.hideLoading();
                parent.parent.playbackView.controls.show();
            }
        }
    }
}
