/*
 * Runs on the UI thread after a successful purchase. It redraws the detail view's buttons, marks
 * every list item subscribed unless the package is a video channel package, and then passes the
 * purchase data to the view's listener.
 */
package ae.quavivik.elifeon.views.common;

class RefreshRunnable implements Runnable {
    final PurchaseResultHandler handler;

    RefreshRunnable(final PurchaseResultHandler handler) {
        super();
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.view.refreshButtons();

        if (handler.view.contentModel.isVideoChannelPackage() == false) {
            handler.view.updateSubscribedFlags(1);
        }

        if (handler.view.detailListener != null) {
            handler.view.detailListener.onUnsubscribe(handler.data);
        }
    }
}
