/*
 * Receives the backend's answer to the authorization request started by
 * ContentListComponent.requestPlayback. It writes the return code into the item and either stops
 * with an error popup or continues to the client-side authorization check. It keeps the owner, the
 * item, a private model and the shared model, which ContentAuthorizationCallback reads afterwards.
 * A null response goes straight to that check.
 */
package ae.quavivik.elifeon.components.universe;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.model.ContentModel;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import util.JsonUtils;

import org.json.JSONObject;

/**
 * Callback of the <tt>requestAuthorization</tt> call to the backend.
 */
class ContentRequestCallback implements JsonObjectCallback {
    final ContentListComponent owner;
    final JSONObject item;
    final ContentModel itemModel;
    final ContentModel sharedModel;

    ContentRequestCallback(ContentListComponent owner, JSONObject item, ContentModel itemModel, ContentModel sharedModel) {
        this.owner = owner;
        this.item = item;
        this.itemModel = itemModel;
        this.sharedModel = sharedModel;
    }

    @Override
    public void onResult(JSONObject data) {
        if (data != null) {
            // -1 remains when retcode is absent, so such a response takes the error path below.
            int resultCode = -1;

            if (data.has("retcode")) {
                resultCode = data.optInt("retcode");
            }
            // The code is stored in the item JSON itself, so later readers of the same object see
            // it.
            JsonUtils.putInt(item, "resultCode", resultCode);


            // Update the setting of the channel after a successful request.
            if(resultCode == 0) {
                String channelId = itemModel.getChannelId();
                // Only a successful response with a non-empty channel id updates the channel
                // setting, and only when productManager exists.
                if(channelId != null && !channelId.isEmpty() ) {
                    if( BackendProxy.getInstance().productManager != null ) {
                        BackendProxy.getInstance().productManager.updateChannelSetting(channelId);
                    }
                }
            }

            // The error path is skipped for 0, and for 117571585 when the item is on air now and
            // previewable. Example: 117571585 on a previewable live item goes on to the check;
            // otherwise it shows no_available_content_devices.
            if (resultCode != 0 && !(resultCode == 117571585 && itemModel.isNowOnAir() && itemModel.isPreviewable())){

                if( resultCode == 117571586){
                    // No error message for this code, the authorization check still follows.
                } else {
                    // In restricted mode, these three codes skip the popup and continue to the
                    // authorization check; outside it, they show the popup and stop.
                    boolean isRestricedContent = (resultCode == 85983372) || (resultCode == 85983859) || (resultCode == 85983858);
                    if ((!BackendProxy.getInstance().isRestrictedMode()) || (!isRestricedContent)) {
                        App.instance.showErrorPopup(owner.getErrorMessage(resultCode));
                        return;
                    }
                }
            }
        }

        // Reached on success, null data, 117571586, the preview case, or a restricted code in
        // restricted mode.
        App.instance.checkAuthorizationOnUi(item, new ContentAuthorizationCallback(this));
    }
}
