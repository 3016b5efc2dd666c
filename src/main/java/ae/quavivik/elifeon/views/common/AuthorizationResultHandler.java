/*
 * Turns the outcome of an authorization check into a UI action for the content held by a
 * ContentResultHandler, which supplies both the item and the ContentRowView that owns it.
 * Depending on the type, it opens the item, publishes an event bus message or shows a localized
 * popup, and authorization types without a case are ignored.
 */
package ae.quavivik.elifeon.views.common;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.backend.managers.AuthorizationManager;

import app.callbacks.AuthorizationCallback;
import app.reminder.EventBus;

import org.json.JSONObject;

class AuthorizationResultHandler implements AuthorizationCallback {

  final ContentResultHandler resultHandler;

  AuthorizationResultHandler(ContentResultHandler resultHandler) {
    this.resultHandler = resultHandler;
  }

  @Override public void onAuthorization(AuthorizationManager.AuthorizationType type, JSONObject jsonObject) {
    // IGNORE and AUTHORIZED share one path, so an ignored check opens details the same way a
    // granted one does.
    switch (type) {
      case IGNORE:
      case AUTHORIZED:
      {
        resultHandler.owner.openContentDetails(resultHandler.content);
      } break;
      case WATCH_AND_BUY_SUPPORT: {
        EventBus.publishWithData("CONTENT_DETAILS", resultHandler.content);
      } break;
      case DEVICE_RESTRICTION:
        App.instance.showPopup(resultHandler.owner.localize("content_device_restriction"), false); break;
      case SUBSCRIBE_ONLINE: {
        EventBus.publishWithData("OPEN_SUBSCRIBE_VIEW", jsonObject);
      } break;
      case GEO_RESTRICTION:
      {
        String key = "content_geo_restricton";
        // An item counts as a channel only if it has a "type" key and either a "channelid" key or
        // a type of VIDEO_CHANNEL or CHANNEL, compared case-insensitively; {"channelid":5} with no
        // type keeps the content message.
        if (resultHandler.content != null && resultHandler.content.has("type") && (resultHandler.content.has("channelid") ||
                resultHandler.content.optString("type").equalsIgnoreCase("VIDEO_CHANNEL") ||
                resultHandler.content.optString("type").equalsIgnoreCase("CHANNEL")))
          key = "channel_geo_restriction";
        App.instance.showPopup(resultHandler.owner.localize(key), false);
      } break;
      case ISP_RESTRICTION:
      {
        String key = "content_geo_restricton_ISP";
        if (resultHandler.content != null && resultHandler.content.has("type") && (resultHandler.content.has("channelid") ||
                resultHandler.content.optString("type").equalsIgnoreCase("VIDEO_CHANNEL") ||
                resultHandler.content.optString("type").equalsIgnoreCase("CHANNEL")))
          key = "channel_isp_restriction";
        App.instance.showPopup(resultHandler.owner.localize(key), false);
      } break;
    }
  }

}
