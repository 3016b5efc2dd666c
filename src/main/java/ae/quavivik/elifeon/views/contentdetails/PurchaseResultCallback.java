/*
 * Applies a completed rent or purchase to the content details screen on the UI thread. It swaps in
 * the new content JSON while keeping the old authorization and stores the price for purchases. It
 * then shows a snackbar, refreshes the buttons, header and subscription state, and tells the
 * active-movies section to update. Last, it opens the watch-options or prebooking popup.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.backend.services.movies.MoviesMyActiveService;
import ae.quavivik.elifeon.player.PlaybackView;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import app.reminder.EventBus;

import org.json.JSONObject;

import ui.snackbar.SnackbarFactory;
import ui.snackbar.SnackbarQueue;

import util.JsonUtils;

// purchase result callback
class PurchaseResultCallback implements JsonObjectCallback {
    final PurchaseCallback parent;
    final JSONObject response;

    PurchaseResultCallback(PurchaseCallback parent, JSONObject response) {
        this.parent = parent;
        this.response = response;
    }

    private void onPurchaseSuccess(JSONObject newJson, boolean buy) {
        ContentDetailsScreen screen = parent.screen;

        // The old authorization is read before the content is replaced and then copied into the
        // new JSON, so it survives the swap.
        if (newJson != null) {
            JSONObject tempAuth = screen.contentModel.getAuthorization();
            screen.contentModel.content = newJson;
            JsonUtils.putObject(newJson, "authorization", tempAuth);
        }

        screen.contentId = screen.contentModel.getId();

        // Promotions always get the prebooking text. Otherwise buy picks buy_success or
        // rent_success.
        String message = screen.contentModel.isPromotion() ?
                screen.localize("prebooking_successful") : screen.localize(
                buy ? "buy_success" : "rent_success");

        // Only purchases store the price against the content id.
        if (buy) {
            BackendProxy.getInstance().productManager.saveSetting(screen.contentModel.getId(),
                    screen.purchasePrice);
        }

        SnackbarQueue.getInstance().enqueue(SnackbarFactory.create(screen.getContext()).setMessage(message));

        BackendProxy.isEdsMode();

        screen.updateSeasonButtons();

        screen.saveRentedMovie();

        // The content is marked subscribed before the header and the subscription manager read it.
        screen.contentModel.setSubscribed(1);
        screen.headerView.setData(screen.contentModel.content);
        BackendProxy.getInstance().subscriptionManager.updateCurrentContent(screen.contentModel.content);

        EventBus.publishWithData("UPDATE_SECTION", MoviesMyActiveService.class.getSimpleName());

        // Promotions skip the changes to the playback panel.
        if (!screen.contentModel.isPromotion()) {
            PlaybackView.getInstance().hideSkipButton();
            PlaybackView.getInstance().showRecordingPanel();
        }

        // A purchase that is not a promotion asks whether to watch now or later. A promotion shows
        // the prebooking message in a popup. A rental goes straight to the watch options.
        if (buy && !screen.contentModel.isPromotion()) {
            screen.showWatchOptionsPopup(screen.localize("now_or_later_buy"));
        } else if (screen.contentModel != null && screen.contentModel.isPromotion()) {
            App.instance.showErrorPopup(screen.localize("prebooking_successful"));
        } else {
            screen.showWatchOptions();
        }
    }

    @Override
    public void onResult(final JSONObject newJson) {
        // buy comes from the parent, so the UI work uses the flag set when the purchase began.
        parent.screen.runOnUiThread(() -> onPurchaseSuccess(newJson, parent.buy));
    }
}
