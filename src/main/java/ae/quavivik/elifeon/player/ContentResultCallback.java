/*
 * Handles the EDS authorization reply for a tapped channel. It stores the reply's retcode on the
 * channel JSON as "resultCode" and records a view for the channel on success. It then either stops
 * with an error popup or goes on to App's authorization check with a ContentAuthCallback.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.model.ContentModel;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;

import util.JsonUtils;

import org.json.JSONObject;

class ContentResultCallback implements JsonObjectCallback {
    final ChannelItemClickListener listener;
    final JSONObject channelJson;
    final ContentModel model;
    final ChannelSelectorView.ChannelItemView itemView;

    ContentResultCallback(ChannelItemClickListener listener, JSONObject channelJson, ContentModel model, ChannelSelectorView.ChannelItemView itemView) {
        this.listener = listener;
        this.channelJson = channelJson;
        this.model = model;
        this.itemView = itemView;
    }

    @Override
    public void onResult(JSONObject jSONObject) {
        if (jSONObject != null) {
            // A reply without "retcode" counts as -1, which fails the test below and shows the
            // error popup with getErrorMessage's empty text.
            int retCode = -1;
            if (jSONObject.has("retcode")) {
                retCode = jSONObject.optInt("retcode");
            }
            JsonUtils.putInt(this.channelJson, "resultCode", retCode);
            if (retCode == 0) {
                ContentModel newContent = new ContentModel();
                newContent.content = this.channelJson;
                String channelId = newContent.getChannelId();
                // The view is recorded only for a non-empty channel id and when a product manager
                // exists.
                if (channelId != null && !channelId.isEmpty() && BackendProxy.getInstance().productManager != null) {
                    BackendProxy.getInstance().productManager.recordView(channelId);
                }
            }
            // Non-zero codes still go on in three cases: 117571585 on a channel that is now on air
            // and previewable; 117571586 always; and, in EDS mode, 85983372, 85983859 or 85983858.
            // Any other code shows getErrorMessage's text and stops here.
            if (retCode != 0 && (retCode != 117571585 || !this.model.isNowOnAir() || !this.model.isPreviewable()) && retCode != 117571586
                    && (!BackendProxy.isEdsMode() || retCode != 85983372 && retCode != 85983859 && retCode != 85983858)) {
                App.instance.showErrorPopup(this.listener.selector.getErrorMessage(retCode));
                return;
            }
            jSONObject.optString("productId");
        }
        // A null reply skips all the checks and goes straight to the authorization check.
        App.instance.checkAuthorizationOnUi(this.channelJson, new ContentAuthCallback(this));
    }
}
