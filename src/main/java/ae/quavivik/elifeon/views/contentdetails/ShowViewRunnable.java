/*
 * Opens the transfer popup with the screen's current content and the target JSON, and wires its
 * buttons to PopCurrentViewListener.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.App;

class ShowViewRunnable implements Runnable {
    final ResetViewRunnable parent;

    ShowViewRunnable(ResetViewRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        App.instance.showTransferPopup(parent.screen.contentModel.content, parent.contentJson, null,
                new PopCurrentViewListener(this));
    }
}
