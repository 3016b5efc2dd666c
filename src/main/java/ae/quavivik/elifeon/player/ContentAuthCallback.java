/*
 * Acts on the authorization result that follows a successful EDS content check. It reads the
 * listener, the row and the channel JSON from the ContentResultCallback that created it. It
 * handles each result type as ChannelAuthCallback does, except that an authorized result opens the
 * channel without scheduling a play record.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.backend.managers.AuthorizationManager;

import app.callbacks.AuthorizationCallback;
import app.reminder.EventBus;

import org.json.JSONObject;

class ContentAuthCallback implements AuthorizationCallback {
    final ContentResultCallback outer;

    ContentAuthCallback(ContentResultCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onAuthorization(AuthorizationManager.AuthorizationType authorizationType, JSONObject jSONObject) {
        switch (authorizationType) {
            case AUTHORIZED:
                outer.listener.selector.openChannelAsync(outer.itemView.getData());
                return;
            // IGNORE publishes the details event, then falls through to default's return.
            case IGNORE:
                EventBus.publishWithData("CONTENT_DETAILS", outer.itemView.getData());
            default:
                return;
            case WATCH_AND_BUY_SUPPORT:
                // Opens the channel JSON captured at tap time, which ContentResultCallback has
                // tagged with a resultCode.
                outer.listener.selector.openChannelAsync(outer.channelJson);
                return;
            case SUBSCRIBE_ONLINE:
                EventBus.publish("EXIT_FULLSCREEN");
                if (PlaybackView.getInstance().contentDetailsView != null) {
                    PlaybackView.getInstance().contentDetailsView.playWatchlistItem();
                    PlaybackView.getInstance().contentDetailsView.pendingContent = outer.itemView.getData();
                }
                EventBus.publishWithData("OPEN_SUBSCRIBE_VIEW", jSONObject);
                return;
            // Each restriction case shows its own localized message through App.showPopup.
            case ISP_RESTRICTION:
                App.instance.showPopup(outer.listener.selector.localize("channel_isp_restriction"), false);
                return;
            case GEO_RESTRICTION:
                App.instance.showPopup(outer.listener.selector.localize("channel_geo_restriction"), false);
                return;
            case DEVICE_RESTRICTION:
                App.instance.showPopup(outer.listener.selector.localize("content_device_restriction"), false);
        }
    }
}
