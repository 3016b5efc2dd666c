/*
 * Acts on the outcome of an authorization check for one recording. PlaybackCheckCallback builds it
 * and hands it to the app's authorization call. Through the owning check it reaches the screen and
 * the recording. Two outcomes open the recording's content details, three show a localized
 * restriction popup, one pushes a package subscription screen filled from the response data, and
 * any other outcome does nothing.
 */
package app.screens;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.backend.managers.AuthorizationManager;
import ae.quavivik.elifeon.views.common.PackageSubscriptionView;

import org.json.JSONObject;

class AuthorizationCallback implements app.callbacks.AuthorizationCallback {
    /**
     * Source of the screen, used for localizing, popups and navigation, and of the recording to
     * open.
     */
    final PlaybackCheckCallback checkCallback;

    AuthorizationCallback(PlaybackCheckCallback checkCallback) {
        this.checkCallback = checkCallback;
    }

    @Override
    public void onAuthorization(AuthorizationManager.AuthorizationType type, JSONObject data) {

        // Cases are AuthorizationType ordinals
        switch (type.ordinal()) {
            case 0:
            case 15:
                checkCallback.recordingsView.openContentDetails(checkCallback.recording);
                break;
            case 9:
                String message = checkCallback.recordingsView.localize("channel_isp_restriction");
                App.instance.showPopup(message, false);
                break;
            case 10:
                message = checkCallback.recordingsView.localize("channel_geo_restriction");
                App.instance.showPopup(message, false);
                break;
            case 8:
                // The response data goes to the subscription screen unchanged, and the screen is
                // pushed onto the recordings view's stack.
                PackageSubscriptionView subscriptionView = new PackageSubscriptionView(checkCallback.recordingsView.getContext());
                subscriptionView.setData(data);
                checkCallback.recordingsView.pushComponent(subscriptionView, true);
                break;
            case 11:
                App.instance.showPopup(checkCallback.recordingsView.localize("content_device_restriction"), false);
                break;
            default:
                break;
        }
    }
}
