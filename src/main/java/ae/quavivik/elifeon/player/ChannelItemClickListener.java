/*
 * Handles taps on rows of the channel selector. It records the switch on the playback view
 * singleton and compares the tapped channel with the current one through the shared ContentModel
 * instance. It then either opens a watchlist channel directly or asks for authorization. Outside
 * EDS mode the check goes through App with a ChannelAuthCallback. In EDS mode the authorization
 * manager is queried and ContentResultCallback handles the reply. Long presses do nothing.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.components.universe.ItemTouchDetector;
import ae.quavivik.elifeon.model.ContentModel;

import android.view.View;

import app.backend.BackendProxy;

import org.json.JSONObject;

class ChannelItemClickListener implements ItemTouchDetector.ItemListener {
    final ChannelSelectorView selector;

    ChannelItemClickListener(ChannelSelectorView selector) {
        this.selector = selector;
    }

    @Override
    public void onItemClick(View view, int position) {
        // These playback-view fields are set before any check, so they change even when the tap
        // lands on the channel already playing.
        PlaybackView.getInstance().channelClicked = true;
        PlaybackView.getInstance().previousChannel = this.selector.currentChannel;
        PlaybackView.getInstance().productId = PlaybackView.getInstance().getCurrentProductId();
        ChannelSelectorView.ChannelItemView itemView = (ChannelSelectorView.ChannelItemView) view;
        JSONObject channelData = itemView.getData();
        PlaybackView.getInstance().clickedChannel = channelData;
        ContentModel model = ContentModel.getInstance();
        // The shared ContentModel is pointed first at the current channel to read its old values,
        // then at the tapped channel. The reads of old values must stay between these two
        // assignments.
        model.content = this.selector.currentChannel;
        boolean wasTimeshift = model.isLocalTimeshift();
        boolean wasPreviewable = model.isPreviewable();
        String previousChannelId = model.getChannelId();
        String previousChannelNumber = model.getChannelNumber();
        model.content = channelData;
        boolean isTimeshift = model.isLocalTimeshift();
        // True only when moving from a channel without local timeshift to one with it.
        this.selector.channelSwitched = !wasTimeshift && isTimeshift;
        String newChannelId = model.getChannelId();
        String newChannelNumber = model.getChannelNumber();
        // Tapping the channel already playing stops here. A null previous id skips this early
        // return.
        if (previousChannelId != null && previousChannelId.equals(newChannelId)) {
            return;
        }
        // A preview that was running on the old channel is refreshed before switching away.
        if (this.selector.currentChannel != null && wasPreviewable && !previousChannelId.equals(newChannelId)) {
            PlaybackView.getInstance().refreshPreview();
        }
        // This reads the tapped channel, because model.content was switched above. Watchlist
        // channels skip authorization here; openChannel applies its own program rules.
        if (model.isWatchlistChannel()) {
            this.selector.openChannelAsync(itemView.getData());
            return;
        }
        if (!BackendProxy.isEdsMode()) {
            // The old and new channel numbers travel with the callback so that a successful
            // authorization can report the switch.
            App.instance.checkAuthorizationOnUi(channelData, new ChannelAuthCallback(this, channelData, previousChannelNumber, newChannelNumber, itemView));
        } else {
            String contentId = model.getContentIdString();
            String contentTypeName = model.getContentTypeName();
            int businessType = BackendProxy.getInstance().authorizationManager.getBusinessType(model);
            // The reply comes back to ContentResultCallback, which checks its retcode before
            // running App's authorization check.
            BackendProxy.getInstance().authorizationManager.requestAuthorization(contentId, contentTypeName, businessType, 1, new ContentResultCallback(this, channelData, model, itemView));
        }
    }

    @Override
    public void onItemLongPress(View view, int position) {
    }
}
