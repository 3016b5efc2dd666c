/*
 * Runs when a rent or purchase completes. It asks the screen to fetch the content's authorization
 * and passes the buy flag on through PurchaseResultCallback.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.views.common.RentView;

import org.json.JSONObject;

// purchase request callback
class PurchaseCallback implements RentView.RentDelegate {
    /**
     * buy tells PurchaseResultCallback whether to handle the result as a purchase or a rental.
     */
    final ContentDetailsScreen screen;
    final boolean buy;

    PurchaseCallback(ContentDetailsScreen screen, boolean buy) {
        this.screen = screen;
        this.buy = buy;
    }

    @Override
    public void onRentComplete(final JSONObject response) {
        // fetch authorization
        screen.fetchContentAuthorization(response,
                new PurchaseResultCallback(this, response), false);
    }
}
