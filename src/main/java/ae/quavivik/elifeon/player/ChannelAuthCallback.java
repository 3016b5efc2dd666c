/*
 * Handles the authorization result for a channel tapped in the selector list. It keeps what was
 * captured at tap time: the click listener, the channel JSON, the old and new channel numbers and
 * the tapped row. An authorized result opens the row's channel and schedules a play record one
 * second later. The other results publish an event, start the subscribe flow or show a localized
 * restriction popup.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.backend.managers.AuthorizationManager;

import app.callbacks.AuthorizationCallback;

import app.reminder.EventBus;

import org.json.JSONObject;

class ChannelAuthCallback implements AuthorizationCallback {
    final ChannelItemClickListener listener;
    final JSONObject channelJson;
    /**
     * Channel numbers from before and after the switch. They are passed unchanged to the play
     * record made by DelayedOpenRunnable.
     */
    final String fromChannelNo;
    final String toChannelNo;
    final ChannelSelectorView.ChannelItemView itemView;

    ChannelAuthCallback(ChannelItemClickListener listener, JSONObject channelJson, String fromChannelNo, String toChannelNo, ChannelSelectorView.ChannelItemView itemView) {
        this.listener = listener;
        this.channelJson = channelJson;
        this.fromChannelNo = fromChannelNo;
        this.toChannelNo = toChannelNo;
        this.itemView = itemView;
    }

    @Override
    public void onAuthorization(AuthorizationManager.AuthorizationType authorizationType, JSONObject jSONObject) {
        switch (authorizationType) {
            case AUTHORIZED:
                // The record is posted on the selector view's handler, so it runs about 1000 ms
                // after the open has been queued on the UI thread.
                this.listener.selector.postDelayed(new DelayedOpenRunnable(this), 1000L);
                this.listener.selector.openChannelAsync(this.itemView.getData());
                return;
            case IGNORE:
                // IGNORE publishes the row's data for the details screen. It then falls through to
                // default, which only returns.
                EventBus.publishWithData("CONTENT_DETAILS", this.itemView.getData());
            default:
                return;
            case WATCH_AND_BUY_SUPPORT:
                // Opens the channel JSON captured when the tap happened, not the row's current
                // data.
                this.listener.selector.openChannelAsync(this.channelJson);
                return;
            case SUBSCRIBE_ONLINE:
                EventBus.publish("EXIT_FULLSCREEN");
                // The content details view is optional. When it is present, it plays its watchlist
                // item and keeps the tapped channel as pending content before the subscribe view
                // is opened.
                if (PlaybackView.getInstance().contentDetailsView != null) {
                    PlaybackView.getInstance().contentDetailsView.playWatchlistItem();
                    PlaybackView.getInstance().contentDetailsView.pendingContent = this.itemView.getData();
                }
                EventBus.publishWithData("OPEN_SUBSCRIBE_VIEW", jSONObject);
                return;
            case ISP_RESTRICTION:
                App.instance.showPopup(this.listener.selector.localize("channel_isp_restriction"), false);
                return;
            case GEO_RESTRICTION:
                App.instance.showPopup(this.listener.selector.localize("channel_geo_restriction"), false);
                return;
            case DEVICE_RESTRICTION:
                App.instance.showPopup(this.listener.selector.localize("content_device_restriction"), false);
        }
    }
}
