/*
 * Turns the authorization verdict for an item into a UI action on the ContentListComponent that
 * started playback. The action is one of: a subscription screen, a restriction popup, a
 * CONTENT_DETAILS event, an nPVR subscription prompt, an already-subscribed message, or a request
 * to open the downloads section. ContentRequestCallback.onResult creates it and passes itself in,
 * so the switch reads the owner, the item and the shared model from that callback.
 */
package ae.quavivik.elifeon.components.universe;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.backend.managers.AuthorizationManager;
import ae.quavivik.elifeon.backend.services.mymedia.MyMediaDownloadsService;
import ae.quavivik.elifeon.model.ContentModel;
import ae.quavivik.elifeon.views.common.PackageSubscriptionView;

import app.callbacks.AuthorizationCallback;

import org.json.JSONObject;

/**
 * Handles the authorization result after a successful {@link ContentRequestCallback}.
 */
class ContentAuthorizationCallback implements AuthorizationCallback {
    /**
     * Holds the owning component, the tapped item and the shared model, so the switch can reach
     * them when the asynchronous check returns.
     */
    final ContentRequestCallback requestCallback;

    ContentAuthorizationCallback(ContentRequestCallback owner) {
        requestCallback = owner;
    }

    @Override
    public void onAuthorization(AuthorizationManager.AuthorizationType type, JSONObject data) {
        switch (type) {
            case SUBSCRIBE_ONLINE: {

                final PackageSubscriptionView subView = new PackageSubscriptionView(requestCallback.owner.getContext());
                subView.setData(data);
                requestCallback.owner.pushComponent(subView, true);
                return;
            }

            case DEVICE_RESTRICTION:
                App.instance.showPopup(requestCallback.owner.localize("content_device_restriction"), false);
                return;

            case ISP_RESTRICTION: {
                String message;
                // sharedModel is the ContentModel singleton, whose content requestPlayback set to
                // this item, so the channel check reads that item.
                if (requestCallback.sharedModel.isChannel()) {
                    message = requestCallback.owner.localize("channel_isp_restriction");
                } else {
                    message = requestCallback.owner.localize("content_geo_restricton_ISP");
                }
                App.instance.showPopup(message, false);
            }
            return;

            case GEO_RESTRICTION: {
                String message;
                if (requestCallback.sharedModel.isChannel()) {
                    message = requestCallback.owner.localize("channel_geo_restriction");
                } else {
                    message = requestCallback.owner.localize("content_geo_restricton");
                }
                App.instance.showPopup(message, false);
                return;
            }

            case AUTHORIZED:
            case WATCH_AND_BUY_SUPPORT:
            case IGNORE: {
                // These outcomes publish the item as CONTENT_DETAILS through the owner instead of
                // starting playback here.
                requestCallback.owner.trackContentDetails(requestCallback.item);
            }
            break;

            case UNSUBSCRIBED_NPVRPACKAGE: {

                // A fresh model wraps the item, so subscribePvr reads its id and price fields
                // without going through the shared singleton.
                final ContentModel model = new ContentModel();
                model.content = requestCallback.item;
                requestCallback.owner.subscribePvr("subscribe_npvr", model);
            }
            break;

            case SUBSCRIBED_NPVRPACKAGE:
                requestCallback.owner.showMessagePopup("already_subscribed");
                break;

            case CONTENT_DOWNLOAD:
                // The downloads section is requested by the simple class name of
                // MyMediaDownloadsService; with no listener set, nothing happens.
                if (requestCallback.owner.contentEventListener != null) {
                    requestCallback.owner.contentEventListener.onComponentRequested(MyMediaDownloadsService.class.getSimpleName());
                }
                break;
        }
    }
}
