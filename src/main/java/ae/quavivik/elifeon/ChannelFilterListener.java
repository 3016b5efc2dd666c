/*
 * Confirm handler for the channel-filter popup shown by App. It holds the content object and the
 * authorization callback, and on confirm with a signed-in account it reloads the channel list so
 * that ChannelFilterResultListener can repeat the authorization check. Cancel does nothing, so the
 * callback is never called.
 */
package ae.quavivik.elifeon;

import ae.quavivik.elifeon.components.popup.PopupFactory;

import app.backend.BackendProxy;
import app.callbacks.AuthorizationCallback;
import menu.ProfileModel;

import org.json.JSONObject;

class ChannelFilterListener implements PopupFactory.PopupListener {
    final App app;
    final JSONObject object;
    final AuthorizationCallback callback;

    ChannelFilterListener(App app, JSONObject object, AuthorizationCallback callback) {
        this.app = app;
        this.object = object;
        this.callback = callback;
    }

    @Override
    public void onConfirm(PopupFactory.BasePopup popup) {
        ProfileModel accountInfo = BackendProxy.getInstance().accountInfo;
        if (accountInfo != null) {
            BackendProxy.getInstance().channelService.loadChannelList(null, "-100", new ChannelFilterResultListener(this));
        }
    }

    @Override
    public void onCancel(PopupFactory.BasePopup popup) {

    }
}
